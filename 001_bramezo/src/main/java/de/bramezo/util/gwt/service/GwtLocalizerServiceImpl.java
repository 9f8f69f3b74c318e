/*
 * Serves a GWT RPC endpoint that, when the servlet starts, copies every entry of an optional
 * /webserver.properties web resource into the application configuration. It answers localizer
 * requests by forwarding the plugin ID to a remote LocalizerService and returning the result as a
 * string.
 */
package de.bramezo.util.gwt.service;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.log.Log;
import de.bramezo.remotecall.ServiceUtilities;
import de.bramezo.util.gwt.GwtLocalizerService;
import de.bramezo.util.service.LocalizerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class GwtLocalizerServiceImpl extends RemoteServiceServlet
    implements GwtLocalizerService
{
	private static final Log LOG = Log.getLogger(GwtLocalizerServiceImpl.class);

	public GwtLocalizerServiceImpl()
	{
		System.out.println("");
	}

	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		try
		{
			// Copy all entries of the optional webserver.properties into the application configuration
			URL url = getServletContext().getResource("/webserver.properties");
			// If the resource does not exist, init does nothing beyond the superclass setup.
			if(url != null)
			{
				Properties props = new Properties();
				InputStream in = url.openStream();
				props.load(in);
				in.close();
				Configuration conf = ConfigurationFactory.getApplicationConfiguration();
				for(Enumeration<?> keys = props.propertyNames(); keys.hasMoreElements(); )
				{
					// The cast holds because Properties loaded from a stream contain only String
					// keys.
					String key = (String) keys.nextElement();
					String value = props.getProperty(key);
					conf.setString(key, value);
				}
				return;
			}
		}
		catch(IOException e)
		{
			// A read failure is only logged, so the servlet still starts, possibly with only part
			// of the entries applied.
			LOG.error("", e);
		}
	}

	public String loadLocalizer(String pluginID) throws IOException
    {
		String props = null;
		try
		{
			LocalizerService mservice = ServiceUtilities.getRemoteInstance(LocalizerService.class);
			props = mservice.loadLocalizer(pluginID);
			ServiceUtilities.dispose(mservice);
		}
		catch(ConnectException ex)
		{
			// Only connection failures are caught here; any other IOException reaches the RPC
			// caller.
			LOG.warn("Unable to Connect to Backend System while trying to get Localizer: "+pluginID);
		}
		// A null reply and a failed connection both become an empty string, so the client never
		// receives null.
		if(props == null)
		{
			props = "";
		}
    	return props;
    }
}
