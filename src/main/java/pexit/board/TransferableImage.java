/*
 * Rebuilds an image from a packed Object array and offers it for transfer as a ConstructableImage
 * under a single flavor. The constructor reads width, height and bits per pixel from the int array
 * in images[0] and reorders the pixel bytes from images[1]. For 16bpp it also reads colour masks
 * from entries 3 to 5 of images[0]; for 8bpp it reads the colormap from images[2]. It then asks
 * the image to build itself, and isGoodImage reports whether that produced an image.
 */
package pexit.board;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import pexit.ConstructableImage;

public class TransferableImage
implements Transferable
{
  /**
   * These values equal the images-array indices the constructor reads: info, pixel data, colormap.
   */
  public static final int BM_INFO = 0;
  public static final int BM_DATA = 1;
  public static final int BM_CMAP = 2;
  
  protected static DataFlavor[] supported;
  
  protected ConstructableImage cimage = new ConstructableImage();
  
  public TransferableImage(Object[] images)
  {
    cimage.width = (short)((int[])images[0])[0];
    cimage.height = (short)((int[])images[0])[1];
    
    // Bits are turned into bytes per pixel, e.g. 16 gives 2 and 24 gives 3; 3 takes neither the
    // mask branch nor the colormap branch.
    int bpp = ((int[])images[0])[2] / 8;
    byte[] sourceData = (byte[])images[1];
    byte[] imageData = ConstructableImage.rearangePixels(
      sourceData,
      cimage.width,
      cimage.height,
      bpp);

    //Get the whole image from the data.
    int rm = 0, bm = 0, gm = 0;
    byte[] colormap = null;
    if(2 == bpp) //16bpp image.
    {
      rm = ((int[])images[0])[3];
      gm = ((int[])images[0])[4];
      bm = ((int[])images[0])[5];
    }
    else if(1 == bpp) //8bpp image.
    {
      colormap = (byte[])images[2];
    }
    cimage.bytes = imageData;
    cimage.getImage(bpp,rm,gm,bm,colormap);
    
  }
  
  static
  {
    supported = new DataFlavor[]
      {new DataFlavor(loadClass("pexit.ConstructableImage"),
      loadClass("pexit.ConstructableImage").getName())};
  }
  
  static Class loadClass(String name)
  {
    Class c = null;
    try
    {
      c = Class.forName(name);
    } //try
    catch(ClassNotFoundException cnfe)
    {
      // Rethrown as an Error so a missing class makes the static initialiser, and so the class,
      // fail to load.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
    return c;
  }
  
  public Object getTransferData(DataFlavor flavor)
  {
    Object result = null;
    
    // Since we only support one DataFlavor, no need to
    // check which one is requested by the caller of this
    // method.
    result = cimage;
    
    return result;
  }
  
  public DataFlavor[] getTransferDataFlavors()
  {
    return supported;
  }
  
  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    boolean result = false;
    
    // The loop stops at the first match.
    for(int i = 0; result == false && i < supported.length; i++)
    {
      result = supported[i].equals(flavor);
    }
    
    return result;
  }
  
  public boolean isGoodImage()
  {
    return cimage.image != null;
  }
  
}//TransferableImage
