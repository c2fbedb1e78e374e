package pexit;

import java.awt.Image;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
Background process which converts images referenced by file records to thumbnail images for those records.
<P>Image observer for conversion of ConstructableImage to an Image.
<P>Default plugin.
*/
public class Thumbnail extends DefaultPlugin implements ImageObserver,ImageProducer,Serializable,Imageable,Idleable{
/** Plugin internal name. */
public static final String TITLE="Thumbnail";
/** Default maxThumbWidth.*/
public static transient int maxThumbWidth = 100;
/** Default maxThumbHeight. Set by sloaded().*/
public static transient int maxThumbHeight=0;
/** Field no for dimensions.*/
public static transient int DIMENSIONS = 0;
/** Thumbnail field that we are responsible for.*/
public static transient int THUMBNAIL = 0;
/** Thumbnail plugin timeout seconds. */
public static transient int MAX_TIMEOUT_SECONDS=1;
/** Record to create thumbnail. */
Object[] record;
/** Constructable image to return. */
ConstructableImage cImage;
/** PixelGrabber to grab pixels of scaled image.*/
transient PixelGrabber grabber;
/** Source of the scaled thumbnail pixels. */
transient MemoryImageSource memorySource;
/** Full source image being scaled. */
transient Image sourceImage;
/** Next Thumbnail in the chain.*/
transient Thumbnail next;
/** Retry count; conversion gives up above 10.*/
transient byte state;
/** Consumers waiting for the image to be ready.*/
transient Vector consumers;
/** Runnable to call with notification. */
transient Runnable callback;
/** Allow update of record? */
transient boolean updateRecord=true;
/** This plugin has been loaded.*/
static transient boolean loaded;
/** Last converted width. */
private short lwidth; // Must be same types as in ConstructableImage.
/** Last converted height.*/
private short lheight;
 /** Reference to this plugin for dispatcher reference.*/
protected static transient Thumbnail plugin;

/**
Connect associate static fields.
*/
public void loaded(){
  super.loaded();
  plugin=this;
  }

//////////////////////////////////////////////////////////////////
/**
Default constructor.
*/
public Thumbnail(){
  _init();
  }

//////////////////////////////////////////////////////////////////
/**
Constructor called to create a thumbnail for this record.
*/
public Thumbnail(Object[] i){this(i,true,null);}

//////////////////////////////////////////////////////////////////
/**
@param i Record to create thumbnail for.
@param u Allow this image to update the record?
@param c Runnable to call when done.
*/
public Thumbnail(Object[] i,boolean u,Runnable c){
  record=i;
  updateRecord=u;
  callback=c;
  // A record too short to hold the thumbnail field is left untouched and not queued.
  if(record.length<=THUMBNAIL)return;
  _init();
  // The record holds this converter until conversion finishes, when it is replaced by the
  // ConstructableImage.
  if(record!=null)record[THUMBNAIL]=this;
  }

//////////////////////////////////////////////////////////////////
/**
Initialize this object.
*/
private void _init(){
  // Registers the idle wait only once the plugin instance exists.
  if(plugin!=null)Main.db.setWaitSecs(plugin,MAX_TIMEOUT_SECONDS);
  cImage=new ConstructableImage();
  consumers=new Vector(1);
  if(!loaded)return;
  doit();
  }

//////////////////////////////////////////////////////////////////
/**
Load associated field numbers.
*/
public static void sloaded(){
  // Field numbers are looked up only once, while DIMENSIONS is still 0.
  if(DIMENSIONS==0){
    Layout l=Main.db.getLayout("/Search/File/Image");
    DIMENSIONS = DefaultDB.getFieldNo("dim",l);
    THUMBNAIL = DefaultDB.getFieldNo("thumb",l);
    }
  if(maxThumbHeight<=0){
    // The height is the low two bits of the layout flags plus one, times the default row height.
    // Flags 2 with rows 20 pixels high gives 3*20 = 60.
    maxThumbHeight=(
      (((Layout)Main.db.getZone("/Search/File/Image")[10]).flags
        >>0&3)
        +1
      ) * Main.ui.getTab(2).getEditList().getDefaultRowHeight();
    }
  // Until this is set, new thumbnails only initialize and do not start converting.
  loaded=true;
  }

//////////////////////////////////////////////////////////////////
/**
Add a thumbnail to the processing queue.
@param t Thumbnail to queue.
*/
public void wake(Thumbnail t){
  secs=1;
  synchronized(plugin){
    // The queue is a singly linked list through next, guarded by the plugin instance. A thumbnail
    // is appended at the tail and stays out of the list until it reaches the head.
    if(current==null)current=last=t;
    else last=last.next=t;
    }
  }

//////////////////////////////////////////////////////////////////
/**
UnWake Thumbnail thread.
@param t Thumbnail to remove from timer processing queue.
*/
public void unwake(Thumbnail t){
  synchronized(plugin){
    // This drops the current head only when it is the thumbnail passed in. A thumbnail that has
    // already left the queue does not remove another.
    if(current!=null && current==t)current=current.next;
    if(current==null)secs=5;
    }
  }

//////////////////////////////////////////////////////////////////
/** Current head of queue.*/
public static transient Thumbnail current;
/** Current tail of queue.*/
public static transient Thumbnail last;
/** Timeout length. */
public static transient int secs=5;

/**
Implementation of dispatcher method from Database.
*/
public int getWaitSecs(){return current!=null?MAX_TIMEOUT_SECONDS:0;}

//////////////////////////////////////////////////////////////////
/**
Operation implementation of dispatcher method from Database.
*/
public void call(String o,Object p){
  if(o=="IDLE"){
    if(current!=null){
      // Retries the head until its count passes 10. Then it reports the failure, drops it and
      // moves straight on to the next one.
      if(current.state<=10)current.doit();
      else{
        Main.status(2,"Image cannot be converted to a thumbnail");
        unwake(current);
        if(current!=null)current.doit();
        }
      }
    }
  }

//////////////////////////////////////////////////////////////////
/**
Implementation of imageUpdate from ImageObserver.
@param im Image source.
@param i Information flags.
@param x Upper X for flag change.
@param y Upper Y for flag change.
@param w Width to affect.
@param h Height to affect.
*/
public boolean imageUpdate(Image im,int i,int x,int y,int w,int h){
  // Once conversion has ended, updates go to the finished image.
  if(record==null)return cImage.imageUpdate(im, i, x, y, w, h);
  // Only a complete frame or a whole image triggers conversion. Partial updates just ask to keep
  // receiving.
  if((i&FRAMEBITS)!=0 || (i&ALLBITS)!=0){
    try{return doit(im, w, h);}
    catch (Throwable t){return false;}
    }
  return true;
  }

//////////////////////////////////////////////////////////////////
/**
Do the thumbnail conversion
<br>Called on initialization and on idle calls.
@return Retry.
*/
public synchronized boolean doit(){
  if(record==null)return false;
  if(cImage.image==null){
    cImage.image=Main.getFrame().createImage(this);
    cImage.width=cImage.height=-1;
    lwidth=lheight=-1;
    }
  // The state counter doubles as a retry count. Only the first call (state 0) joins the idle
  // queue, and each later call counts one more attempt until checkState gives up above 10.
  if(state++==0)wake(this);
  // Only the head of the queue does work, so one image is converted at a time. Others report retry
  // and wait for their turn.
  if(current!=this)return true;		// Not yet our turn.
  if(sourceImage==null){
    try{
      // Field 8 of the record is taken as the path of the source image. Width and height are
      // fetched with this object as observer, so while still unknown they come back as -1 and the
      // real sizes arrive later through imageUpdate.
      sourceImage=Main.getMain().getImage(
        (String)record[8],
        null,
        false
        );
      if(cImage.width<=0)cImage.width=(short)sourceImage.getWidth(this);
      if(cImage.height<=0)cImage.height=(short)sourceImage.getHeight(this);
      }
    catch(Throwable e){
      unwake(this);
      return false;
      }
    }
  return doit(sourceImage,cImage.width,cImage.height);
  }

//////////////////////////////////////////////////////////////////
/**
Do the thumbnail conversion
<br>Called by imageUpdate and doit methods above.
@param image Source image.
@param width Image width.
@param height Image height.
@return Retry.
*/
private synchronized boolean doit(Image image, int width, int height){
  if(record==null)			// Image conversion has finished.
    return false;
  // The remembered sizes only grow. A smaller, partial size reported later does not shrink the
  // image already shown.
  if(height<lheight)height=lheight;// Prevent small image flicker.
  else lheight=(short)height; 
  if(width<lwidth)width=lwidth; 
  else lwidth=(short)width; 
  cImage.width=(short)width;
  cImage.height=(short)height;
  if(cImage.width>0 && cImage.height>0){
    // The full source size is stored before scaling, as "WIDTHxHEIGHT".
    if(updateRecord)record[DIMENSIONS] = width+"x"+height;
    boolean
      s=false;
    // The first pass fits the height and scales the width to match. For example, 1000x200 with
    // maxThumbHeight 60 becomes 300x60.
    if(height>maxThumbHeight){
      s=true;
      // The ratio is taken in float before truncating. Integer division here would give 0 for
      // every downscale.
      width= (int)(width * ((float)maxThumbHeight/height));
      if(width==0)width=1;
      height=maxThumbHeight;
      }
    // The second pass fits the width. Continuing the example, 300x60 with maxThumbWidth 100
    // becomes 100x20.
    if(width>maxThumbWidth){
      s=true;
      height= (int)(height * ((float)maxThumbWidth/width));
      if(height==0)height=1;
      width=maxThumbWidth;
      }
    boolean
      ok=false;
    // The grabber is built once and kept across retries, so a grab that timed out resumes on the
    // same scaled image rather than starting over.
    if(grabber==null){
      Image iscaled = image.getScaledInstance(width, height, Image.SCALE_FAST );
      int[]
        pixels = new int[width * height];
      grabber = new PixelGrabber( iscaled, 0, 0, width, height, pixels, 0, width);
      }
    try{
      // Waits at most 200 ms, so the idle thread is never held long. A timeout or exception counts
      // as a failed attempt toward the retry limit.
      ok=grabber.grabPixels(200);
      }
    catch(Exception e){ok=false;}
    if(!ok)return checkState();
    memorySource=new MemoryImageSource(width,height, (int[])grabber.getPixels(), 0, width);
    // Consumers that registered before the pixels existed are started on the new source, and the
    // pending list is then dropped.
    newMis();
    if(updateRecord){
      Object o=image.getProperty("comment", this );
      // A non-empty image comment overwrites field 4 of the record.
      if(o instanceof String && ((String)o).length()>0)record[4]=o;
      }
    cImage.width=(short)cImage.image.getWidth(this);
    cImage.height=(short)cImage.image.getHeight(this);
    // Notify caches.
    cImage.sending();
    // The record now holds the finished image instead of this converter. Clearing record
    // afterwards makes every later doit return at once.
    record[THUMBNAIL]=cImage;
    record=null;
    sourceImage.flush();
    sourceImage=null;
    grabber=null;
    // Done, so this thumbnail leaves the queue head and the next one can proceed on the following
    // idle call.
    unwake(this);
    if(callback!=null)callback.run();
    return false;
    }
  return checkState();
  }

//////////////////////////////////////////////////////////////////
/**
Implementation of addConsumer from ImageProducer.
@see ImageProducer
@param i New ImageConsumer.
*/
public void addConsumer(ImageConsumer i){
  // Until the pixels exist, consumers are queued and are started later by newMis.
  if(memorySource!=null)memorySource.addConsumer(i);
  else consumers.addElement(i);
  }

//////////////////////////////////////////////////////////////////
/**
Implementation of isConsumer from ImageProducer.
@see ImageProducer
@param i ImageConsumer to check for.
*/
public boolean isConsumer(ImageConsumer i){
  if(memorySource!=null)return memorySource.isConsumer(i);
  return consumers.indexOf(i)>=0;
  }

//////////////////////////////////////////////////////////////////
/**
Implementation of removeConsumer from ImageProducer.
@see ImageProducer
@param c ImageConsumer to be removed.
*/
public void removeConsumer(ImageConsumer c){
  if(memorySource!=null)memorySource.removeConsumer(c);
  else consumers.removeElement(c);
  }

//////////////////////////////////////////////////////////////////
/**
Implementation of startProduction from ImageProducer.
@see ImageProducer
@param i New ImageConsumer to process.
*/
public void startProduction(ImageConsumer i){
  if(memorySource!=null)memorySource.startProduction(i);
  else consumers.addElement(i);
  }

//////////////////////////////////////////////////////////////////
/**
Implementation of requestTopDownLeftRightResend from ImageProducer.
@see ImageProducer
@param i New ImageConsumer to process.
*/
public void requestTopDownLeftRightResend(ImageConsumer i){
  memorySource.requestTopDownLeftRightResend(i);
  }

//////////////////////////////////////////////////////////////////
/**
Start production to pending consumers on new memory source.
*/
private void newMis(){
  for(int i=0,size=consumers.size();i<size;i++)
    memorySource.startProduction((ImageConsumer)consumers.elementAt(i));
  consumers=null;
  }

//////////////////////////////////////////////////////////////////
/**
Serialize.
*/
private void writeObject (ObjectOutputStream o) throws IOException {
  o.writeObject(record);
  }

//////////////////////////////////////////////////////////////////
/**
Deserialize.
*/
private void readObject (ObjectInputStream i) throws IOException,ClassNotFoundException {
  record=(Object[])i.readObject();
  // Only the record is serialized. The transient state is rebuilt here, and conversion restarts if
  // the plugin has loaded.
  _init();
  }

//////////////////////////////////////////////////////////////////
/**
Check the retry state.
@return Still ok to retry.
*/
private boolean checkState(){
  if(state>10){
    unwake(this);
    return false;
    }
  return true;
  }

//////////////////////////////////////////////////////////////////
/**
Set the image for this thumbnail (writeable cache)
@param i Image for this Thumbnail.
*/
public void setImage(java.awt.Image i){if(cImage!=null)cImage.setImage(i);}

//////////////////////////////////////////////////////////////////
/**
Get the image data for this thumbnail (Imageable)
@return Image for this Imageable.
*/
public java.awt.Image getImage(){return cImage!=null?cImage.getImage():null;}

////////////////////////////////////////////////////////////////////
/**
Get pretty-print Imageable type of this IMageable.
@return String representation of Imageable type.
*/
public String getTitle(){
  return TITLE;
  }

}
