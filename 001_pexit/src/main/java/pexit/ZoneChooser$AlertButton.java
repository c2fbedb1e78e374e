package pexit;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Icon button for one peer alert; its size follows the icon and falls back to 20x20 when the icon
 * reports no width.
 */
class ZoneChooser$AlertButton extends JButton {
    Object[] peer;
    private final ZoneChooser chooser;

    public ZoneChooser$AlertButton(ZoneChooser
            chooser, String name, Object[] peer) {
        super(ZoneChooser.loadIcon(chooser, name));
        this.chooser = chooser;
        this.peer = peer;
        addActionListener(new ZoneChooser$10(this, peer));
        addMouseListener(new ZoneChooser$11(this));
        setToolTipText(name);
    }

    public Dimension getPreferredSize() {
        Icon i = getIcon();
        Dimension dim = new Dimension(i.getIconWidth(), i.getIconHeight());
        if (dim.width <= 0) {
            dim.width = 20;
            dim.height = 20;
        }
        return dim;
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    static ZoneChooser getChooser(ZoneChooser$AlertButton button) {
        return button.chooser;
    }
}
