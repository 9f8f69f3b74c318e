package de.bramezo.util.rcp;

import java.io.Serializable;

public class MimeType implements Serializable
{
    private static final long serialVersionUID = 9146345522206787404L;

    private String mainType;

    private String subType;

    public MimeType()
    {
        mainType = "application";
        subType = "*";
    }

    public MimeType(String mimeType)
    {
        // "text/html" gives text and html; a string without a slash leaves subType null.
        String[] split = mimeType.split("/");
        mainType = split[0];
        if(split.length > 1)
        {
            subType = split[1];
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

    @Override
    public String toString()
    {
        return mainType + "/" + subType;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;
        if(o == this)
        {
            result = true;
        }
        else if(o instanceof MimeType)
        {
            MimeType type = (MimeType) o;
            result = type.mainType.equals(mainType) && type.subType.equals(subType);
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // Equal types share their primary type, so they hash alike; all subtypes of one primary
        // type land in the same bucket.
        return mainType.hashCode();
    }
}
