package pexit;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * This is a set of defaults for a Tabable. All logic in this class is specific to supporting the call-thru nature of
 *  the Tabable interface rather than some functionality that might be expected by the containing parent.
 * @see Tabable
 */
public class BaseTab extends BorderPanel implements Tabable {
    protected int tab = -1;

    protected int tbl = 1;

    protected String zone; // zone name

    protected boolean minimal; // minimal look?

    protected boolean inited; // whether init() has been called

    protected int lastActive = -1;

    public BaseTab () {
        super (0, 38);
    }

    public BaseTab (final int tab, final JPanel e, final JPanel n, final JPanel c) {
        super (e, n, c);
        this.tab = tab;
    }

    /**
     * Returns the component to show in a tab. If this instance is already
     * active, a new instance of the same class is created instead; the
     * component is initialised if needed and made visible.
     * @param tabNo The tab number.
     * @param layout The layout to use for the new Component.
     * @param comp Listens for ActionEvent's from this Component.
     * @return <i>this</i> or a new instance.
     */
    public Component newComponent (final int tabNo, final GridBagLayout layout, final ActionListener comp) {
        BaseTab cmp = this;

        if (Main.ui.isActive (this)) {
            try {
                // A second active copy needs a public no-argument constructor; if it can't be
                // made, this instance is reused.
                cmp = (BaseTab)getClass ().newInstance ();
            } catch (Exception e) {
                // keep using this instance
            }
        }

        // init runs only once per instance, since inited is set by init.
        if (!cmp.inited) {
            cmp.init (tabNo, layout, comp);
        }
        cmp.setVisible (true);
        return cmp;
    }

    /**
     * Initialize this instance.
     */
    protected void init (final int tabNo, final GridBagLayout layout, final ActionListener comp) {
        tab = tabNo;
        inited = true;
    }

    /**
     * Returns the actions of this Tabable; none by default.
     * @see Actionable
     */
    public Action[] getActions () {
        return null;
    }

    public void setRecord (final Object rec[]) {
    }

    /**
     * Does the record belong to this Tabable's zone?
     */
    public boolean match (final Object[] rec, final Object[] xrec) {
        if (rec != null && zone != null) {
            // Index 3 of a record is its zone name; a null rec or zone never matches.
            return zone.equals (rec[3]);
        }
        return false;
    }

    /**
     * Set the font's for the table.
     */
    public void setFont (final Font font) {
    }

    /**
     * Refresh the data in the tables and let it show.
     */
    public void refresh () {
    }

    /**
     * Gets the zone name.
     */
    public String getZoneName () {
        return zone;
    }

    public EditList getEditList () {
        return null;
    }

    /**
     * Show the popup menu at the given location in the orientation from given component.
     */
    public void popup (final Component comp, final int x, final int y, final Action[] actions) {
        Main.ui.popup (comp, x, y, actions);
    }

    // Implementation methods ----------------------------------------------------------------------

    /**
     * Dispatches table events to add() and delete().
     */
    public void actionPerformed (final ActionEvent evt) {
        final TableEvent e = (TableEvent)evt;
        switch (e.getID ()) {
            // The event IDs are 1 for add, 2 for delete and 3 for update. An update is a delete
            // followed by an add, in that order.
            case 1:
                add (e.tbl, e.rec, e.xrec);
            break;
            case 2:
                delete (e.tbl, e.rec);
            break;
            case 3:
                delete (e.tbl, e.rec);
                add (e.tbl, e.rec, e.xrec);
            break;
        }
    }

    public boolean add (final int tbl, final Object rec[], final Object xrec[]) {
        return false;
    }

    public boolean delete (final int tbl, final Object rec[]) {
        return false;
    }

    /**
     * Get this component as a Component.
     * @return The Component version of this.
     */
    public Component getComponent () {
        return this;
    }

    public int getTableNo () {
        return 1;
    }

    /**
     * This method is called when the Tabable is assigned to a Zone.
     */
    public void setZone (final Object f[]) {
        // f[3] must be a String zone name.
        zone = (String)f[3];
        activateZone (f);
    }

    public void activateZone (final Object[] f) {
        Main.db.activateZone (f, null, 3);
    }

    /**
     * This method is called when the Tabable is assigned to a Tab.
     */
    public void setTabNo (final int tabNo) {
        tab = tabNo;
    }

    public int getTabNo () {
        return tab;
    }

    /**
     * Gets the name of this Tabable; null by default.
     */
    public String getName () {
        return null;
    }

    /**
     * Gets the tab title display for this Tabable: the zone name followed by
     * <i> - Library</i>.
     */
    public String getTitle () {
        // Gives "null - Library" when no zone is set.
        return zone + " - Library";
    }

    /**
     * Sets the last active value.
     */
    public void setLastActive (final int lastActive) {
        this.lastActive = lastActive;
    }

    /**
     * Gets the last active value.
     */
    public int getLastActive () {
        return lastActive;
    }

    /**
     * Sets the minimal look.
     * @param minimal True if this is a minimal tab.
     */
    public void setMinimal (final boolean minimal) {
        this.minimal = minimal;
    }

    public boolean getMinimal () {
        return minimal;
    }

    /**
     * Is okay to close? Always true by default.
     */
    public boolean okClose () {
        return true;
    }

    /**
     * Override this to do clean-up operations when the Tabable is closed.
     */
    public void close () {
    }

    public void setDefaultFocus () {
    }

    public void reactivated () {
    }

    // Implementation methods ----------------------------------------------------------------------

    /**
     * The selection count is taken from the EditList; if it is null then 0 is returned.
     * @return 0 or the number of items selected.
     */
    public int getSelectionCount () {
        final EditList el = getEditList ();
        return el == null ? 0 : el.getSelectionCount ();
    }

    /**
     * Returns the bit of this Tabable's tab number.
     * @return 1 shifted left by the tab number.
     */
    public int getSelectionTabTypes () {
        // For a tab of 3 this gives 8. The default tab of -1 gives 1 << 31, which is negative,
        // because Java uses only the low five bits of the shift count.
        return 1 << tab;
    }

    public void updateComponentTreeUI () {
    }
}
