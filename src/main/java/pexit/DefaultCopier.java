package pexit;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The base of every file transfer. The connection the copier is attached to drives it:
 * when sending (direction 1, connection mode 1) it reads a block from the input and writes it to
 * the output; when receiving (direction 0, connection mode 0) the connection hands each block to
 * write. Every written block is counted into the Progress, which ends the copy when the size is
 * reached. A download that failed or was stopped can be restarted from where its local file ends.
 */
public class DefaultCopier extends Progress implements Copier {

    /** the connection carrying the transfer, null until one is assigned */
    protected StreamConnection connection;
    /** where the bytes come from */
    protected InputStream is;
    /** where the bytes go to */
    protected OutputStream os;
    /** the file record being transfered */
    protected Object[] rec;
    /** protocol specific data */
    public Object other;
    /** the zone the transfer belongs to */
    protected String znm;
    /** the handler to play the file with, null for the one registered for its suffix */
    protected Handler handler;
    /**
     * Only stored and returned here.
     */
    protected int retries;
    /**
     * setRestartable(false) keeps setRunning from fetching the rest of a download again.
     */
    protected boolean restartable = true;
    /**
     * Cleared on restart, so isTimeout does not count the time spent reconnecting.
     */
    protected boolean started;
    /** when the copy last moved, for the time-out */
    protected long lastActive = System.currentTimeMillis();

    public DefaultCopier(int direction, String file, String user, int speed, long start, long size,
            Object[] record, InputStream is, OutputStream os) {
        super(direction, file, user, speed, start, size);
        init(record, is, os);
    }

    public DefaultCopier(int direction, String file, String user, int speed, long start, long size,
            Object[] record, InputStream is, OutputStream os, int verbosity) {
        this(direction, file, user, speed, start, size, record, is, os, verbosity, null);
    }

    public DefaultCopier(int direction, String file, String user, int speed, long start, long size,
            Object[] record, InputStream is, OutputStream os, int verbosity, TransferPanel panel) {
        super(direction, file, user, speed, start, size, verbosity, panel);
        init(record, is, os);
    }

    private void init(Object[] record, InputStream is, OutputStream os) {
        this.rec = record;
        this.is = is;
        this.os = os;
        // The two copier lists are the download (0) and upload (1) lists.
        if (pn == 0 || pn == 1) DefaultProtocol.addCopier(pn, this);
    }

    /**
     * Reads the next block to send from the input. A paused copier reads nothing.
     * @return the number of bytes read
     * @throws IOException when the input fails or ends before the size is reached
     */
    public int read(byte[] buff, int offset, int len) throws IOException {
        // A paused copier returns 0 bytes without touching the input.
        if (!running) return 0;
        int n = is.read(buff, offset, len);
        // The end of the input is thrown rather than returned. A short input then fails the copy
        // instead of counting a negative length.
        if (n < 0) throw new EOFException("Unexpected end of " + file);
        return n;
    }

    /**
     * Writes a block to the output and counts it.
     * @return true when the copy has reached its size
     */
    public boolean write(byte[] buff, int offset, int len) throws IOException {
        // Nothing is written for a zero length block, but it still goes to addProgress, which may
        // report the end.
        if (len > 0) {
            os.write(buff, offset, len);
            // Each block is flushed, so what reached the output matches what is counted.
            os.flush();
        }
        return addProgress(len);
    }

    public boolean setProgress(long to) {
        // Only real movement refreshes lastActive. Setting the same position again does not put
        // off the time-out.
        if (to != at) lastActive = System.currentTimeMillis();
        return super.setProgress(to);
    }

    public void setOutputStream(OutputStream output) {
        os = output;
    }

    public OutputStream getOutputStream() {
        return os;
    }

    public void setInputStream(InputStream input) {
        is = input;
    }

    public InputStream getInputStream() {
        return is;
    }

    public void setConnection(StreamConnection connection) {
        this.connection = connection;
    }

    public StreamConnection getConnection() {
        return connection;
    }

    public void setSize(long size) {
        // The size is the Progress maximum, so changing it moves the point where write reports the
        // end.
        setMax(size);
    }

    public long getSize() {
        return max;
    }

    public void setRecord(Object[] record) {
        rec = record;
    }

    public Object[] getRecord() {
        return rec;
    }

    /**
     * @return true when the copy was stopped or has failed
     */
    public boolean isCancelled() {
        String status = getStatus();
        // The status is matched by prefix, so a status that goes on past STOPPED or FAILED still
        // counts.
        return status != null && (status.startsWith(STOPPED) || status.startsWith(FAILED));
    }

    public boolean reconnect() {
        return false;
    }

    public Handler getHandler() {
        if (handler != null) return handler;
        return Main.db.getHandler(DefaultDB.getSuffix(file));
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * @return true when a started copy has not moved for longer than timeout milliseconds
     */
    public boolean isTimeout(long timeout) {
        // A copy not yet started never times out, however long it waits.
        return isStarted() && System.currentTimeMillis() - lastActive > timeout;
    }

    public void failed(String message) {
        setStatus(FAILED);
        Main.log(3, "Transfer failed: " + file + ": " + message);
        // Always logged, but shown to the user only for a visible copy (verbosity above 0).
        if (verbosity > 0) Main.status(2, message);
    }

    /**
     * Closes the local side of the copy, sets the final status and hands the end on to the
     * protocol and the subprotocol of the connection.
     * @param cancelled true when the copy ends short of its size
     */
    public void copyEnd(boolean cancelled) {
        super.copyEnd(cancelled);
        // A failed close is ignored, so the status is still set and the protocol still hears of
        // the end.
        try {
            // The local file is the output when receiving and the input when sending; the
            // connection's own streams stay open.
            if (pn == 0) {
                if (os != null && (connection == null || os != connection.os)) os.close();
            } else if (is != null && (connection == null || is != connection.is)) is.close();
        } catch (IOException e) {
        }
        // A copy that reached its size is FINISHED even when cancelled is true. A status already
        // STOPPED or FAILED, as set by failed, is kept.
        if (isFinished()) setStatus(FINISHED);
        else if (!isCancelled()) setStatus(cancelled ? STOPPED : FAILED);
        // a finished hidden copy (a board part's) leaves the list, or the next copy of the same
        // name (the part made again by a redo) is taken for a transfer that exists
        if (isFinished() && verbosity <= 0) remove();
        // The protocol hears of the end only for a copy whose connection has a subprotocol. A
        // SubFile subprotocol is then told as well.
        if (connection != null && connection.subprotocol != null) {
            Main.protocol.copyEnd(this, cancelled, connection.mode);
            if (connection.subprotocol instanceof SubFile)
                ((SubFile)connection.subprotocol).copyEnd(this, cancelled);
        }
    }

    public void setOther(Object other) {
        this.other = other;
    }

    public Object getOther() {
        return other;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getRetries() {
        return retries;
    }

    /**
     * Starts the copy on its connection: the connection takes this copier and switches to
     * sending or receiving by the direction.
     * @return false when there is no connection to copy over
     */
    public boolean start() {
        if (connection == null) return false;
        // The connection takes this copier as the one it drives.
        connection.copier = this;
        // Mode 1 sends for an upload (direction 1). Every other direction receives, in mode 0.
        connection.mode = (byte)(pn == 1 ? 1 : 0);
        // setStarted also sets lastActive, so the time-out counts from now.
        setStarted(true);
        setStatus(RUNNING);
        return true;
    }

    /**
     * Pauses or resumes the copy. Resuming a download that was stopped, has failed or waits
     * for a retry fetches the rest of the file again, starting where its local copy ends.
     * @return false when the copy cannot be resumed
     */
    public boolean setRunning(boolean state) {
        String status = getStatus();
        // Only resuming a copy that was cancelled or is retrying restarts it. Any other pause or
        // resume goes to Progress.
        if (state && status != null && (isCancelled() || status.startsWith(RETRYING))) {
            // Only a restartable download that has its record can fetch the rest. Uploads and
            // copies without a record refuse.
            if (!restartable || pn != 0 || rec == null) return false;
            super.setRunning(true);
            setStatus(CONNECTING);
            // Cleared so isTimeout ignores the reconnect until start sets it again.
            started = false;
            lastActive = System.currentTimeMillis();
            // APPEND goes on after the end of the local file. The resume counts only when download
            // returns a transfer.
            return Main.protocol.download(rec, DefaultProtocol.APPEND, false, false, this) != null;
        }
        return super.setRunning(state);
    }

    /**
     * Starts the copy over from its start offset with the streams set since, as when a
     * queued transfer finally gets its connection.
     */
    public void reinit() {
        // The position goes back to the start offset, and the elapsed time counts from now.
        setStart(start);
        extraTime = 0;
        startTime = lastActive = System.currentTimeMillis();
        // running is set directly rather than through setRunning, so no download is started from
        // here.
        running = true;
    }

    public void setRestartable(boolean restartable) {
        this.restartable = restartable;
    }

    public boolean isRestartable() {
        return restartable;
    }

    public void setStarted(boolean started) {
        this.started = started;
        // Clearing started leaves lastActive as it is.
        if (started) lastActive = System.currentTimeMillis();
    }

    public boolean isStarted() {
        return started;
    }

    public void setZone(String zone) {
        znm = zone;
    }

    public String getZone() {
        return znm;
    }
}
