/*
 * Carries an image as deflate-compressed bytes. sending() grabs its pixels, packs three colour
 * bytes per pixel plus a one-bit-per-pixel transparency mask, and deflates the result. getImage()
 * inflates this and rebuilds the image through the frame, caching it and dropping the bytes. The
 * second getImage builds an image from raw uncompressed pixels instead, and rearangePixels
 * reorders padded bottom-up rows into that form. Custom serialization encodes first, then writes
 * width, height and the bytes.
 */
package pexit;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ConstructableImage implements Constructable, ImageObserver, Serializable, Imageable
{
    public transient Image  image;
                     private transient String filename;
                     /**
                      * Filled by the image's observer callbacks; a size of zero or below means the
                      * size is not yet known and blocks encoding.
                      */
                     public short    width;
                     public short    height;
    
    public           int    length;
                     public byte[]   bytes;
    
    public ConstructableImage() {}
    public ConstructableImage(String filename) { this(filename, Main.main); }
    public ConstructableImage(String filename, Object source)
    { this(Main.getImage(filename, source, false)); }
    public ConstructableImage(Image image) { setImage(image); }

    public int  init(int recordVersion)
    {
        bytes = new byte[length];
        return -1;
    }
        
    public void sending()
    {
        // Encodes at most once, and only when an image of known size exists.
        if (bytes != null || image == null || width <= 0 || height <= 0) return;
    
        /* grab pixels */
        int pix[] = new int[width*height];
        PixelGrabber pixelgrabber = new PixelGrabber(image, 0, 0, width, height, pix, 0, width);

        boolean ok = false;
        // Up to 10 grabs of 100 ms each; if none completes, bytes stay null and nothing is sent.
        for (int i = 0; i < 10 && !ok; i++)
        try             { ok = pixelgrabber.grabPixels(100); }
        catch (InterruptedException e) {}
        
        if (!ok) return;
    
        /* convert to bytes, followed by the transparency bits */
        byte bs[] = new byte[pix.length*3+(pix.length+7)/8];

        for (int i = 0; i < pix.length; i++)
        {
            // PixelGrabber yields default ARGB ints, so the bytes come out low to high as blue,
            // green, red.
            bs[i*3]     = (byte)  pix[i];
            bs[i*3+1]   = (byte) (pix[i] >>  8);
            bs[i*3+2]   = (byte) (pix[i] >> 16);
            
            // The mask bit is set only for an alpha of zero; any other alpha is later restored as
            // fully opaque.
            if ((pix[i] & 0xff000000) != 0) continue;
            bs[pix.length*3+i/8] |= (1 << ((i%8)));
        }

        /* zip */
        Deflater zip = new Deflater();

        zip.setInput(bs);
        zip.finish();

        // The output starts at the input size and doubles whenever it fills; length counts the
        // compressed bytes written so far.
        byte cbs[] = new byte[bs.length];
        length = 0;
        while (!zip.finished())
        {
            if (length == cbs.length)
            {
                byte grown[] = new byte[cbs.length*2];
                System.arraycopy(cbs, 0, grown, 0, length);
                cbs = grown;
            }
            length += zip.deflate(cbs, length, cbs.length - length);
        }
        zip = null;

 	/* keep only the compressed bytes */
        bytes = new byte[length];
        System.arraycopy(cbs, 0, bytes, 0, length);
        cbs = null;
    }
    public final int  length() { return length; }
    
    public final int  getWidth()        { return width; }
    public final int  getHeight()       { return height; }
    
    public void    setImage(Image image)
    {
        this.image  = image;
        width  = (short) this.image.getWidth(this);
        height = (short) this.image.getHeight(this);
    }
    
    public Image getImage()
    {
        // Returns the cached image if one exists; with neither image nor bytes it returns null.
        if (image != null || bytes == null) return image;
    
        try {
            /* uncompress */
            Inflater zip = new Inflater();
            zip.setInput(bytes);
    
            /* uncompress bytes */
            byte bs[] = new byte[width*height*3+(width*height+7)/8];
            // The inflate target is sized from width and height, so those must match the encoded
            // data.
            zip.inflate(bs);
            zip = null;

            /* convert to ints */
            int pix[] = new int[width*height];
            for (int i = 0; i < pix.length; i++)
            {
                // A set mask bit gives alpha 0, otherwise 0xff000000.
                pix[i] = (bs[i*3] & 0xff) + ((bs[i*3+1] & 0xff) << 8) +
                         ((bs[i*3+2] & 0xff) << 16) |
                         ((bs[pix.length*3+i/8] & (1<<(i%8))) == 0 ? 0xff000000 : 0);
            }

            MemoryImageSource source = new MemoryImageSource(width, height, pix, 0, width);
            image = Main.getFrame().createImage(source);
            // Bytes are dropped so later calls return the cached image; any exception leaves image
            // null.
            bytes = null;
        } catch (Exception e) {}
        return image;
    }

    /* build the image from raw pixels: rgb, 16 bit masks or palette */
    public Image getImage(int mode, int rmask, int gmask, int bmask, byte[] palette)
    {
        if (image != null || bytes == null) return image;
    
        try {
            byte bs[] = bytes;

            /* convert to ints */
            int pixels[] = new int[width*height];
            ColorModel cm = null;
            
            // A mode of 3 or more is bytes per pixel, taking the first three low to high with
            // alpha forced opaque. With mode 4, pixel i starts at i*4.
            if (mode >= 3)
            {
    		cm = ColorModel.getRGBdefault();
                for (int i = 0; i < pixels.length; i++)
                    pixels[i] = (bs[i*mode] & 0xff) + ((bs[i*mode+1] & 0xff) << 8) +
                                ((bs[i*mode+2] & 0xff) << 16) | 0xff000000;
            }
            else if (mode == 2)
            {
                // A 16-bit little-endian value whose channels are picked out by the given masks.
                for (int i = 0; i < pixels.length; i++)
                    pixels[i] = (bytes[i*2+1] & 0xff) << 8 | (bytes[i*2] & 0xff) | 0xffff0000;
                
                cm = new DirectColorModel(16, rmask, gmask, bmask);
                
            }
            else if (mode == 1)
            {
                // An 8-bit palette index; palette holds RGB triples, so palette.length/3 entries.
                for (int i = 0; i < pixels.length; i++) pixels[i] = bytes[i] & 0xff;
                cm = new IndexColorModel(8, palette.length/3, palette, 0, false);
            }
            
            MemoryImageSource source = new MemoryImageSource(width, height, cm, pixels, 0, width);
            image = Main.getFrame().createImage(source);
            bytes = null;

        } catch (Exception e) { }
        return image;
    }
    
    public static byte[] rearangePixels(byte[] srcPixels, int width, int height, int mode)
    {
        byte bs[] = new byte[width*height*mode];
        // Source rows are padded to a multiple of 4 and stored bottom row first; the output is
        // tight and top first. With width 3 and mode 3, each 9-byte row is read from a 12-byte
        // stride.
        int lineLen   = (width*mode+3)&~3; /* length in bytes rounded up to a multiple of 4 */
        int newLineLen = width*mode;
        for (int i = 0; i < height; i++)
        System.arraycopy(srcPixels, (height-i-1)*lineLen, bs, i*newLineLen, newLineLen);
        return bs;
    }

    /** string which represents this object */
    public String toString() { return ""; }
    
    /** get image info */
    public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height)
    {
        // Asks for more updates until width and height are both known, then records them and
        // stops.
        if ((infoflags & (HEIGHT|WIDTH)) != (HEIGHT|WIDTH)) return true;
        this.width  = (short) width;
        this.height = (short) height;
        return false;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
    	// Encodes first so the bytes exist; length is not written and readObject derives it from
    	// the bytes.
    	sending();
        out.writeShort(width);
        out.writeShort(height);
    	out.writeObject(bytes);
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
   	width  = in.readShort();
        height = in.readShort();
    	bytes  = (byte[]) in.readObject();
        length = bytes == null ? 0 : bytes.length;
    }
}
