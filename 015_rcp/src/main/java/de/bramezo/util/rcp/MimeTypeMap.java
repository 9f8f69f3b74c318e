/*
 * Maps file extensions to MIME types and back, using a table read from the classpath resource
 * /mimetypes.ext when the object is built. Each line holds a type followed by its extensions;
 * every extension points to the type, and the type points to its first extension. getInstance
 * lazily creates one shared map, getMimeType looks up the text after the last dot of a name, and
 * getFileExtension answers the reverse question.
 */
package de.bramezo.util.rcp;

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
    /** Logger for this class */
    private static final Log LOG = Log.getLogger(MimeTypeMap.class);
    
    /**
     * Maps a mime type to its first listed extension
     */
    private Map<String, String> map;
    /**
     * Maps every known extension to its mime type
     */
    private Map<String, String> reverseMap;

    private static MimeTypeMap instance;

    public MimeTypeMap()
    {
        map = new HashMap<String, String>();
        reverseMap = new HashMap<String, String>();
        InputStream mimeTypeStream = MimeTypeMap.class.getResourceAsStream("/mimetypes.ext");
        try
        {
            // A read error is logged and leaves the maps with the lines read up to that point.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(mimeTypeStream), "UTF-8"));
            String line = reader.readLine();
            while(line != null)
            {
                // Tabs become spaces so the split below sees one separator: "image/png\tpng"
                // splits into "image/png" and "png".
                String formatLine = line.replace("\t", " ");
                formatLine = formatLine.replace("  ", " ");
                formatLine = formatLine.replace("  ", " ");
                String[] split = formatLine.split(" +");
                // Lines holding only a type, and blank lines, add nothing.
                if(split.length > 1)
                {
                    String mimeType = split[0];
                    for(int i = 1; i < split.length; i++)
                    {
                        // An extension listed under several types keeps the type from the last
                        // such line.
                        reverseMap.put(split[i], mimeType);
                        if(i == 1)
                        {
                            map.put(mimeType, split[i]);
                        }
                    }
                }
                line = reader.readLine();
            }
            reader.close();
        }
        catch (IOException e)
        {
            LOG.error("", e);
        }
    }

    /**
     * Synchronized so that concurrent first calls still build a single map.
     */
    public static final synchronized MimeTypeMap getInstance()
    {
        if(instance == null)
        {
            instance = new MimeTypeMap();
        }
        return instance;
    }

    public String getMimeType(String fileName)
    {
        // For "/img/a.png" the key is "png"; the lookup is case-sensitive, and a name without a
        // dot is used whole as the key.
        int index = fileName.lastIndexOf('.');
        String extension = fileName;
        if(index >= 0)
        {
            extension = extension.substring(index + 1);
        }
        return reverseMap.get(extension);
    }

    public String getFileExtension(String mimeType)
    {
        return map.get(mimeType);
    }

    public String getFileExtension(MimeType mimeType)
    {
        // Looks up by the "main/sub" text of the type.
        return map.get(mimeType.toString());
    }
}
