/*
 * Client-side utilities that fetch appSettings.xml from the host page base URL once, when the
 * class is initialized, and then answer setting lookups from the parsed document. Lookups use a
 * small path syntax handled by selectElements: slash-separated tag names, each with an optional
 * [@name='value'] filter, resolved step by step from the document element. The fetch is
 * asynchronous, so getProperty returns null until a response has been parsed, and also when the
 * file was not found. The class also detects mobile platforms, sends service setup through a
 * replaceable ServiceHandler, and installs the GWT implementations of locale, localizer loading,
 * timers and thread context.
 */
package de.bramezo.util.gwt;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

import de.bramezo.log.Log;
import de.bramezo.util.Localizer;
import de.bramezo.util.LocalizerLoader;
import de.bramezo.util.Utilities;
import de.bramezo.util.gwt.timer.GwtTimerFactory;

import java.util.ArrayList;
import java.util.List;

public class GWTUtilities extends Utilities
{
	private static final Log	LOG			= Log.getLogger(GWTUtilities.class);
	/**
	 * Static and protected so that a subclass can put in a handler that configures services; the
	 * default handler does nothing.
	 */
	protected static ServiceHandler	serviceHandler	= new ServiceHandler();
	/**
	 * Stays null until the asynchronous load succeeds; lookups check it before using it.
	 */
	private static Document config;

	static
	{
		try
		{
			RequestBuilder req = new RequestBuilder(RequestBuilder.GET, GWT.getHostPageBaseURL()+"appSettings.xml");
			req.sendRequest(null, new RequestCallback()
			{
				@Override
				public void onResponseReceived(Request request, Response response)
				{
					int status = response.getStatusCode();
					//an apple device loading from local storage reports status 0 but still delivers the content
					if(status !=Response.SC_OK && !(isAppleMobileDevice() && status == 0 && response.getText().length()>0))
					{
						// A 404 is accepted as having no config; any other failing status is
						// thrown from inside the callback.
						if(status != Response.SC_NOT_FOUND)
						{
							String text = "Unable to load appSettings.xml. Unknown reason.";
							LOG.error(text);
							throw new RuntimeException(text);
						}
						else
						{
							LOG.warn("No Config found. Maybe there is no config?");
						}
						
					}
					else
					{
						String xml = response.getText();
						config = XMLParser.parse(xml);
						LOG.debug("Config found: " + xml);
					}
				}
				
				@Override
				public void onError(Request request, Throwable exception)
				{
					Window.alert("Unable to load appSettings.xml: " + exception);
				}
			});
			
		}
		catch (RequestException ex)
		{
			LOG.error("Problem with loading appSettings.xml", ex);
		}
	}

	
	protected static class ServiceHandler
	{
		public ServiceHandler()
		{
		}

		protected void prepareService(ServiceDefTarget service, String relativePath)
		{
		}
	}

	public static void prepareService(ServiceDefTarget service, String relativePath)
	{
		serviceHandler.prepareService(service, relativePath);
	}
	
	public static boolean isAppleMobileDevice()
	{
		boolean apple = false;
		
		// Checks navigator.platform rather than the user agent, e.g. a value containing iPhone or
		// iPad.
		String platform = Window.Navigator.getPlatform().toUpperCase();
		if(platform.contains("IPHONE") || platform.contains("IPAD"))
		{
			apple = true;
		}
		
		return apple;
	}

	public static boolean isMobileDevice()
	{
		boolean mobile = false;
		
		// Android is found in the user agent, while Apple devices are found through the platform
		// check.
		String platform = Window.Navigator.getUserAgent().toUpperCase();
		if(platform.contains("ANDROID") || isAppleMobileDevice())
		{
			mobile = true;
		}
		
		return mobile;
	}
	
	public static boolean isMobileApp()
	{
		// Static files loaded from a file: URL mean the module runs as a packaged app rather than
		// from a web server.
		String url = GWT.getModuleBaseForStaticFiles();
		return url.startsWith("file");
		
	}
		
	/**
	 * Returns the text of the first element at /settings/<key>, e.g. key server/url reads
	 * <settings><server><url>; returns null while config is unset or when nothing matches.
	 */
	public static String getProperty(String key)
	{
		String prop = null;
		if (config != null)
		{
			Element el = selectSingleElement("/settings/" + key);
			if (el != null)
			{
				prop = el.getFirstChild().getNodeValue();
			}
		}
		return prop;
	}
	
	public static List<Element> selectElements(String string)
	{
		List<Element> list = new ArrayList<Element>();
		// E.g. /settings/a[@id='x']/b splits into "", settings, a[@id='x'], b; the search starts
		// at index 2 because the document element stands in for the settings step.
		String[] path = string.split("/");
		List<Element> nodes = new ArrayList<Element>();
		nodes.add(config.getDocumentElement());
		for (int i = 2; i < path.length; i++)
		{
			String p = path[i];
			String attributeName = null;
			String attributeValue = null;
			if (p == null || p.length() == 0)
			{
				continue;
			}
			if (p.indexOf("[@") > 0)
			{
				String attribute[] = p.substring(p.indexOf("[@") + 2, p.indexOf("]")).split("=");
				attributeName = attribute[0];
				// Drops the quote character at each end of the value, so 'x' becomes x.
				attributeValue = attribute[1].substring(1, attribute[1].length() - 1);
				p = p.substring(0, p.indexOf("[@"));
			}
			List<Element> allChilds = new ArrayList<Element>();
			for (Element n : nodes)
			{
				// getElementsByTagName searches all descendants, not only direct children, so a
				// step can match deeper nodes.
				NodeList childnodes = n.getElementsByTagName(p);
				for (int x = 0; x < childnodes.getLength(); x++)
				{
					Element cn = (Element)childnodes.item(x);
					if ((attributeName == null) || (cn.getAttribute(attributeName).equals(attributeValue)))
					{
						allChilds.add(cn);
					}
				}
			}
			// Only the last step's matches are returned; a path with fewer than three segments,
			// such as /settings, never enters the loop and yields an empty list.
			if (i == path.length - 1)
			{
				list = allChilds;
			}
			else
			{
				nodes = allChilds;
			}
		}
		return list;
	}

	public static Element selectSingleElement(String string)
	{
		Element retnode = null;
		List<Element> nodes = selectElements(string);
		if ((nodes != null) && (nodes.size() > 0))
		{
			retnode = nodes.get(0);
		}
		return retnode;
	}
	
	/**
	 * Must run before localizers, timers or thread contexts are used; the last two objects are not
	 * kept, so their effect comes from their constructors.
	 */
	public static void initFactories()
	{
		Localizer.setLocaleProvider(new GWTLocaleProvider());
		LocalizerLoader.setLocalizerLoader(new LocalizerLoaderImpl());
		new GwtTimerFactory();
		new GWTThreadContextProvider();
	}
	
	/**
	 * Any non-null text other than true (case-insensitive) yields false, not the default.
	 */
	public static boolean getBooleanProperty(String key, boolean defaultValue)
	{
		boolean value = defaultValue;
		String property = GWTUtilities.getProperty(key);
		if(property != null)
		{
			value = Boolean.parseBoolean(property);
		}
		return value;
	}
}
