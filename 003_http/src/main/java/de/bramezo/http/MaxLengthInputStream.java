/*
 * Limits how many bytes can be read from the wrapped stream. Once max bytes have been delivered
 * through read or skip, every read returns -1 as if the stream had ended. count is shared by all
 * read paths, and read(byte[]) goes through the ranged read so that the same limit applies.
 */
package de.bramezo.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class MaxLengthInputStream extends FilterInputStream
{
    /**
     * With max 0, the very first read returns -1.
     */
    long max;
    
    private long count;
    
    public MaxLengthInputStream(InputStream in, long maxLength)
    {
        super(in);
        max = maxLength;
    }

    @Override
    public int read() throws IOException
    {
        if(count == max)
        {
            return -1;
        }
        int ret = super.read();
        if(ret != -1)
        {
            count++;
        }
        return ret;
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if(count == max)
        {
            return -1;
        }
        // The request is shrunk to what remains. With max 100, count 90 and len 4096, at most 10
        // bytes are read.
        long rest = max - count;
        if(rest < len)
        {
            len = (int) rest;
        }
        int ret = super.read(b, off, len);
        if(ret != -1)
        {
            count+= ret;
        }
        return ret;
    }

    @Override
    public long skip(long n) throws IOException
    {
        long rest = max - count;
        if(rest < n)
        {
            n = rest;
        }
        // super.skip can skip fewer bytes than asked, so only the number actually skipped is added
        // to count.
        long ret = super.skip(n);
        count += ret;
        return ret;
    }

    public long getCount()
    {
        return count;
    }
}
