/*
 * Modal dialog for editing one chat redirector rule as two lists of ChatRedirectorOperation:
 * conditions, held in the selection list beside its And/Or list, and actions. The constructor
 * places components at fixed bounds, wires the Add, Delete, OK and Cancel buttons, then loads the
 * given operations through init. OK and Cancel both just hide the dialog. Callers then check
 * isCancelled and read getSelections and getActions, which rebuild operations from the table
 * cells.
 */
package pexit.plugins;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import pexit.Main;
import pexit.Util;

public class ChatRedirectorDialog extends JDialog
{
    /**
     * Set by the first addNotify so that the frame insets are added to the size only once.
     */
    boolean sized = false;

    /**
     * Each list keeps this dialog so that it can reach the other list when it adds or deletes
     * rows.
     */
    ChatRedirectorDialog$AndOrList andOrList = new ChatRedirectorDialog$AndOrList(this);
    ChatRedirectorDialog$SelectionList selectionList = new ChatRedirectorDialog$SelectionList(this);
    ChatRedirectorDialog$ActionsList actionsList = new ChatRedirectorDialog$ActionsList(this);

    public void init(ChatRedirectorOperation[] sels,
	    ChatRedirectorOperation[] actions) {
	if(sels != null)
	    for(int i = 0; i < sels.length; i++) {
		addSelection(sels[i]);
	    }
	if(actions != null)
	    for(int i = 0; i < actions.length; i++) {
		addAction(actions[i]);
	    }
	// Rows are appended to any already present, and the cancelled flag is reset.
	cancelled = false;
    }

    private void addSelection(ChatRedirectorOperation op) {
	selectionList.addRow();
	int i = selectionList.getRows() - 1;
	// Only rows after the first take a joiner from op, because the first has nothing before it to
	// join.
	if(i > 0)
	    andOrList.setValue(i, 0, op.isAnd() ? "And" : "Or");
	selectionList.setValue(i, 0, new Byte((byte)op.fno));
	selectionList.setValue(i, 1,
		new Byte(op.isNot() ? (byte)1 : (byte)0));
	// The comparison sits in flags bits 3 and 4 (STARTSWITH 8, ENDSWITH 16, EQ 24), so shifting
	// right by 3 gives the selectionOps index; for example, 16 >> 3 = 2, ends with.
	selectionList.setValue(i, 2, new Byte((byte)(op.getOp() >> 3)));
	selectionList.setValue(i, 3, op.value);
    }

    private void addAction(ChatRedirectorOperation op) {
	actionsList.addRow();
	int i = actionsList.getRows() - 1;
	// getActionOp keeps the low three bits of flags, which is the index into actionOps.
	actionsList.setValue(i, 0, new Byte((byte)op.getActionOp()));
	actionsList.setValue(i, 1, op.value);
    }

    private boolean cancelled;

    public boolean isCancelled() {
	return cancelled;
    }

    public ChatRedirectorOperation[] getSelections() {
	int n = selectionList.getRows();
	ChatRedirectorOperation[] ops = new ChatRedirectorOperation[n];
	for(int i = 0; i < n; i++)
	    ops[i] = getSelection(i);
	return ops;
    }

    /**
     * Rebuilds the flags byte as OR (64) unless the joiner reads And, plus NOT (32) when column 1
     * is 1, plus the comparison index shifted left by 3. Example: an Or, not, begins-with row
     * gives 64 | 32 | 8 = 104.
     */
    private ChatRedirectorOperation getSelection(int i) {
	return new ChatRedirectorOperation(Util
		.intValue(selectionList.getValue(i, 0)), (andOrList
		    .getValue(i, 0) == "And" ? 0 : ChatRedirectorOperation.OR) | (Util
			.intValue(selectionList.getValue(i, 1)) == 1 ? ChatRedirectorOperation.NOT
			    : 0) | (Util.intValue(selectionList.getValue(i,
					2)) << 3), (String)selectionList.getValue(i,
					    3));
    }

    public ChatRedirectorOperation[] getActions() {
	int n = actionsList.getRows();
	ChatRedirectorOperation[] ops = new ChatRedirectorOperation[n];
	for(int i = 0; i < n; i++) {
	    ops[i] = getAction(i);
	}
	return ops;
    }

    /**
     * Actions use field number 0 and store the action index directly as the flags, which
     * getActionOp reads back.
     */
    private ChatRedirectorOperation getAction(int i) {
	return new ChatRedirectorOperation(0, Util.intValue(actionsList
		    .getValue(i, 0)), (String)actionsList.getValue(i, 1));
    }

    public ChatRedirectorDialog(Object owner,
	    ChatRedirectorOperation[] sels,
	    ChatRedirectorOperation[] actions)
    {
	// Modal, with its parent being the frame Main.ui picks for owner.
	super(Main.ui.getBestFrame(owner), true);
	// Absolute layout: every component gets explicit bounds within a 600 by 424 content area.
	getContentPane().setLayout(null);
	setSize(600,424);
	setVisible(false);
	getContentPane().add(andOrList);
	andOrList.setBounds(12,48,72,96);
	getContentPane().add(selectionList);
	selectionList.setBounds(84,48,504,96);
	selectionLabel.setText("Message Selection");
	getContentPane().add(selectionLabel);
	selectionLabel.setBounds(12,12,200,26);
	actionsLabel.setText("Actions To Perform");
	getContentPane().add(actionsLabel);
	actionsLabel.setBounds(12,192,200,26);
	getContentPane().add(actionsList);
	actionsList.setBounds(12,228,576,96);
	cancelButton.setText("Cancel");
	cancelButton.setActionCommand("Cancel");
	getContentPane().add(cancelButton);
	cancelButton.setBounds(504,384,80,26);
	okButton.setText("OK");
	okButton.setActionCommand("OK");
	getContentPane().add(okButton);
	okButton.setBounds(396,384,80,26);
	addActionButton.setText("Add");
	addActionButton.setActionCommand("OK");
	getContentPane().add(addActionButton);
	addActionButton.setBounds(396,336,80,26);
	deleteActionButton.setText("Delete");
	deleteActionButton.setActionCommand("OK");
	getContentPane().add(deleteActionButton);
	deleteActionButton.setBounds(504,336,80,26);
	addSelectionButton.setText("Add");
	addSelectionButton.setActionCommand("OK");
	getContentPane().add(addSelectionButton);
	addSelectionButton.setBounds(396,156,80,26);
	deleteSelectionButton.setText("Delete");
	deleteSelectionButton.setActionCommand("OK");
	getContentPane().add(deleteSelectionButton);
	deleteSelectionButton.setBounds(504,156,80,26);

	selectionList.setWidth(0, 10);
	selectionList.setWidth(1, 5);
	selectionList.setWidth(2, 10);
	selectionList.setWidth(3, 30);
	selectionList.newWidths();

	actionsList.setWidth(0, 10);
	actionsList.setWidth(1, 30);
	actionsList.newWidths();

	Main.ui.bestLocation(this, owner);

	addSelectionButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent event) {
		selectionList.addRow();
	    }
	});

	deleteSelectionButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent event) {
		selectionList.deleteSelected();
	    }
	});

	addActionButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent event) {
		actionsList.addRow();
	    }
	});

	deleteActionButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent event) {
		actionsList.deleteSelected();
	    }
	});

	okButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent event) {
		setVisible(false);
	    }
	});

	cancelButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent event) {
		cancelled = true;
		setVisible(false);
	    }
	});

	// Loading comes last, once the lists are placed and their column widths set.
	init(sels, actions);
    }

    public void addNotify() {
	// The size is read before the native peer exists, so it is the one set in the constructor; it
	// is treated as the content area and grown by the frame insets.
	final Dimension d = getSize();
	super.addNotify();

	if(sized)
	    return;
	sized = true;
	final Insets insets = getInsets();
	setSize(insets.left + insets.right + d.width,
		insets.top + insets.bottom + d.height);
    }

    JButton cancelButton = new JButton();
    JButton okButton = new JButton();
    JLabel selectionLabel = new JLabel();
    JLabel actionsLabel = new JLabel();
    JButton addActionButton = new JButton();
    JButton deleteActionButton = new JButton();
    JButton addSelectionButton = new JButton();
    JButton deleteSelectionButton = new JButton();
}
