/*
 * Frames outgoing file data as transfer packets: each block is sent as a type-71 Header plus a
 * TransferRecord with the record index and byte offset, then the payload, encoded when the stream
 * is an EncodedStream. copyEnd sends a zero-length end marker and then starts the next copier in a
 * chain kept sorted by ascending priority through next.
 */
package pexit.pex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import pexit.Connection;
import pexit.DefaultCopier;
import pexit.DefaultProtocol;
import pexit.EncodedStream;
import pexit.GUID;
import pexit.Main;
import pexit.ScanStruct;

// extensions over plain copy: every written block is preceded by a
// transfer header and record
public class TransCopy extends DefaultCopier {

  public GUID guid;

	/**
	 * Zero means not queued; getCopier skips such copiers and setRunning stops them directly.
	 */
	protected int priority = 0;
	protected TransCopy next = null;
	protected boolean started = false;
  
  public TransCopy(int tpe, String nme, String thr, int sts, long att, long lng, Object [] rec, InputStream is, OutputStream os, GUID ggg, int flags) {
    super(tpe, nme, thr, sts, att, lng, rec, is, os, flags);
    guid = ggg;
  }

  public TransCopy(int tpe, String nme, String thr, int sts, long att, long lng, Object [] rec, InputStream is, OutputStream os, GUID ggg) {
    super(tpe, nme, thr, sts, att, lng, rec, is, os);
    guid = ggg;
  }

  /**
   * Leaves 24 bytes plus TransferRecord.LENGTH free in the buffer, so a 4096-byte buffer gives at
   * most 4054 bytes per block.
   */
  public int read(byte[] buff, int offset, int len) throws IOException {
    	if (len>buff.length - 24 - TransferRecord.LENGTH)
    		len = buff.length - 24 - TransferRecord.LENGTH;
		return super.read(buff, offset, len);
  }



  public boolean write(byte [] buff, int offset, int len) throws IOException {
	// A stopped copier drops the block but still reports success.
	if (!running) return true;
    return write(buff, offset, len, at);
  }

  public boolean defaultWrite(byte [] buff, int offset, int len) throws IOException {
	return super.write(buff,offset,len);
}

  public boolean write(byte [] buff, int offset, int len, long part) throws IOException {
    boolean encoded;
	boolean retVal;
	encoded = os instanceof EncodedStream && part >= 0x0L;
	short encodedLength=0;
	byte messageType=0;
	if (encoded) {
		// The encoded size travels in the TransferRecord's encodedLength.
		encodedLength=( (EncodedStream)os).setData(buff,offset,len);
		messageType=( (EncodedStream)os ).getEncoding();
	}
    try {
			// so we don't mysteriously time out -- hopefully!
		 if (Main.isOldMac()) {
		 	getConnection().socket.setSoTimeout(0);
		}
		ScanStruct.sendStruct(os, new AnyOut(new Header(guid, (byte)71, messageType, TransferRecord.LENGTH + len),
                 new TransferRecord(((Number)rec[1]).longValue(), part, encodedLength)));
    } catch (Exception e) {
      
      // If the header cannot be sent, no payload follows and false is returned.
      return false;
    }

		 if (Main.isOldMac()) {
		 	getConnection().socket.setSoTimeout(DefaultProtocol.SOTIMEOUT);
		}
	if (encoded) {
		((EncodedStream)os).setEncoded(true, connection.bytes);
			// An end marker, with no data and a negative offset, counts as written without calling
			// the parent write.
			retVal = len <=0 && part < 0x0L ||
			super.write(buff,offset,len);
		try {
			((EncodedStream)os).setEncoded(false, connection.bytes);
		}
		catch (ClassCastException e) {
				
 		}
	}	
	
	else {
	  retVal = len <=0 && part < 0x0L ||
      super.write(buff,offset,len);
	  
	}
	return retVal;
  }

  public void copyEnd(boolean success) {
    if (connection == null) {
      if (success && !isCancelled())
        super.copyEnd(success);
      return;
    }
    
    Main.log(5,"!!transfer end: " + at);

    try {
      // Offset -2 marks success and -1 failure; any exception is ignored so the rest of the
      // cleanup still runs.
      write(new byte[0],0,0,success ? -2 : -1);
    } catch (Exception e) { }


		// Later traffic must go out unencoded, so the connection and this copier both return to
		// the wrapped stream.
		if (os instanceof EncodedStream) {
				connection.os = ((EncodedStream)os).getUnencodedOutputStream();
				os = connection.os;
		}


   synchronized(connection) {
      super.copyEnd(success);
      if (next != null) {
       next.setRestartable(true);
       next.start();

      }
    }
  }

  protected boolean start(boolean success) {
	/* by default, don't support restartable */
	return true;
  }
  
  /**
   * Unqueued copiers send a success end marker before stopping. A queued copier that has not
   * started yet only changes locally: running calls start(true), and stopping sets the status
   * text.
   */
  public boolean setRunning(boolean value) {
  	/* by default, no restartable */
  	if (priority==0) {
  		if (!value)
  			try {	
  			write(new byte[0],0,0,-2);
  			}	 catch (Exception e) {}
  			
  			return super.setRunning(value);
  	}
  	else {
		if (started)
  			return super.setRunning(value);
		if (value)
  			start(true);
		else 
			setStatus("Stopped");
  		return true;
  	}
  }

	
	public int getPriority() {
  		return priority;
  	}

	public void setPriority( int prio) {
  		priority=prio;
  	}
  	
   	  
	  /**
	   * Keeps the chain in ascending priority. A lower-priority link becomes the head, with this
	   * chain appended to it; otherwise link is skipped if already present, or inserted before the
	   * first higher-priority node. Example: chain 1->3 plus 2 gives 2->3, then 1->2, so 1->2->3.
	   */
	  public void append( TransCopy link ) {
  		if (link.getPriority() < this.getPriority()) {
  			link.append(this);
  			link.setRestartable(true);
  			return;
  		}
  		TransCopy count= this;
  		while ((count.next!=null) ) {
  			if (count == link)
  				return;
  			if (link.getPriority() < count.next.getPriority()) {
  				link.append(count.next);
  				count.next = link; 
  				return;
  			}
  			count=count.next;
  		}
  		if (count != link)
  			count.next = link;
  	
  	}
  	
  	public boolean isInMyList(TransCopy tr) {
  		TransCopy count = this;

  		while (count != null) {
  			if (count.equals(tr))
  				return true;
  			count = count.next;
  		}
  		return false;
  	}

  	public TransCopy getNext() {
  		return next;
  	}
  	
  	public void setNext( TransCopy nxt) {
 	 	next = nxt;
  	}

	public void setStarted(boolean value) {
  		started = value;
  	}

	public boolean isStarted() {
		return started;
	}

	
	/**
	 * Returns the first TransCopy whose priority is nonzero and at most maxprio, or null.
	 */
	public static TransCopy getCopier( int maxprio, Connection conn ) {
    		if (maxprio==0) return null;
		TransCopy trans;
        	Vector all = DefaultProtocol.getCopiers(1, conn );
	        for (int loop = 0; loop < all.size(); loop++) {
       			if (!(all.elementAt(loop) instanceof TransCopy)) continue;
			trans = (TransCopy) all.elementAt(loop);
			if ((trans.getPriority() != 0) && (trans.getPriority() <= maxprio))
				return trans;
		}
		return null;

  }



}
