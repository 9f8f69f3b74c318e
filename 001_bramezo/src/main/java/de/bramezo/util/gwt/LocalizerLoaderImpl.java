/*
 * Loads localizer bundles in the browser in two stages that fill one shared properties map.
 * addBundle requests <basename>.properties and, if that does not return 200, asks the RPC service
 * for the same base name. parse reads key=value lines into the map and then requests
 * <basename>_<language>.properties as the final stage. Entries from that stage overwrite base
 * entries that share a key. Once the final stage finishes, the localizer name is recorded as
 * loaded and setupStack is called on it, so getMissingLocalizers shows which requested names have
 * not completed yet.
 */
package de.bramezo.util.gwt;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

import de.bramezo.log.Log;
import de.bramezo.util.Language;
import de.bramezo.util.Localizer;
import de.bramezo.util.LocalizerLoader;
import de.bramezo.util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalizerLoaderImpl extends LocalizerLoader
{
	private static final Log LOG = Log.getLogger(LocalizerLoaderImpl.class);

	/**
	 * Every name passed to getLocalizer, including duplicates; compared with localizersLoaded to
	 * find pending bundles.
	 */
	private List<String>	localizersRequested	= new ArrayList<String>();
	private List<String>	localizersLoaded	= new ArrayList<String>();

	public List<String> getMissingLocalizers()
	{
		return Utilities.diff(localizersRequested, localizersLoaded);
	}
	
	@Override
	public Localizer getLocalizer(String name)
	{
		localizersRequested.add(name);
		return super.getLocalizer(name);
	}

	public void addBundle(final String basename, Language locale, final Map<String, String> properties)
	{
		try
		{
			String baseURL = GWT.getModuleBaseURL();
			// The base name is added right after the URL with its trailing slash removed, so
			// basename must bring its own leading slash.
			if(baseURL.endsWith("/"))
			{
				baseURL = baseURL.substring(0, baseURL.length()-1);
			}
			
			RequestBuilder requestBuilder = new RequestBuilder(RequestBuilder.GET, baseURL+basename + ".properties");
			
			requestBuilder.sendRequest(null, new LocalizerRequestCallback(this, basename, locale, false, properties));
		}
		catch(Exception e)
		{
		}
	}

	class LocalizerRequestCallback implements RequestCallback
	{
		/**
		 * False for the base bundle and true for the language-specific bundle that completes the
		 * chain.
		 */
		private boolean finalCall;
		private Map<String, String> properties;
		private String basename;
		private Language locale;
		private LocalizerLoaderImpl loader;
		
		public LocalizerRequestCallback(LocalizerLoaderImpl loader, String basename, Language locale, boolean finalCall, Map<String, String> properties)
		{
			this.finalCall = finalCall;
			this.properties = properties;
			this.basename = basename;
			this.locale = locale;
			this.loader = loader;
		}
		
	    public void onError(Request request, Throwable exception)
	    {
	    	Window.alert("Unable to load:"+exception);
	    }

	    public void parse(String text)
	    {
	    	loader.parse(basename, locale, finalCall, properties, text);
		}
	    
	    public void onResponseReceived(Request request, Response response)
	    {
	    	String text = "";
	    	// Any status other than 200 falls back to the RPC service with the same base name.
	    	if(response.getStatusCode() == Response.SC_OK)
	    	{
	    		text = response.getText();
	    		parse(text);
	    	}
	    	else
	    	{
				GwtLocalizerServiceAsync ls = GWT.create(GwtLocalizerService.class);
				GWTUtilities.prepareService((ServiceDefTarget)ls, GwtLocalizerService.RELATIVE_SERVICE_PATH);
				ls.loadLocalizer(basename, new AsyncCallback<String>()
				{
					@Override
					public void onSuccess(String result)
					{
						if(basename.contains("keewo"))
						{
							System.out.println("X");
						}
						// A null result for the language stage still completes the localizer using
						// only the base entries; for the base stage, the chain stops here.
						if(result == null)
						{
							if(finalCall)
							{
								String name = basename.split("_")[0];
								localizersLoaded.add(name);
								setupStack(Localizer.getInstance(name));
							}
							return;
						}
						parse(result);
					}
					
					@Override
					public void onFailure(Throwable caught)
					{
				    	// If the language-specific load fails, the localizer still completes using
				    	// the base entries; if the base load fails, only an error is logged.
				    	if(finalCall)
				    	{
							String name = basename.split("_")[0];
							localizersLoaded.add(name);
							setupStack(Localizer.getInstance(name));
				    	}
			    		else
			    		{
			    			LOG.error("Base localizer could not be loaded: " + basename, caught);
			    		}
					}
				});
	    	}
	    }
	}

	void parse(final String basename, final Language locale, final boolean finalCall, final Map<String, String> properties, String text)
	{
		String strings[];
		// Splitting on \r leaves a \n at the start of each following line when lines end in \r\n,
		// and the trim below removes it.
		if(text.contains("\r"))
		{
			strings = text.split("\\r");
		}
		else
		{
			strings = text.split("\\n");
		}
		for(int i=0;i<strings.length;i++)
		{
			// Lines need exactly one = with text on both sides; comments, blank lines, empty
			// values and values that contain = are skipped.
			String[] prop = strings[i].trim().split("=");
			if (prop.length == 2)
			{
				String value = prop[1];
				// a trailing backslash continues the value on the next line
				while(value.endsWith("\\"))
				{
					// The next line is appended without trimming and used up by advancing i; on
					// the last line an empty string is appended, which ends the loop.
					value = value.substring(0, value.length() - 1) + (i + 1 < strings.length ? strings[++i] : "");
				}
				properties.put(prop[0], value);
			}
		}
		
		if (finalCall)
		{
			// Removes the language suffix, e.g. /messages_de gives /messages.
			int index = basename.lastIndexOf('_');
			String name = basename.substring(0, index);
			localizersLoaded.add(name);
			setupStack(Localizer.getInstance(name));
		}
		else
		{
			// E.g. /messages with language de requests /messages_de.properties, reusing the same
			// map.
			final String basename2 = basename + "_" + locale.getLanguage();
			
			String baseURL = GWT.getModuleBaseURL();
			if(baseURL.endsWith("/"))
			{
				baseURL = baseURL.substring(0, baseURL.length()-1);
			}
			RequestBuilder requestBuilder = new RequestBuilder(RequestBuilder.GET, baseURL+basename2 + ".properties");
			try
			{
				requestBuilder.sendRequest(null, new LocalizerRequestCallback(this, basename2, locale, true, properties));
			}
			catch (RequestException e)
			{
		    	Window.alert("Unable to load2:"+e);
			}
		}
	}
}
