package de.bramezo.util;

import java.io.Serializable;
import java.util.Objects;

public class MimeType implements Serializable
{
    private static final long serialVersionUID = 9146345522206787404L;
    private String mainType;
    private String subType;
    
    public MimeType()
    {
        this.mainType = "application";
        this.subType = "*";
    }
    
    public MimeType(String mimeType)
    {
        // "text/html" gives main "text" and sub "html". Text without a slash leaves the subtype
        // null, and parts after a second slash are dropped.
        String[] split = mimeType.split("/");
        this.mainType = split[0];
        if(split.length > 1)
        {
            this.subType = split[1];
        }
    }

    public MimeType(String mainType, String subType)
    {
        this.mainType = mainType;
        this.subType = subType;
    }
    
    public String getPrimaryType()
    {
        return mainType;
    }
    
    public String getSubType()
    {
        return subType;
    }

    public String toString()
    {
        return mainType + "/" + subType;
    }

    public boolean equals(Object obj)
    {
        if(obj == this)
        {
            return true;
        }
        else if(obj instanceof MimeType)
        {
            MimeType mimeType = (MimeType)obj;
            // Objects.equals lets two null subtypes match.
            return mimeType.mainType.equals(mainType) && Objects.equals(mimeType.subType, subType);
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Uses only the main type, which stays consistent with equals because equal objects share a
     * main type.
     */
    public int hashCode()
    {
        return mainType.hashCode();
    }
}
