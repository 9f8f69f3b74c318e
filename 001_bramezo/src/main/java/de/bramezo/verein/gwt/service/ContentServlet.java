/*
 * Serves files from the JVM temp directory to callers whose HTTP session holds a valid Session
 * under the attribute "session". The path comes from the "file" request parameter or, if that is
 * absent, from the last segment of the request URI appended to the temp directory. The canonical
 * form of that path must lie below the canonical temp directory, or the answer is 404. The file is
 * then streamed with a MIME type looked up from its name and a five-second cache lifetime, and any
 * exception is logged and answered with 404.
 */
package de.bramezo.verein.gwt.service;

import de.bramezo.authentication.Session;
import de.bramezo.authentication.SessionManager;
import de.bramezo.log.Log;
import de.bramezo.util.rcp.MimeTypeMap;
import de.bramezo.util.rcp.RCPUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentServlet extends HttpServlet
{
   public static final Log LOG = Log.getLogger(ContentServlet.class);

   public ContentServlet()
   {
   }
   
   @Override
   public void init(ServletConfig config) throws ServletException
   {
      super.init(config);
   }

   @Override
   public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException
   {
      super.service(request, response);
   }

   protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		try 
		{
			Session session = (Session)req.getSession().getAttribute("session");
			// With no session or an invalid one, the method returns without setting a status,
			// header or body.
			if(session == null || ! session.isValid())
			{
				return;
			}
         // Reports activity for this session id to the SessionManager before any file work is
         // done.
         SessionManager.getInstance().keepSessionAlive(session.getId());
			
         String sfile = req.getParameter("file");
			String uri = req.getRequestURI();
			String tmpPath = System.getProperty("java.io.tmpdir");
			if(sfile == null)
			{
			   // lastIndexOf keeps the leading slash, so a URI ending in /docs/report.pdf gives
			   // the temp directory followed by /report.pdf.
			   sfile = tmpPath + uri.substring(uri.lastIndexOf('/'));
			}
			File file = new File(sfile);
			// resolve ".." and links so only files below the temp directory are served
			String apath = file.getCanonicalPath();
			// Path.startsWith compares whole name elements, so a file in /tmpfoo is not treated as
			// lying below /tmp.
			if(new File(apath).toPath().startsWith(new File(tmpPath).getCanonicalFile().toPath()) == false)
			{
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// A null MIME type leaves Content-Type unset rather than sending an empty header.
			String mime = MimeTypeMap.getInstance().getMimeType(sfile);
			if(mime != null)
			{
				resp.setHeader("Content-Type", mime);
			}
			resp.setHeader("Cache-Control", "max-age=5");
			OutputStream out = resp.getOutputStream();
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(sfile));
			try
			{
				RCPUtilities.copy(in, out);
			}
			finally
			{
				// Closes the file stream even if the copy fails; the response stream is left to
				// the container.
				in.close();
			}
		}
		catch(Exception e)
		{
			LOG.error("Error while loading Document data", e);
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Error while loading Document data");
		}
		return;
	}

}
