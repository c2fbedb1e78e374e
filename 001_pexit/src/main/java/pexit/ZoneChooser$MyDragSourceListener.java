package pexit;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

class ZoneChooser$MyDragSourceListener implements DragSourceListener {
    /**
     * Only a successful move removes the source; copies and failed drops leave it in place.
     */
    public void dragDropEnd(DragSourceDropEvent e) {
        if (!e.getDropSuccess() ||
            e.getDropAction() != DnDConstants.ACTION_MOVE)
            return;
        DragSourceContext context = e.getDragSourceContext();
        // get transferable from context
        Transferable t = context.getTransferable();
        if (!(t instanceof ZoneChooser$Node))
            return;
        ZoneChooser$Node source = (ZoneChooser$Node) t;
        int id = ZoneChooser.getTableIds()[source.getKind()];
        Object rec[] = source.rec;
        // Table 2 records are never removed here, and table 6 ones only when column 1 holds a user
        // zone.
        if (id == 2)
            return;
        if (id == 6) {
            if (!((Zone) rec[1]).isUserZone())
                return;
        }
        // delete if moved to
        if (source instanceof ZoneChooser$MemberNode) {
            String zone = source.getZone(false);
            Main.db.getMember(
                    zone, DefaultDB.toUser(rec), true);
        } else {
            Main.db.deleteRecord(id, rec);
        }
    }

    public void dragEnter(DragSourceDragEvent e) {
        DragSourceContext context = e.getDragSourceContext();
        //intersection of the users selected action, and the source and target actions
        int myaction = e.getDropAction();
        // Copy wins over move when both are allowed.
        if ( (myaction & DnDConstants.ACTION_COPY) != 0) {
            context.setCursor(DragSource.DefaultCopyDrop);
        } else if ( (myaction & DnDConstants.ACTION_MOVE) != 0) {
            context.setCursor(DragSource.DefaultMoveDrop);
        } else {
            context.setCursor(DragSource.DefaultCopyNoDrop);
        }
    }

    public void dragOver(DragSourceDragEvent e) {
    }

    public void dragExit(DragSourceEvent e) {
    }

    public void dropActionChanged(DragSourceDragEvent e) {
    }
}
