/*
 * GWT RPC interface, served at the relative path localizer, that returns the text of a localizer
 * bundle for a base name.
 */
package de.bramezo.util.gwt;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.io.IOException;

@RemoteServiceRelativePath("localizer")
public interface GwtLocalizerService extends RemoteService
{
	/**
	 * Same value as the annotation; it is passed to GWTUtilities.prepareService.
	 */
	public static final String RELATIVE_SERVICE_PATH = "localizer";

	public String loadLocalizer(String basename) throws IOException;
	
	
}
