package pexit;

import java.awt.event.ActionEvent;

/**
 * Copies the record in fields[0], which is held in table no, into a zone the user chooses.
 */
public class UICopyAction extends AnyAction {
    private String zone;
    private Object[] fields;
    private int no;

    public UICopyAction(String name, String zone, Object[] fields, int no) {
        super(name);
        this.zone = zone;
        this.fields = fields;
        this.no = no;
    }

    public void actionPerformed(ActionEvent event) {
        String target = ZoneChooser.choose(event.getSource(), zone);
        // Null means the chooser was cancelled, and nothing is copied.
        if (target == null) return;
        // copyTo returns null on success, or else an error message that is shown as the status.
        String err = Main.db.copyTo((Object[])fields[0], no, Main.db.getZone(target));
        if (err == null) Main.status(3, "Copied");
        else Main.status(2, err);
    }
}
