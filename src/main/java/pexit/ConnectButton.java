/*
 * A Swing button that toggles a connection for a GroupManager. Each mouse press flips its label
 * between Connect and Disconnect and sends the new state to the manager's sc as a setConnect call,
 * with 1 for connect and 0 for disconnect. The label is the only record of that state. Building
 * the button sets the manager's showLogonError flag.
 */
package pexit;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

class ConnectButton extends JButton implements ConfiguratorComponent {
    private final GroupManager manager;

    public ConnectButton(final GroupManager manager, final int state) {
	super(state == 1 ? "Connect" : "Disconnect");
	this.manager = manager;
        manager.showLogonError = true;
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                String name;
                boolean connect = false;
                name = getText();
                if (name.equals("Connect")) {
                    setText("Disconnect");
                    connect = true;
                } else {
                    setText("Connect");
                }
                manager.sc.call("setConnect", new Integer(connect ? 1 : 0));
            }
        });
    }

    public void changedValue(Object newValue) {
    }

    public void apply() {
    }
}
