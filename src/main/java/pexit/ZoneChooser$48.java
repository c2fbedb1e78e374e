/*
 * Action that asks for an email address in a dialog on the window holding the event source and
 * passes the answer to Main.invite.
 */
package pexit;

import java.awt.event.ActionEvent;

import pexit.util.MessageBox;

class ZoneChooser$48 extends AnyAction {
    private final ZoneChooser chooser;

    ZoneChooser$48(ZoneChooser
            chooser, String name, String description) {
        super(name, description);
        this.chooser = chooser;
    }

    public void actionPerformed(ActionEvent e) {
        String str = MessageBox.ask(Main.ui.getBestWindow(e.getSource()),
                "Send an Invitation to Whom?",
                "Please enter the email address of a person to invite to join Pexit:",
                "");
        // A null answer sends nothing; an empty string is still passed on.
        if (str == null)
            return;
        Main.invite(str);
    }
}
