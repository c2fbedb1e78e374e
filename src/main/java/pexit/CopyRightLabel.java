/*
 * A label showing the given text as a configurator component; it keeps the GroupManager, and its
 * changedValue and apply do nothing.
 */
package pexit;

import javax.swing.JLabel;

class CopyRightLabel extends JLabel implements ConfiguratorComponent {
    private final GroupManager manager;

    public CopyRightLabel(final GroupManager manager, final String label) {
        super(label);
        this.manager = manager;
    }

    public void changedValue(Object newValue) {
    }

    public void apply() {
    }
}
