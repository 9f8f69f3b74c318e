/*
 * Serves the remote localizer call by reading a classpath properties file and returning its
 * contents as UTF-8 text, or null when the file is missing or reading it fails.
 */
package de.bramezo.util.service;

import de.bramezo.log.Log;
import de.bramezo.remotecall.DefaultClientHandler;
import de.bramezo.util.rcp.RCPUtilities;

import java.io.InputStream;
import java.rmi.RemoteException;

public class LocalizerServiceImpl extends DefaultClientHandler implements LocalizerService
{
	private static final Log LOG = Log.getLogger(LocalizerServiceImpl.class);

	public String loadLocalizer(String basename) throws RemoteException
	{
		byte[] data = null;
		String props = null;
		try
		{
			// A basename without a leading slash resolves against this class's package, and the
			// suffix is added here, so callers pass no extension.
			InputStream in = getClass().getResourceAsStream(basename + ".properties");
			if(in != null)
			{
				data = RCPUtilities.readAll(in);
				in.close();
				props = new String(data, "UTF-8");
			}
			else
			{
				LOG.debug("Remote Call for localization file failed: " + basename);
			}
		}
		catch (Exception e)
		{
			LOG.warn("", e);
		}
		return props;
	}
}
