/*
 * A Swing button labelled Create that opens the URL given at construction through Main.browse on
 * each mouse press; it keeps the GroupManager, but its changedValue and apply do nothing.
 */
package pexit;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

class NewAccountButton extends JButton implements ConfiguratorComponent {
    private final GroupManager manager;

    public NewAccountButton(final GroupManager manager, final String url) {
        super("Create");
        this.manager = manager;
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                Main.browse(url);
            }
        });
    }

    public void changedValue(Object newValue) {
    }

    public void apply() {
    }
}
