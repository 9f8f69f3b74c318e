package de.bramezo.util.rcp;

import de.bramezo.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to handle external applications
 * you can let start them, give them parameter and
 * get their output and return value
 * 
 */
public class ApplicationHandler
{
    private static final Log LOG = Log.getLogger(ApplicationHandler.class);
    
    /**
     * Candidate names, tried in order. getCommand uses the first one found in a search path
     * directory.
     */
    private String[] appName;
    private String[] parameter = new String[0];
    private String[] searchPath;
    private List<String> error;
    private List<String> output;
    private Pattern[] outputFilter;
    private Pattern[] errorFilter;
    /**
     * Caches the resolved executable path. setAppName and setSearchPath reset it to null so the
     * next getCommand searches again; addSearchPath does not reset it, so a path that has already
     * been resolved is kept.
     */
    private String command;

    public ApplicationHandler()
    {
        // The casts select the (String, String[]) overload. appName becomes a one-element array
        // holding null, and the null search path is replaced by the platform default.
        this((String)null, (String[])null);
    }
    
    public ApplicationHandler(String appName)
    {
        this(appName, (String[])null);
    }

    public ApplicationHandler(String appName, String[] searchPath)
    {
        this(new String[] { appName }, searchPath, (String[])null);
    }

    public ApplicationHandler(String[] appName, String[] searchPath)
    {
        this(appName, searchPath, (String[])null);
    }

    public ApplicationHandler(String appName, String[] searchPath, String ... parameter)
    {
        this(new String[] { appName }, searchPath, parameter);
    }
    
    public ApplicationHandler(String[] appName, String[] searchPath, String ... parameter)
    {
        // setSearchPath turns null into the platform default and setParameter turns null into an
        // empty array, so getCommand can rely on both being non-null.
        setAppName(appName);
        setSearchPath(searchPath);
        setParameter(parameter);
    }

    /**
     * executes the application
     * @param readOutput - wait for the output of the application and grab it
     */
    public int execute(boolean readOutput)
        throws IOException
    {
        // If no candidate is found, cmd[0] is the last name exactly as given and is passed to exec
        // unchanged.
        String[] command = getCommand();
        int exitvalue = 0;
        Process p = Runtime.getRuntime().exec(command);
        // Without readOutput the process is neither read nor waited for, and 0 is returned
        // whatever it does. output and error then keep the lists from the previous execute(true),
        // or stay null.
        if(readOutput)
        {
            BufferedReader reader;
            BufferedReader errreader;

            output = new ArrayList<String>();
            error = new ArrayList<String>();

            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            errreader = new BufferedReader(new InputStreamReader(p.getErrorStream()));

            // stderr is read on a thread of its own while stdout is read here, so a program that
            // fills one pipe never waits for a reader that is blocked on the other. Both loops
            // end when their stream has ended.
            Thread errThread = new Thread(() -> {
                try
                {
                    readLines(errreader, errorFilter, error, System.err);
                }
                catch(IOException ex)
                {
                    LOG.error("Could not read the error output", ex);
                }
            });
            errThread.start();
            readLines(reader, outputFilter, output, System.out);

            // wait for the execution to finish
            try
            {
                // The exit value is collected only after both streams have been drained.
                errThread.join();
                exitvalue = p.waitFor();
            }
            catch(InterruptedException ex)
            {
                // On interruption exitvalue stays 0.
                LOG.error("Should not have been Interupted", ex);
            }
        }
        return exitvalue;
    }
    
    /**
     * Reads the stream to its end into lines.
     */
    private void readLines(BufferedReader reader, Pattern[] filter, List<String> lines, PrintStream echo)
        throws IOException
    {
        String str = reader.readLine();
        while (str != null)
        {
            // With a filter, only lines matched by one of the patterns are kept, in the
            // form returned by match.
            if(filter != null)
            {
                String s = match(str, filter);
                if(s != null)
                {
                    lines.add(s);
                }
            }
            else
            {
                lines.add(str);
            }
            str = reader.readLine();
            // This echoes the line just read, before it is filtered in the next pass. After a
            // stream ends it prints "null".
            echo.println(str);
        }
    }

    /**
     * The first pattern that finds a match decides. With capture groups the result is all groups
     * concatenated, e.g. "(\\d+)-(\\d+)" on "a 12-34" gives "1234". Without groups it is the whole
     * line, and null if no pattern matches. A group that did not take part in the match is
     * appended as "null".
     */
    private String match(String s, Pattern[] patterns)
    {
        String retval = null;
        for(int i = 0; i < patterns.length; i++)
        {
            Matcher m = patterns[i].matcher(s);
            if(m.find())
            {
                if(m.groupCount() > 0)
                {
                    retval = "";
                    for (int j = 1; j <= m.groupCount(); j++)
                    {
                        retval += m.group(j);
                    }
                }
                else
                {
                    retval = s;
                }
                break;
            }
            
        }
        return retval;
    }

    /**
     * Think about first calling this method!
     * It is useful to get the command with all parameters to look
     * at them by your eyes - this is a good practise to avoid
     * misspelling or other fuckups.
     * 
     * This method will perform a search for the commands in
     * the array, if no command is declared.
     * 
     * If an entry is a file found in the search path this
     * method will return the correct string. If the command 
     * is not found it does NOT return null it will return the
     * last entry of the array.
     * 
     */
    public String[] getCommand()
    {
        // Slot 0 holds the executable and the parameters follow from slot 1.
        String[] cmd = new String[1 + getParameter().length];
        // try to find the command
        if(command != null)
        {
            cmd[0] = command;
        }
        else
        {
            int i = 0;
            // Stops at the first candidate found, because finding one sets command.
            while(command == null && i < appName.length)
            {
                cmd[0] = appName[i++];
                // try to find the command
                if(searchPath != null)
                {
                    for(int j = 0; j < searchPath.length; j++)
                    {
                        File f;
                        String path = searchPath[j];
                        f = new File(path, cmd[0]);
                        if(f.exists())
                        {
                            LOG.info("Found command " + cmd[0] + " in directory " + path);
                            // The directory and name are joined with the platform separator; this
                            // full path becomes the cached command.
                            cmd[0] = searchPath[j] + File.separator + cmd[0];
                            command = cmd[0];
                            break;
                        }
                        else
                        {
                            // On Windows the name with ".exe" appended is also accepted.
                            if(OperatingSystem.isWindows())
                            {
                                f = new File(path, cmd[0] + ".exe");
                                if(f.exists())
                                {
                                    LOG.info("Found command " + cmd[0] + ".exe" + " in directory " + path);
                                    cmd[0] = searchPath[j] + File.separator + cmd[0] + ".exe";
                                    command = cmd[0];
                                    break;
                                }
                            }
                        }
                    }
                }
                else
                {
                    File f = new File(cmd[0]);
                    if(f.exists())
                    {
                        LOG.info("Found command " + f.getName() + " in directory " + f.getParent());
                    }
    
               }
            }
        }
        for(int i = 0; i < parameter.length; i++)
        {
            cmd[i+1] = parameter[i];
        }
        return cmd;
    }

    public String[] getSearchPath()
    {
        return searchPath;
    }

    /**
     * If you do not nessecarily need to specify a search path 
     * the commmand handler will take a good value for you
     */
    public void setSearchPath(String[] searchPath)
    {
        this.searchPath = searchPath;
        // null selects fixed platform directories. An empty array is kept, and with it no
        // directory is searched.
        if(searchPath == null)
        {
            if(OperatingSystem.isWindows())
            {
                this.searchPath = new String[] { 
                    "c:/Program Files",
                    "c:/Program Files (x86)" };
            }
            else
            {
                this.searchPath = new String[] { 
                    "/bin",
                    "/usr/bin",
                    "/sbin",
                    "/usr/sbin" };
            }
        }
        command = null;
    }

    public void setAppName(String[] appName)
    {
        this.appName = appName;
        command = null;
    }

    public String[] getParameter()
    {
        return parameter;
    }

    public void setParameter(String[] parameter)
    {
        if(parameter == null)
        {
            this.parameter = new String[0];
        }
        else
        {
            this.parameter = parameter;
        }
    }

    public void addParameter(String s)
    {
        if(parameter == null)
        {
            parameter = new String[1];
        }
        else
        {
            parameter = (String[])RCPUtilities.resizeArray(parameter, parameter.length + 1);
        }
        parameter[parameter.length - 1] = s;
    }

    public void addSearchPath(String s)
    {
        if(searchPath == null)
        {
            searchPath = new String[1];
        }
        else
        {
            searchPath = (String[])RCPUtilities.resizeArray(searchPath, searchPath.length + 1);
        }
        searchPath[searchPath.length - 1] = s;
    }

    /**
     * error is null until execute(true) has run. Lines are joined without separators.
     */
    public String getErrorString()
    {
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < error.size(); i++)
        {
            buf.append(error.get(i));
        }
        return buf.toString();
    }

    /**
     * output is null until execute(true) has run. Lines are joined without separators.
     */
    public String getOutputString()
    {
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < output.size(); i++)
        {
            buf.append(output.get(i));
        }
        return buf.toString();
    }

    /**
     * Use this method to set a regular expression filtering the
     * error output of the application in execute(true) method call
     * 
     * This will prevent your full memory if application outputs
     * huge amounts of data.
     * 
     * If a parameter is null the filter wil be removed
     */
    public void setErrorFilter(String[] regexes)
    {
        if(regexes == null)
        {
            errorFilter = null;
        }
        else
        {
            // Each regex is compiled here, so invalid syntax throws PatternSyntaxException from
            // this setter and not from execute.
            errorFilter = new Pattern[regexes.length];
            for(int i = 0; i < regexes.length; i++)
            {
                errorFilter[i] = Pattern.compile(regexes[i]);
            }
        }
    }
    
    
    /**
     * Use this method to set a regular expression filtering the
     * standard output of the application in execute(true) method call
     * 
     * This will prevent your full memory if application outputs
     * huge amounts of data.
     * 
     * If a parameter is null the filter wil be removed
     */
    public void setOutputFilter(String[] regexes)
    {
        if(regexes == null)
        {
            outputFilter = null;
        }
        else
        {
            outputFilter = new Pattern[regexes.length];
            for(int i = 0; i < regexes.length; i++)
            {
                outputFilter[i] = Pattern.compile(regexes[i]);
            }
        }
    }
    
    public List<String> getError()
    {
        return error;
    }

    public List<String> getOutput()
    {
        return output;
    }

}
