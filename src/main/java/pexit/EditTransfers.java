/*
 * Lists transfers from the table zone at index 4 with sorting off, protocol choices taken from the
 * layout's field 8 and column 8 hidden; removing a row also hides its copier.
 */
package pexit;

public class EditTransfers extends EditList {

	public EditTransfers() {
		super();
		setZone(Main.db.getZone(DB.tableZones[4]));
		setAllowSorting(false);
		//set protocol choices
		Field protoField = ((Layout) Main.db.getZone(DB.tableZones[2])[10]).values[8];
		if (protoField != null && protoField.values != null)
			setChoice(7, protoField.values);
		setVisible(8, false);
		newWidths();
	}
	
	/**
	 * Yields 0 for the transfers tab's download list, else 1.
	 */
	public int getDirection() { return //Direction
		(((TransfersTab) Main.ui.getTab(7)).downloadList.equals(this)) ?
				0 : 1;
	}
	
	public void removeRow(int row) {
		super.removeRow(row);
		DefaultProtocol.hideCopier(getDirection(), row);
	}
}
