/*
 * A button that lets the user pick a status from a fixed list in a dialog and sends the chosen
 * index to the manager's sc as setStatus. status holds the preselected index, starting from the
 * constructor value, while currentStatus and index record the last pick. Picking the same status
 * again sends nothing.
 */
package pexit;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

import pexit.util.MessageBox;

class SetStatusButton extends JButton
    implements ConfiguratorComponent {

    private String currentStatus;
    private int index;
    private String title;
    private final GroupManager manager;
    private String[] statuses;
    private int status;

    public SetStatusButton(final GroupManager manager, String label,
	final String[] protocol, final String title, int od) {
	super(label);
	this.manager = manager;
	statuses = protocol;
	status = od;
	this.title = title;

        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                manager.showLogonError = true;
		// Before any pick, the current status shown comes from status, and a negative value is
		// shown as Unknown.
		String status1 = MessageBox.ask(Main.ui.getBestWindow(me.getSource()),
		    "Set " + title + " Status", "Choose the status from below\n"
			+ "Current status is "
			+ (currentStatus == null
			? (status < 0 ? "Unknown" : statuses[status])
			: statuses[getIndex()]),
			statuses,
		    status);
		if (status1 == null) {
		    return;
                }

		// The chosen text is mapped back to its index by a linear search over statuses.
		int i = 0;
		while (i < statuses.length
		    && !statuses[i].equals(status1))
		    ++i;
		if (currentStatus != null && currentStatus.equals(statuses[i])) {
		    return;
		}

		currentStatus = statuses[i];
		// status is updated too, so the next dialog preselects this choice.
		status = index = i;
		manager.sc.call("setStatus",
		    new Integer(getIndex()));
            }
        });
    }

    public int getIndex() {
        return index;
    }

    public void changedValue(Object newValue) {
    }

    public void apply() {
    }
}
