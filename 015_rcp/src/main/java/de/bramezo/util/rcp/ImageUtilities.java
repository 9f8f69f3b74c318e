/*
 * Static helpers for images: getImage loads a named resource through the thread's context class
 * loader, decoding ".img" names with ImageCoder and all others with ImageIO. rotateImage turns an
 * image about its centre into a canvas enlarged to hold the result, and scaleImage resizes an
 * image uniformly so that it fits a target box. Every helper returns a new image or null and never
 * changes its argument.
 */
package de.bramezo.util.rcp;

import de.bramezo.log.Log;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

public class ImageUtilities
{
    /**
     * Powers of two, so several sides can be combined into one bit mask.
     */
    public static final int CUT_TOP = 1;
    
    public static final int CUT_LEFT = 2;
    
    public static final int CUT_BOTTOM = 4;
    
    public static final int CUT_RIGHT = 8;
    
    private ImageUtilities()
    {
        
    }
    
    /**
     * Returns null for a null name, a missing resource or a failed read; failures are logged only
     * at debug level.
     */
    public static Image getImage(String name)
    {
        if(name == null)
        {
            return null;
        }
        Image image = null;
        URL url = Thread.currentThread().getContextClassLoader().getResource(name);
        if(url != null)
        {
            try
            {
                if(name.endsWith(".img"))
                {
                    image = ImageCoder.decodeImage(url);
                }
                else
                {
                    image = ImageIO.read(url);
                }
            }
            catch (Exception e)
            {
                Log.getRootLogger().debug("Could not find Image: " + name);
            }
        }
        else
        {
            Log.getRootLogger().debug("Could not find Image: " + name);
        }

        return image;
    }
    
    public static BufferedImage rotateImage(BufferedImage image, double degrees)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        AffineTransform at = new AffineTransform();
        double rads = Math.toRadians(degrees);
        double sin = Math.abs(Math.sin(rads)), cos = Math.abs(Math.cos(rads));
        // The rotated bounding box: for 100 x 50 at 90 degrees, sin is 1 and cos nearly 0, giving
        // w = 50 and h = 100.
        int w = (int) Math.floor(width * cos + height * sin);
        int h = (int) Math.floor(height * cos + width * sin);

        // Applied after the rotation, this shift centres the rotated picture in the enlarged box;
        // the integer halves can leave it one pixel off.
        at.translate((w - width) / 2, (h - height) / 2);
        // Set origin to center of the image
        at.rotate(rads, width / 2, height / 2);
        AffineTransformOp ato = new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        image = ato.filter(image, null);
        return image;
    }
    
    public static BufferedImage scaleImage(BufferedImage image, int targetWidth, int targetHeight)
    {
        return scaleImage(image, targetWidth, targetHeight, AffineTransformOp.TYPE_BICUBIC);
    }

    /**
     * The factor that fits the whole image inside the box: 200 x 100 into 100 x 100 has ratio 2
     * against 1, so the width decides and the factor is 0.5, giving 100 x 50.
     */
    public static BufferedImage scaleImage(BufferedImage image, int targetWidth, int targetHeight, int renderType)
    {
        double factor = 0;
        double ratio = 1.0*image.getWidth() / image.getHeight();
        double targetRatio = 1.0*targetWidth / targetHeight;
        if(ratio < targetRatio)
        {
            factor = 1.0*targetHeight / image.getHeight();
        }
        else
        {
            factor = 1.0*targetWidth / image.getWidth();
        }
        // A zero or negative target size gives a factor of 0 or less, and the image is then
        // returned at its original size.
        if(factor <= 0)
        {
            factor = 1;
        }
        AffineTransform at = AffineTransform.getScaleInstance(factor, factor);
        AffineTransformOp ato = new AffineTransformOp(at, renderType);
        image = ato.filter(image, null);
        return image;
    }
}
