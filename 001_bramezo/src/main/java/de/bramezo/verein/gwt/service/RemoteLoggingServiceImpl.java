/*
 * Receives log records sent by GWT clients and writes them to the server log under the logger name
 * carried by each record, keeping its message and any attached throwable.
 */
package de.bramezo.verein.gwt.service;

import com.google.gwt.logging.shared.RemoteLoggingService;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import de.bramezo.log.Log;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class RemoteLoggingServiceImpl extends RemoteServiceServlet implements RemoteLoggingService {

   public String logOnServer(LogRecord record)
   {
      Log log = Log.getLogger(record.getLoggerName());
      // SEVERE maps to error, WARNING to warn, INFO to info, and both FINE and FINER to debug;
      // records at any other level, such as CONFIG or FINEST, are not written.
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
      // For GWT remote logging, a null result reports success to the client instead of an error
      // message.
      return null;
   }

}
