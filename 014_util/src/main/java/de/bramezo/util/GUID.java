/*
 * A 16-byte identifier kept as a 36-character lowercase hex string with dashes. A GUID made with
 * new GUID() gets its value lazily in init from random bytes plus the current time. The value
 * converts to and from bytes and base 36.
 */
package de.bramezo.util;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Random;

public class GUID implements Serializable, Comparable<GUID>
{
    private static final long serialVersionUID = -2179599610004055457L;
    private String id;
    /**
     * One generator seeded once per class load and shared by all instances.
     */
    private static transient Random random;

    static
    {
        long seed = System.currentTimeMillis() * 7;
        random = new Random(seed);
    }

    /**
     * Lowercases the text, checks its shape and builds a GUID from it, so uppercase input equals
     * its lowercase form.
     */
    public static GUID fromString(String id)
    {
        GUID guid;
        try
        {
            if (id == null || id.length() != 36)
            {
                throw new RuntimeException("This is not a GUID: " + id);
            }
            id = id.toLowerCase();
            for (int i = 0; i < 36; i++)
            {
                char c = id.charAt(i);
                // The dashes sit at positions 8, 13, 18 and 23. Every other position must be 0-9
                // or a-f.
                if (i == 8 || i == 8 + 5 || i == 8 + 5 + 5 || i == 8 + 5 + 5 + 5)
                {
                    if (c != '-')
                    {
                        throw new RuntimeException("This is not a GUID: " + id);
                    }
                } 
                else
                {
                    if (!((c >= 48 && c <= 57) || (c >= 97 && c <= 102)))
                    {
                        throw new RuntimeException("This is not a GUID: " + id);
                    }
                }
            }
        } catch (Exception e)
        {
            // Any failure, including the checks above, surfaces as this one runtime exception.
            throw new RuntimeException("This is not a GUID: " + id);
        }
        guid = new GUID();
        guid.id = id;
        return guid;
    }

    public byte[] toByteArray()
    {
        init();
        byte[] result = null;
        if (id.length() == 36)
        {
            StringBuilder sb = new StringBuilder(id);
            // Each deletion shifts later characters left by one, so the dashes at 8, 13, 18 and 23
            // are removed at 8, 12, 16 and 20.
            sb.deleteCharAt(8);
            sb.deleteCharAt(8 + 4);
            sb.deleteCharAt(8 + 4 + 4);
            sb.deleteCharAt(8 + 4 + 4 + 4);
            String hex = sb.toString();
            result = Utilities.fromHex(hex);
        }
        return result;
    }
    
    private void fromByteArray(byte[] b)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Utilities.toHex(b));
        // Inserting from the right keeps the earlier offsets valid. With two hex characters per
        // byte, 32 characters gain dashes at 8, 13, 18 and 23.
        sb.insert(8 + 4 + 4 + 4, '-');
        sb.insert(8 + 4 + 4, '-');
        sb.insert(8 + 4, '-');
        sb.insert(8, '-');
        this.id = sb.toString();
    }

    /**
     * Returns at once if the id is already set, so the value is fixed on first use and stays
     * stable.
     */
    private void init()
    {
        if (id != null)
        {
            return;
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        long timeMillis = System.currentTimeMillis();
        // The last four bytes hold the low bits of the current time
        b[12] = (byte)(timeMillis >> 24);
        b[13] = (byte)(timeMillis >> 16);
        b[14] = (byte)(timeMillis >> 8);
        b[15] = (byte)(timeMillis);
        fromByteArray(b);
    }

    public String toString()
    {
        init();
        return id;
    }

    /**
     * BigInteger reads the bytes as signed two's complement, so a first byte with its top bit set
     * gives a negative value and a leading '-'.
     */
    public String toBase36()
    {
        init();
        byte[] guidBytes = toByteArray();
        BigInteger bi = new BigInteger(guidBytes);
        return bi.toString(36);
    }
    
    public static GUID fromBase36(String base36)
    {
        GUID result = new GUID();
        BigInteger value = new BigInteger(base36, 36);
        byte[] bytes = value.toByteArray();
        // Exactly 16 bytes: sign-extended on the left, without an extra sign byte.
        byte[] guidBytes = new byte[16];
        java.util.Arrays.fill(guidBytes, (byte)(value.signum() < 0 ? -1 : 0));
        int length = Math.min(16, bytes.length);
        // Copies the low-order bytes right-aligned. This drops an extra leading sign byte from a
        // 17-byte array and pads shorter arrays.
        System.arraycopy(bytes, bytes.length - length, guidBytes, 16 - length, length);
        result.fromByteArray(guidBytes);
        return result;
    }

    /**
     * Both sides are initialized first so that unset GUIDs compare by their generated values.
     */
    public boolean equals(Object o)
    {
        init();
        if (this == o)
        {
            return true;
        }
        else if (!(o instanceof GUID))
        {
            return false;
        }
        GUID other = (GUID)o;
        other.init();
        return other.id.equals(this.id);
    }

    public int hashCode()
    {
        init();
        return this.id.hashCode();
    }

    /**
     * Orders GUIDs by their string form.
     */
    public int compareTo(GUID o)
    {
        init();
        return this.toString().compareTo(o.toString());
    }

    /**
     * Prints a new GUID and its round trips through fromString and base 36.
     */
    public static void main(String[] args)
    {
        GUID guid = new GUID();
        System.out.println(guid.toString());
        System.out.println(GUID.fromString(guid.toString()));
        System.out.println(guid.toBase36());
        System.out.println(GUID.fromBase36(guid.toBase36()));
    }
}
