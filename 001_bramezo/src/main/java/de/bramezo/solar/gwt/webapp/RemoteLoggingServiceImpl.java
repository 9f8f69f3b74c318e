/*
 * Servlet side of GWT remote logging. It replays each browser log record on the server logger of
 * the same name, mapping java.util.logging levels onto the Log methods.
 */
package de.bramezo.solar.gwt.webapp;

import com.google.gwt.logging.shared.RemoteLoggingService;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import de.bramezo.log.Log;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class RemoteLoggingServiceImpl extends RemoteServiceServlet implements RemoteLoggingService
{

	@Override
	public String logOnServer(LogRecord record)
	{
		// Forward the client log record to the server logger of the same name
		Log log = Log.getLogger(record.getLoggerName());
		// Levels are compared by exact equality. SEVERE, WARNING and INFO map one-to-one; FINE and
		// FINER both go to debug. Any other level, such as CONFIG or FINEST, is silently dropped.
		if(record.getLevel().equals(Level.SEVERE))
		{
			log.error(record.getMessage(), record.getThrown());
		}
		else if(record.getLevel().equals(Level.FINE))
		{
			log.debug(record.getMessage(), record.getThrown());
		}
		else if(record.getLevel().equals(Level.INFO))
		{
			log.info(record.getMessage(), record.getThrown());
		}
		else if(record.getLevel().equals(Level.WARNING))
		{
			log.warn(record.getMessage(), record.getThrown());
		}
		else if(record.getLevel().equals(Level.FINER))
		{
			log.debug(record.getMessage(), record.getThrown());
		}
		// Under the RemoteLoggingService contract, null tells the client that logging succeeded.
		return null;
	}
}
