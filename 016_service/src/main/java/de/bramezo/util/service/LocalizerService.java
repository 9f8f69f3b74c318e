/*
 * Declares one remote call that returns localization properties text by name.
 */
package de.bramezo.util.service;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface LocalizerService extends Remote
{
	public String loadLocalizer(String bundlePath) throws RemoteException;
}
