/*
 * Converts AWT images to and from a compact file form: a gzip stream carrying Java serialization
 * of a version int, width, height and an int array of default-RGB (ARGB) pixels. encodeImage waits
 * for the image to load, grabs its pixels and writes that sequence; decodeImage reads it back and
 * builds the image through MemoryImageSource. Each successful decode also stores the size in
 * static fields, shared by all callers, that getLastImageWidth and getLastImageHeight return. main
 * either shows one encoded file in a frame or converts one file, or every file in a directory,
 * into an .img file beside it.
 */
package de.bramezo.util.rcp;

import de.bramezo.log.Log;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class is a very simple image coder for fast image loading. The gzip-compressed format is just <br>
 * version (int),width,height,pixels
 */
public class ImageCoder
{
    private static final int VERSION = 1;

    private ImageCoder()
    {
    }

    /**
     * Returns null and logs a warning when the URL cannot be opened or read.
     */
    public static Image decodeImage(URL url)
    {
        try
        {
            InputStream in = url.openStream();
            Image result = decodeImage(in);
            in.close();
            return result;
        }
        catch (Exception e)
        {
            Log.getRootLogger().warn("Error while decoding Image " + url);
            return null;
        }
    }

    public static Image decodeImage(InputStream in)
    {
        try
        {
            ObjectInputStream dataIn = new ObjectInputStream(new GZIPInputStream(in));
            // The version is read and discarded; it is not compared with VERSION.
            dataIn.readInt();
            int width = dataIn.readInt();
            int height = dataIn.readInt();
            // The array holds width * height ints in row order, with one row of pixels as the scan
            // width.
            int[] pixels = (int[]) dataIn.readObject();
            Image result = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width, height, pixels, 0, width));
            // Overwritten only by a successful decode; a failed decode leaves the previous size in
            // place.
            m_lastImageWidth=width;
            m_lastImageHeight = height;
            return result;
        }
        catch (Exception e)
        {
            Log.getRootLogger().log(e);
            return null;
        }
    }

    static int m_lastImageWidth;
    static int m_lastImageHeight;
    public static int getLastImageWidth()
    {
        return m_lastImageWidth;
    }

    public static int getLastImageHeight()
    {
        return m_lastImageHeight;
    }
    
    /**
     * Writes to the caller's stream without closing it; failures are only logged, so the output
     * may be incomplete.
     */
    public static void encodeImage(Image image, OutputStream out)
    {
        try
        {
            // MediaTracker needs a component, here a throwaway Label; waitForAll blocks until the
            // image is loaded so that getWidth and getHeight report its real size.
            MediaTracker mt = new MediaTracker(new Label());
            mt.addImage(image, 1);
            mt.waitForAll();
            GZIPOutputStream gout = new GZIPOutputStream(out);
            ObjectOutputStream dataOut = new ObjectOutputStream(gout);
            int width = image.getWidth(null);
            int height = image.getHeight(null);
            // One int per pixel: a 100 x 50 image needs 5000 entries.
            int[] pixels = new int[width * height];
            PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
            pg.grabPixels();
            dataOut.writeInt(VERSION);
            dataOut.writeInt(width);
            dataOut.writeInt(height);
            dataOut.writeObject(pixels);
            dataOut.flush();
            // Writes the gzip trailer without closing the caller's stream.
            gout.finish();
        }
        catch (Exception e)
        {
            Log.getRootLogger().log(e);
        }
    }

    public static void main(String[] args)
    {
        try
        {
            if("-view".equals(args[0]))
            {
                Frame frame = new Frame();
                final java.awt.Image image = decodeImage(new FileInputStream(args[1]));
                frame.add(new Panel()
                {
                    @Override
                    public void paint(Graphics g)
                    {
                        // Draws at 20, 20 with the size of the last decoded image; the frame is 40
                        // larger so a 20-pixel margin surrounds it.
                        int h = m_lastImageHeight;
                        int w = m_lastImageWidth;
                        g.drawImage(image, 20, 20, w, h, null);
                    }
                });
                System.out.println("SIZE:"+m_lastImageWidth+":"+m_lastImageHeight);
                frame.setBackground(Color.black);
                frame.setSize(m_lastImageWidth+40,m_lastImageHeight+40);
                frame.setVisible(true);
            }
            else
            {
                File inDir = new File(args[0]);
                FileInputStream in = null;
                String[] dirList = null;
                File inFile;
                // A single file becomes a one-entry list, and its parent becomes the directory
                // that output is written to.
                if(inDir.isFile())
                {
                    dirList = new String[] { inDir.getName() };
                    inDir = inDir.getAbsoluteFile().getParentFile();
                }
                else
                {
                    dirList = inDir.list();
                }
                for(int i = 0; i < dirList.length; i++)
                {
                    inFile = new File(inDir, dirList[i]);
                    in = new FileInputStream(inFile);
                    byte[] all = RCPUtilities.readAll(in);
                    in.close();
                    // The image is decoded from the bytes; encodeImage waits until it has loaded.
                    Image image = Toolkit.getDefaultToolkit().createImage(all);
                    // "logo.png" becomes "logo.img"; a name without a dot makes substring throw
                    // and ends in the usage text below.
                    String outFileName = dirList[i].substring(0, dirList[i].lastIndexOf(".")) + ".img";
                    File outFile = new File(inDir, outFileName);
                    FileOutputStream out = new FileOutputStream(outFile);
                    encodeImage(image, out);
                    out.close();
                }
                System.exit(0);
            }
        }
        catch (Exception e)
        {
            // Any failure, including missing arguments, prints the usage and exits.
            System.out.println("Syntax: ImageCoder InputfileName");
            System.out.println("Syntax: ImageCoder InputDir");
            System.out.println("Syntax: ImageCoder -view *.img");
            e.printStackTrace();
            System.exit(0);
        }
    }
}
