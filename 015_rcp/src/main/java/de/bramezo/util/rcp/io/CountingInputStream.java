/*
 * Counts the bytes read from a wrapped stream and passes the data through unchanged; getCount
 * gives the total so far.
 */
package de.bramezo.util.rcp.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream
{
   /**
    * Bytes returned so far; the end-of-stream result -1 adds nothing.
    */
   private long count;
   private boolean lock;
   
   public CountingInputStream(InputStream in)
   {
      super(in);
   }
   
   @Override
   public int read() throws IOException
   {
      // The flag stays set while the wrapped stream reads, so a nested read on this object during
      // that call returns its data without counting it twice.
      boolean lock = this.lock;
      this.lock = true;
      int read = super.read();
      this.lock = false;
      if(lock == false)
      {
         if(read != -1)
         {
            count++;
         }
      }
      return read;
   }

   @Override
   public int read(byte[] b) throws IOException
   {
      return read(b, 0, b.length);
   }

   @Override
   public int read(byte[] b, int offset, int length) throws IOException
   {
      boolean lock = this.lock;
      this.lock = true;
      int read = super.read(b, offset, length);
      this.lock = false;
      if(lock == false)
      {
         if(read != -1)
         {
            count += read;
         }
      }
      return read;
   }

   public long getCount()
   {
      return count;
   }
}
