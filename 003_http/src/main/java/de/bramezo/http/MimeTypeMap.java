/*
 * Loads the classpath resource /mimetypes.ext into two maps: extension to MIME type, and MIME type
 * to its first listed extension. Each line holds a type followed by extensions. getInstance
 * creates one shared instance lazily under the class lock, and every lookup after that is a plain
 * map read.
 */
package de.bramezo.http;

import de.bramezo.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class MimeTypeMap
{
    private static final Log LOG = Log.getLogger(MimeTypeMap.class);
    /**
     * MIME type to the first extension on its line.
     */
    private Map<String, String> map = new HashMap<String, String>();
    /**
     * Extension to MIME type. If an extension appears on several lines, the last line read wins.
     */
    private Map<String, String> reverseMap = new HashMap<String, String>();
    private static MimeTypeMap instance;
    
    public MimeTypeMap()
    {
        InputStream in = MimeTypeMap.class.getResourceAsStream("/mimetypes.ext");
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(in), "UTF-8"));
            String line = reader.readLine();
            while(line != null)
            {
                // Tabs become spaces, and the split on " +" also handles longer runs.
                // "text/html\thtm html" maps text/html to htm and both htm and html to text/html.
                // Lines with a single token are ignored.
                line = line.replace("\t", " ");
                line = line.replace("  ", " ");
                line = line.replace("  ", " ");
                String[] str = line.split(" +");
                if(str.length > 1)
                {
                    String mimetype = str[0];
                    for (int i = 1; i < str.length; i++)
                    {
                        reverseMap.put(str[i], mimetype);
                        if(i == 1)
                        {
                            map.put(mimetype, str[i]);
                        }
                    }
                }
                line = reader.readLine();
            }
            reader.close();
        } 
        catch (IOException ex)
        {
            LOG.error("", ex);
        }
    }

    public static final synchronized MimeTypeMap getInstance()
    {
        if (instance == null)
        {
            instance = new MimeTypeMap();
        }
        return instance;
    }
    
    /**
     * Looks up the text after the last '.', case-sensitively, so "index.HTML" looks up "HTML". A
     * name without a dot is looked up whole, so "png" resolves like "x.png". A dot in a directory,
     * as in "/a.b/file", gives "b/file" and returns null.
     */
    public String getMimeType(String filename)
    {
        int index = filename.lastIndexOf('.');
        String fileExtension = filename;
        if (index >= 0)
        {
            fileExtension = fileExtension.substring(index + 1);
        }
        return reverseMap.get(fileExtension);
    }
    
    public String getFileExtension(String mimetype)
    {
        return map.get(mimetype);
    }
    /**
     * Uses toString, so a MimeType with a null subtype looks up "text/null".
     */
    public String getFileExtension(MimeType mimetype)
    {
        return map.get(mimetype.toString());
    }
}
