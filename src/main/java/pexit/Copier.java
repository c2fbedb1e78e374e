/*
 * Declares the contract for a transfer job that moves bytes between an input and an output stream
 * over a StreamConnection. It tracks size, start offset, progress, rate and time left, and carries
 * a status, retries and restart flags. It also manages its row in a Handler display and any
 * attached ProgressComponents. None of the behaviour is fixed here; implementations supply it.
 */
package pexit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Copier
{
    /**
     * Status values are the readable text passed to setStatus and returned by getStatus.
     */
    String CONNECTING = "Connecting";
    String RUNNING    = "Running";
    String FINISHED   = "Finished";
    String STOPPED    = "Stopped";
    String FAILED     = "Failed";
    String FLUSHED    = "Flushed";
    String RETRYING   = "Retrying";
    
    /**
     * Verbosity levels rise from HIDDEN at 0 to VERBOSE at 3.
     */
    int    HIDDEN     = 0;
    int    SILENT     = 1;
    int    TERSE      = 2;
    int    VERBOSE    = 3;
    
    /**
     * Block-level transfer primitives; each takes a byte count and a flags word, and either may
     * throw IOException.
     */
    public int  read(byte[] bytes, int size, int flags) throws IOException;
    public boolean write(byte[] bytes, int size, int flags) throws IOException;

    public void setOutputStream(OutputStream output);
    public OutputStream getOutputStream();
    public void setInputStream(InputStream input);
    public InputStream getInputStream();

    public void setConnection(StreamConnection connection);
    public StreamConnection getConnection();
    /**
     * Size and start are longs, so offsets past the int range fit.
     */
    public void setSize(long size);
    public long getSize();
    public void setStart(long size);
    public long getStart();
    
    /** get the progress */
    public long getProgress();
    
    /** set the name of the file */
    public void setFile(String filename);
    /** get the name of the file */
    public String getFile();

    /** set the user */
    public void setUser(String user);
    /** get the user */
    public String getUser();

    public void setDirection(int direction);
    public int getDirection();

    /**
     * The rate is a float, unlike the long counts around it.
     */
    public void setRate(float rate);
    public float getRate();

    public void setRecord(Object[] record);
    public Object[] getRecord();

    /** return whether we actually set the new state */
    public boolean setRunning(boolean state);
    
    /** is this copier stopped or finished?? */
    public boolean isCancelled();
    public boolean isFinished();
    
    public boolean reconnect();
    
    /** remove ourselves from display */
    public void remove();
    
    /** manage the copier display */
    public Handler getHandler();
    public void setHandler(Handler handler);
    public void setRow(int row);
    public int getRow();
    
    /** set Copier status message */
    public void setStatus(String status);
    public String getStatus();
    
    /** check for copier timeout */
    public boolean isTimeout(long timeout);
    
    /** report a fatal error */
    public void failed(String message);
    
    /**
     * Whether the copy end is sent is chosen by the boolean passed in.
     */
    public void copyEnd(boolean send);
    
    public void setOther(Object other);
    public Object getOther();
    
    /** HIDDEN SILENT TERSE VERBOSE */
    public void setVerbosity(int verbosity);
    public int  getVerbosity();

    public void setTimeLeft(long left);
    public long getTimeLeft();
    
    public void setRetries(int retries);
    public int  getRetries();
    
    /**
     * Paired with setStarted and isStarted, which report whether a start has taken place.
     */
    public boolean start();
    
    public void setRestartable(boolean restartable);
    public boolean isRestartable();

    public void setStarted(boolean started);
    public boolean    isStarted();
    
    public void addProgressComponent(ProgressComponent progressComponent);
    public void removeProgressComponent(ProgressComponent progressComponent);
    public void setZone(String zone);
    public String getZone();

    /**
     * Mode switches are plain setters; only discrete mode has a getter declared here.
     */
    public void setDiscreteMode(boolean discreteMode);
    public void setReverseMode(boolean reverseMode);
    public boolean isDiscreteMode();
    
    /**
     * Progress takes an absolute position, not an increment, and returns a boolean result.
     */
    public boolean setProgress(long to);
}
