/*
 * Splits a multipart byte stream into parts that are read one after another through one shared 64
 * KB buffer. getNextPart takes the stream's first line as the boundary and skips the boundary
 * line. It then reads the "Key:Value" header lines into a map and returns a stream over the part's
 * body. That stream reads from the buffer up to the index where the next boundary line begins,
 * which fillBuffer and findBoundary update after each refill. All state lives in the factory, so a
 * part must be read to its end before getNextPart is called again.
 */
package de.bramezo.util.rcp.io;

import de.bramezo.util.rcp.RCPUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MultipartStreamFactory
{
   private byte buffer[] = new byte[1024*64];
   /**
    * Index of the next unread byte in buffer.
    */
   private int position = 0;
   /**
    * Number of valid bytes in buffer; the bytes from position up to count are unread.
    */
   private int count = 0;
   /**
    * Index of the CRLF before the next boundary line, or -1 while no boundary line is in the
    * buffer.
    */
   private int boundaryPosition = -1;
   /**
    * Empty until the first getNextPart call takes the first line as the boundary.
    */
   private byte boundary[] = new byte[0];
   private Map<String, String> parameter = new HashMap<String, String>();
   private InputStream multipartStream = null;
   
   public MultipartStreamFactory(InputStream multipartStream) throws IOException
   {
      this.multipartStream = multipartStream;
   }
   
   private void readParameter() throws IOException
   {
      parameter.clear();
      int lineBreakPosition = getLineBreakPosition(position);
      while(lineBreakPosition >= 0)
      {
         fillBuffer();
         // A refill moves the unread bytes to index 0, so the line break is looked up again.
         lineBreakPosition = getLineBreakPosition(position);
         String line = new String(buffer, position, lineBreakPosition - position);
         // Only a colon after at least one character splits a line; the value keeps any space
         // after the colon.
         int doppel = line.indexOf(':');
         if(doppel > 0)
         {
            String key = line.substring(0, doppel);
            String value = line.substring(doppel + 1);
            parameter.put(key, value);
         }
         // Moves past the line and its CRLF.
         position += lineBreakPosition - position + 2;
         // An empty line ends the headers.
         if(line.length() == 0)
         {
            break;
         }
         lineBreakPosition = getLineBreakPosition(position);
      }
   }
   
   private int getLineBreakPosition(int startPosition)
   {
      int lineBreak = -1;
      // Stops one short of count so buffer[i + 1] stays within the filled bytes; the result is the
      // index of the CR.
      int count = this.count - 1;
      for(int i = startPosition; i < count; i++)
      {
         if(buffer[i] == '\r' && buffer[i + 1] == '\n')
         {
            lineBreak = i;
            break;
         }
      }
      return lineBreak;
   }
   
   private void fillBuffer() throws IOException
   {
      int len = count - position;
      // Refills only when no more unread bytes remain than a boundary line with its line breaks
      // takes (CRLF, boundary, "--", CRLF), so such a line is always found whole. The unread tail
      // moves to index 0 first.
      if(len - boundary.length - 6 <= 0)
      {
         if(len < 0)
         {
            len = 0;
         }
         System.arraycopy(buffer, position, buffer, 0, len);
         // A read that returns -1 at end of stream adds no bytes.
         count = len + Math.max(0, multipartStream.read(buffer, len, buffer.length - len));
         position = 0;
         findBoundary();
      }
   }
   
   /**
    * Searches the buffer for a line ending with the boundary (optionally followed by "--")
    * and stores the position of the line break preceding it.
    */
   private void findBoundary()
   {
      boundaryPosition = -1;
      int lineBreakPosition = position + 1;
      while(lineBreakPosition < count && boundaryPosition < 0)
      {
         lineBreakPosition = getLineBreakPosition(lineBreakPosition);
         if(lineBreakPosition < 0)
         {
            break;
         }
         boolean found = true;
         // Steps back over a trailing "--" so the closing boundary line matches too.
         if(lineBreakPosition > 1 && buffer[lineBreakPosition - 1] == '-' && buffer[lineBreakPosition - 2] == '-')
         {
            lineBreakPosition -= 2;
         }
         for(int b = 0; b < boundary.length; b++)
         {
            if(lineBreakPosition - b - 1 < 0 || buffer[lineBreakPosition - b - 1] != boundary[boundary.length - b - 1])
            {
               found = false;
               break;
            }
         }
         if(found)
         {
            // With boundary ----xyz (7 bytes) and its CR at index 20, the boundary starts at 13
            // and the CRLF before it at 11.
            boundaryPosition = lineBreakPosition - boundary.length - 2;
            break;
         }
         // Moves past the line break just checked, also when the index stepped back over "--".
         lineBreakPosition = getLineBreakPosition(lineBreakPosition) + 1;
      }
   }
   
   public InputStream getNextPart() throws IOException
   {
      InputStream in = null;
      fillBuffer();
      // On the first call, the first line without its CRLF becomes the boundary.
      if(boundary.length == 0)
      {
         int lineBreakPosition = getLineBreakPosition(position);
         if(lineBreakPosition >= 0)
         {
            boundary = new byte[lineBreakPosition - position];
            System.arraycopy(buffer, position, boundary, 0, boundary.length);
            position += boundary.length + 2;
            findBoundary();
         }
      }
      else
      {
         // Skips CRLF, boundary and CRLF, which lands after the boundary line only when the
         // previous part was read to its end and left position at boundaryPosition. On the closing
         // line CRLF----xyz--CRLF, skipping 11 bytes stops before the last CRLF, readParameter
         // takes that CRLF as an empty line, no bytes remain, and null is returned.
         position += boundary.length + 4;
         findBoundary();
      }
      readParameter();
      // Null once no bytes remain after the headers.
      if(count - position > 0)
      {
         in = new MultipartStream(multipartStream);
      }
      return in;
   }
   
   /**
    * Reads come from the factory's buffer and position, not from the wrapped stream, and stop at
    * boundaryPosition.
    */
   class MultipartStream extends FilterInputStream
   {

      protected MultipartStream(InputStream in)
      {
         super(in);
      }

      @Override
      public int read() throws IOException
      {
         int val = -1;
         fillBuffer();
         if(count - position > 0 && (boundaryPosition < 0 || boundaryPosition > position))
         {
            // Masking keeps bytes 0x80 to 0xFF positive, so 0xFF is not taken for -1.
            val = buffer[position++] & 0xff;
         }
         return val;
      }

      @Override
      public int read(byte[] b, int offset, int laenge) throws IOException
      {
         int len = -1;
         fillBuffer();
         len = count - position;
         if(boundaryPosition >= 0)
         {
            // Limits the read to boundaryPosition - position; with position 0 and boundaryPosition
            // 60, at most 60 bytes are copied.
            len -= count - boundaryPosition;
         }
         else if(len > boundary.length + 6)
         {
            // Without a boundary in the buffer, the bytes a boundary line may begin with stay until
            // the next refill.
            len -= boundary.length + 6;
         }
         if(len > 0)
         {
            len = Math.min(laenge, len);
            System.arraycopy(buffer, position, b, offset, len);
            position += len;
         }
         else
         {
            // With no bytes before the boundary, the part ends.
            len = -1;
         }
         return len;
      }

      /**
       * Closing a part leaves the source stream open, because later parts are still read from it.
       */
      @Override
      public void close() throws IOException
      {
         //ignore
      }
   }
   
   public String getParameter(String key)
   {
      return parameter.get(key);
   }
   
   /**
    * Builds a body from a file, placed between the line ----xyz with an empty header section and
    * the closing line ----xyz--, and copies each part to a file.
    */
   public static void main(String[] args) throws IOException
   {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      bout.write(("----xyz\r\n\r\n").getBytes());
      bout.write(RCPUtilities.readAll(new FileInputStream("/daten/Mietvertrag.pdf")));
      bout.write("\r\n----xyz--\r\n".getBytes());
      bout.close();
      ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
      MultipartStreamFactory factory = new MultipartStreamFactory(bin);
      InputStream in = factory.getNextPart();
      while(in != null)
      {
         FileOutputStream out = new FileOutputStream("/tmp/test3.pdf");
         RCPUtilities.copy(in, out);
         out.close();
         byte b[] = new byte[5000];
         int sl = in.read(b);
         int len = 0;
         while(sl >= 0)
         {
            len += sl;
            sl = in.read(b);
         }
         in = factory.getNextPart();
      }
   }
}
