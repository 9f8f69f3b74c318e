/*
 * Answers each request by streaming a file from the directory given by the baseDir parameter,
 * chosen from the URL-decoded request path. init has to run before any response is written,
 * because baseDir is only set there. writeData picks one of three outcomes: forbidden, the file
 * with type and length headers, or the base Response behaviour.
 */
package de.bramezo.http.file;

import de.bramezo.http.AbstractContentHandler;
import de.bramezo.http.MimeTypeMap;
import de.bramezo.http.Request;
import de.bramezo.http.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Serves the files below the parameter baseDir. A path ending in "/" gives its index.html; a path
 * with a ".." segment is refused; a missing file gives 404.
 */
public class FileContentHandler extends AbstractContentHandler
{
    public static final String FORBIDDEN = "403 Forbidden";

    private File baseDir;

    @Override
    public void init() throws Exception
    {
        // A relative baseDir resolves against the JVM's working directory.
        baseDir = new File(getParameter("baseDir"));
    }

    @Override
    public Response createResponse(Request request, OutputStream out)
    {
        return new FileResponse(request, out);
    }

    class FileResponse extends Response
    {
        public FileResponse(Request request, OutputStream out)
        {
            super(request, out);
        }

        @Override
        public void writeData() throws IOException
        {
            // '+' is escaped to %2B first so URLDecoder keeps it literal instead of making it a
            // space: /a+b.txt stays a+b.txt, while %20 still turns into a space.
            String path = URLDecoder.decode(getRequest().getPath().replace("+", "%2B"), StandardCharsets.UTF_8);
            if (path.endsWith("/"))
            {
                path += "index.html";
            }
            File file = new File(baseDir, path);
            // Wrapping in slashes and turning backslashes into slashes catches a .. segment at the
            // start, middle or end: "..\x" becomes "/../x/". A name like a..b passes because it is
            // not a whole segment.
            if (("/" + path + "/").replace('\\', '/').contains("/../"))
            {
                setReturnCode(FORBIDDEN);
            }
            else if (file.isFile())
            {
                setReturnCode(OK);
                // The type is looked up from the file name's extension, and Content-Type is
                // omitted when the map knows none.
                String type = MimeTypeMap.getInstance().getMimeType(file.getName());
                if (type != null)
                {
                    setHeader("Content-Type", type);
                }
                setHeader("Content-Length", "" + file.length());
                try (InputStream in = new FileInputStream(file))
                {
                    copy(in, getOutput());
                }
                return;
            }
            // Reached for directories without an index.html and for missing paths.
            super.writeData();
        }
    }
}
