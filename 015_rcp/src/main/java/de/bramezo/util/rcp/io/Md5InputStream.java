/*
 * Hands on every byte read, unchanged, and feeds it to an MD5 digest, so a caller can read a
 * stream once and then ask for its checksum. Both read methods update the same digest in read
 * order. read(byte[]) reaches the digest through the ranged read, while bytes passed over by skip
 * never enter the sum.
 */
package de.bramezo.util.rcp.io;

import de.bramezo.util.Utilities;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the MD5 sum of everything read through it.
 */
public class Md5InputStream extends FilterInputStream
{
    private MessageDigest digest;

    public Md5InputStream(InputStream in)
    {
        super(in);
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            // The checked exception is wrapped so that the constructor declares none.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int read() throws IOException
    {
        int b = super.read();
        // read returns -1 at end of stream, and that value must not be hashed.
        if(b >= 0)
        {
            digest.update((byte)b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = super.read(b, off, len);
        // n is -1 at end of stream and 0 for an empty request; only the n bytes actually filled
        // are hashed.
        if(n > 0)
        {
            digest.update(b, off, n);
        }
        return n;
    }

    /**
     * The sum in lower-case hex, as Utilities.md5 gives it.
     */
    public String getMd5()
    {
        // digest() also resets the digest, so call this once after the last read; a second call
        // gives the sum of only what was read since the first.
        return Utilities.toHex(digest.digest());
    }
}
