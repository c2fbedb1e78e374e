/*
 * Downloads one board part's data. When the copy ends, unless it is marked not validated, it hands
 * the target record to the manager to apply. If this user's flag 8 on the zone is exactly 7, it
 * then forwards the original message and its objects to the other members.
 */
package pexit.board;

import java.io.InputStream;
import java.io.OutputStream;

import pexit.DB;
import pexit.Main;
import pexit.Zone;
import pexit.pex.MessageSender;
import pexit.pex.ObjectCopy;

class PartCopy extends ObjectCopy {
    private final DefaultManager manager;
    boolean notValidated;
    public String type;
    public String message;
    public Object[] extra;

    public PartCopy(DefaultManager manager, int v, String file,
            String user, int stat, long pos, long endPos, Object[] query,
            InputStream in, OutputStream out, int direction,
            Object[] record, int field, boolean notValidated) {
        super(v, file, user, stat, pos, endPos, query, in, out, direction,
                record, field);
        this.manager = manager;
        this.notValidated = notValidated;

    }
    public void copyEnd(boolean end) {
        super.copyEnd(end);
        if (notValidated) {
            return;
        }
        manager.gotObject(extra, super.target);
        Object[] zone = Main.db.getZone((Zone)super.target[0]);
        boolean isOwner = DB.getFlag(zone, 8) == 7;
        if (isOwner) {
            // Prepares the MessageSender among the objects for forwarding to this zone, then sends
            // the type, message and objects on as coming from the original user.
            MessageSender.getMessageSender(extra).initForward((String)zone[3]);
            Main.protocol.forward(userName, (String)zone[3],
               type, message, extra, 0, 2);
        }
    }
};
