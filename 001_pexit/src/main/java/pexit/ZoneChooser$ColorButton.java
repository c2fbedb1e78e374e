package pexit;

import java.awt.Color;

import javax.swing.JButton;

/**
 * A button to change one of the tree text colors.
 */
class ZoneChooser$ColorButton extends JButton implements
        ConfiguratorComponent{
    int index;
    private final ZoneChooser chooser;

    public ZoneChooser$ColorButton(ZoneChooser
            chooser, Color initial, int index) {
        super("Change Color");
        this.chooser = chooser;
        this.index = index;
        setForeground(initial);
        setBackground(Color.white);
        addActionListener(new ZoneChooser$51(this));
    }

    /**
     * Saves the colour under the button index as a ZonesWindow parameter and updates the chooser's
     * palette slot.
     */
    public void apply() {
        Color c = getForeground();
        Main.db.setParameter("ZonesWindow", new Byte((byte)index),
                c);
        chooser.colors[index] = c;
    }

    public void changedValue(Object param){}
}
