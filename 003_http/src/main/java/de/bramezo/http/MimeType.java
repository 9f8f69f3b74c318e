package de.bramezo.http;

import java.io.Serializable;
import java.util.Objects;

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
    
    /**
     * "text/html" gives text and html. "text" leaves subType null, so toString gives "text/null".
     * Parts after a second '/' are dropped.
     */
    public MimeType(String raw)
    {
        String[] tmp = raw.split("/");
        mainType = tmp[0];
        if(tmp.length > 1)
        {
            subType = tmp[1];
        }
    }
    
    public MimeType(String primaryType, String subType)
    {
        mainType = primaryType;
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
        return mainType+"/"+subType;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(obj == this)
        {
            return true;
        }
        if(obj instanceof MimeType)
        {
            MimeType mt = (MimeType) obj;
            // Objects.equals is used because the parsing constructor can leave subType null.
            return mt.mainType.equals(mainType) && Objects.equals(mt.subType, subType);
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // Equal objects always share a primary type, so hashing only that part keeps the
        // equals/hashCode contract.
        return mainType.hashCode();
    }
}
