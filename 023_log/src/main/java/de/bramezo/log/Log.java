package de.bramezo.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Named logger of the bramezo code. It writes through java.util.logging, so the same class runs in
 * the JVM and in GWT client code. On the JVM de.bramezo.log.rcp.LogImpl loads the configuration;
 * until then java.util.logging prints INFO and above to the console.
 */
public class Log
{
    // Bit flags for log(long, String); 31 sets all of them and is always printed.
    public static final long DEBUG = 1;
    public static final long INFO = 2;
    public static final long WARN = 4;
    public static final long ERROR = 8;
    public static final long FATAL = 16;

    private final Logger logger;

    private Log(Logger logger)
    {
        this.logger = logger;
    }

    public static Log getLogger(Class<?> c)
    {
        return getLogger(c.getName());
    }

    /**
     * A null or empty name gives the root logger.
     */
    public static Log getLogger(String name)
    {
        return new Log(Logger.getLogger(name == null ? "" : name));
    }

    public static Log getRootLogger()
    {
        return getLogger("");
    }

    public void debug(String msg)
    {
        logger.log(Level.FINE, msg);
    }

    public void debug(String msg, Throwable t)
    {
        logger.log(Level.FINE, msg, t);
    }

    public void info(String msg)
    {
        logger.log(Level.INFO, msg);
    }

    public void info(String msg, Throwable t)
    {
        logger.log(Level.INFO, msg, t);
    }

    public void warn(Object msg)
    {
        log(Level.WARNING, msg);
    }

    public void warn(String msg, Throwable t)
    {
        logger.log(Level.WARNING, msg, t);
    }

    public void error(Object msg)
    {
        log(Level.SEVERE, msg);
    }

    public void error(String msg, Throwable t)
    {
        logger.log(Level.SEVERE, msg, t);
    }

    public void fatal(String msg, Throwable t)
    {
        logger.log(Level.SEVERE, "FATAL: " + msg, t);
    }

    public void log(Throwable t)
    {
        log(Level.SEVERE, t);
    }

    /**
     * The level is made of the bit flags DEBUG ... FATAL; the highest flag set counts.
     */
    public void log(long level, String msg)
    {
        Level l = Level.FINE;
        if(level >= ERROR)
        {
            l = Level.SEVERE;
        }
        else if(level >= WARN)
        {
            l = Level.WARNING;
        }
        else if(level >= INFO)
        {
            l = Level.INFO;
        }
        logger.log(l, msg);
    }

    private void log(Level level, Object msg)
    {
        if(msg instanceof Throwable)
        {
            logger.log(level, msg.toString(), (Throwable)msg);
        }
        else
        {
            logger.log(level, String.valueOf(msg));
        }
    }
}
