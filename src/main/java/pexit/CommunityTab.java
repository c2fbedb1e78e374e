/*
 * A tab that lists the peer records of table 2 in an EditPeer. Three combo boxes filter the list
 * by minimum trust, maximum trust and type. The CommunityTab$1 to $3 listeners push each combo
 * selection into the list and refresh the zone chooser. The actions array holds add, details, chat
 * and remove. peerList exists only after init, which newComponent runs on first use. add and
 * delete keep the list in step with record changes of type 2.
 */
package pexit;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This displays the peers of the community, filtered by trust and type.
 */
public class CommunityTab extends BaseTab implements Tabable, ActionListener {

	public static final String TITLE = "Community";

	/**
	 * Type filter for each entry of the type combo box.
	 */
	private static final int[] typeFilters = new int[] {

		1, 0, -1
	};

	/**
	 * The order matches the actions array, which reads names 0, 2 and 3 by index.
	 */
	private static final String[] actionNames = new String[] {

		"Add a Peer", "Properties", "Chat", "Remove"
	};

/**
 * actions[1] must stay the DetailsActionListener, because init casts it to that type.
 */
Action[] actions = new Action[] {

	new CommunityTab$4(this, actionNames[0], null, 32, false, -1),
	new DetailsActionListener(this),
	new CommunityTab$5(this, actionNames[2], null, 32, false, -1),
	new CommunityTab$6(this, actionNames[3], null, 32, true, -1),
};

EditPeer peerList;

JComboBox minTrustCombo;

JComboBox maxTrustCombo;

JComboBox typeCombo;

	public CommunityTab() {

		super(5, new JPanel(), null, null);
	}

	/**
	 * Returns this tab itself and runs init only on the first call.
	 */
	public Component newComponent(int tab, GridBagLayout gbl, ActionListener xl) {

		CommunityTab component = this;

		if (! component.inited) component.init(tab, gbl, xl);

		component.setVisible(true);

		return component;
	}

	protected void init(int tab, GridBagLayout gbl, ActionListener xl) {

		this.tab = tab;
		inited = true;
		peerList = new EditPeer();
		top.setOpaque(false);

		GridBagConstraints gc = new GridBagConstraints();
		gc.weightx = gc.weighty = 1;
		gc.fill = GridBagConstraints.BOTH;
		gc.gridwidth = GridBagConstraints.RELATIVE;
		gc.insets = new Insets(0, 8, 0, 8);

		top.add(new JLabel("Show Members that are at least:"));

		// Both trust combos list the values of the "Status" field, so a combo's index is used
		// directly as the trust filter byte.
		minTrustCombo = new JComboBox(Main.db.getField("Status", DB.tableZones[2]).values);
		top.add(minTrustCombo);

		top.add(new JLabel(" and at most:"));

		maxTrustCombo = new JComboBox(Main.db.getField("Status", DB.tableZones[2]).values);
		maxTrustCombo.setSelectedIndex(7);
		top.add(maxTrustCombo);
		top.add(new JLabel(" and type:"));

		typeCombo = new JComboBox(new String[] { "Chat", "Search", "All" });
		top.add(typeCombo);

		peerList.setEditable(true);
		peerList.setTableNo(2);

		// The listeners are attached before setSelectedIndex(1), so that call fires
		// CommunityTab$1. The maximum combo was set to 7 before its listener existed, so that
		// earlier call fired nothing.
		minTrustCombo.addItemListener(new CommunityTab$1(this));

		maxTrustCombo.addItemListener(new CommunityTab$2(this));

		typeCombo.addItemListener(new CommunityTab$3(this));

		minTrustCombo.setSelectedIndex(1);

		peerList.setMinTrustFilter((byte) 1);

		peerList.setMaxTrustFilter((byte) 7);

		// Type filter 1 matches typeCombo's default index 0, which typeFilters maps to 1.
		peerList.setTypeFilter(1);

		((DetailsActionListener) actions[1]).setTab(this);
		Main.painter.init(TITLE, this, top, peerList, null);
	}

	/**
	 * Called when an entry of any of the filters is selected.
	 */
	private void refreshChildren() {

		// The chooser may be absent, in which case nothing is refreshed. Children are keyed under
		// "/Community".
		final ZoneChooser zc = Main.ui.getZoneChooser();

		if (zc != null) zc.refreshChildren("/" + TITLE, peerList.getRecords());
	}

	/**
	 * Only type 2 is handled. A record needs a user at index 3 or an alias at index 4. The alias
	 * is used for the lookup only when the user is null.
	 */
	public boolean add(int type, Object[] rec, Object[] zo) {

		if (type == 2) {

			int row = -1;
			String user = (String) rec[3];
			String alias = (String) rec[4];
			if (user == null && alias == null) return false;

			// Locking peerList makes the row lookup and the write one step for any other code that
			// also locks the list.
			synchronized (peerList) {

				row = peerList.getPeerNo(DB.getFlag(rec, 14), user, user == null ? alias : null);

				peerList.setRecord(row, rec);

				return true;
			}

		} else

			return false;
	}

	/**
	 * Finds the row the same way add does. It returns false when the record lacks both names or
	 * when no row is found.
	 */
	public boolean delete(int type, Object[] rec) {

		if (type == 2) {

			int row = -1;
			String user = (String) rec[3];
			String alias = (String) rec[4];
			if (user == null && alias == null) return false;

			synchronized (peerList) {

				row = peerList.getPeerNo(DB.getFlag(rec, 14), user, user == null ? alias : null);

				if (row >= 0) {
					
					peerList.deleteRow(row, false, true);
					return true;
				}
				
			}

		}

		return false;
	}

	public Action[] getActions() { return actions; }

	public void setFont(Font value) {
		
		if (peerList != null) peerList.setFont(value);
		
		super.setFont(value);
		
	}

	/**
	 * The first call loads table 2's zone record and its layout widths from index 10. Later calls
	 * only refresh. The status line then shows the count, for example "12 records".
	 */
	public void refresh() {

		if (peerList.isInited()) {

			peerList.refresh(false);

		} else {
			
			Object[] zone = Main.db.getZone(DB.tableZones[2]);

			peerList.setZone(zone);
			peerList.setWidths(((Layout) zone[10]).widths);
			peerList.newWidths();

		}

		Main.status(4, peerList.getRows() + " records");

	}

	public String getZoneName() {

		return DB.tableZones[2];
	}

	public EditList getEditList() {

		return peerList;
	}

	public void popup(Component owner, int x, int y, Action[] actions) {

		if (Main.ui.isParent(owner, peerList)) Main.ui.popup(owner, x, y, actions);
	}

	public Component getComponent() { return this; }

	public int getTableNo() { return 2; }

	/**
	 * The table listener is removed while the zone changes. Edits and column widths are saved
	 * against the old zone's layout before the new zone is set. Only then is the listener added
	 * back.
	 */
	public void setZone(Object[] zo) {

		Main.ui.removeTableListener(2, null, this);

		if (peerList.isInited()) {

			peerList.saveEdits();

			Layout layout = peerList.getZoneLayout();

			if (layout != null) Main.ui.saveWidths(peerList, layout);
		}

		peerList.setZone(zo);
		peerList.setWidths(((Layout) zo[10]).widths);
		Main.ui.addTableListener(2, null, this);
	}

	public void setRecord(Object[] record) {}

	public void close() {

		peerList.saveEdits();
		super.close();

	}

	/**
	 * Every pair of records counts as a match.
	 */
	public boolean match(Object[] a, Object[] b) { return true; }

	public String getName() { return TITLE; }

	/**
	 * Return name of tab
	 */
	public String getTitle() { return TITLE; }

	/**
	 * Static entry points that let the listener classes reach private members.
	 */
	static void refreshChildrenOf(CommunityTab tab) {

		tab.refreshChildren();
	}

	static int[] getTypeFilters() {

		return typeFilters;
	}
}
