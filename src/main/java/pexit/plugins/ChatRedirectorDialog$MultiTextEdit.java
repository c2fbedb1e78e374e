/*
 * Value-cell editor for the actions table that switches between its text editor and a picker
 * button to suit the row's action. When editing moves to a new row, changingOwner reads that row's
 * column 0: move, forward and CC show the button, reply shows the enabled text editor, and any
 * other action clears and disables it. Pressing the button opens a zone chooser or a peer search,
 * and picked writes the result into the cell.
 */
package pexit.plugins;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;

import pexit.DefaultDB;
import pexit.EditCell;
import pexit.Main;
import pexit.SearchResultsTab;
import pexit.ShowBox;
import pexit.TextEdit;
import pexit.Util;
import pexit.ZoneChooser;

class ChatRedirectorDialog$MultiTextEdit extends TextEdit implements
ActionListener {
	private final ChatRedirectorDialog owner;

	public ChatRedirectorDialog$MultiTextEdit(ChatRedirectorDialog owner, ShowBox owner1, int col, int row, int width,
		int height, EditCell onEdit)
	{
	    super(owner1, col, row, width, height, onEdit);
	    this.owner = owner;
	    button = new ChatRedirectorDialog$TButton(owner);
	    addStuff(button);
	    button.addActionListener(this);
	}

	public void actionPerformed(ActionEvent event) {
	    Vector<Object[]> results;
	    // db is the table this editor serves, here the actions list, and its column 0 action index
	    // decides which chooser opens.
	    switch(Util.intValue(((ChatRedirectorDialog$ActionsList)db).getValue(row, 0))) {
		case ChatRedirectorOperation.MOVE :
		    String zone = ZoneChooser.choose(event.getSource(),
			    "/Chat/Chatrooms");
		    if(zone != null)
			picked(zone);
		    break;

		case ChatRedirectorOperation.FORWARD :
		case ChatRedirectorOperation.CC :
		    results = SearchResultsTab.search(Main.db.getZone(
			    "/~/Peer"), "Find and Select a Peer",
			false);
		    // An empty search leaves the cell as it was.
		    if(results.size() == 0)
			break;
		    picked(DefaultDB.toUser(results.elementAt(0)));
		    break;
	    }
	}

	/** A value picked with the button is the user's edit: the cell takes it as if typed. */
	private void picked(String value) {
	    setText(value);
	    changed = true;
	    ((ChatRedirectorDialog$ActionsList)db).setValue(row, col, value);
	}

	protected void changingOwner(EditCell oldOwner, EditCell newOwner) {
	    if(newOwner == null)
		return;
	    // Staying within the same row keeps whichever editor is already shown.
	    if(oldOwner != null && oldOwner.getRow() == newOwner.getRow())
		return;

	    switch(Util.intValue(((ChatRedirectorDialog$ActionsList)db).getValue(newOwner.getRow(), 0))) {
		case ChatRedirectorOperation.MOVE :
		    swapEditor(true);
		    break;

		case ChatRedirectorOperation.FORWARD :
		case ChatRedirectorOperation.CC :
		    swapEditor(true);
		    break;

		case ChatRedirectorOperation.REPLY :
		    swapEditor(false);
		    my.setEnabled(true);
		    break;

		default :
		    swapEditor(false);
		    setText("");
		    my.setEnabled(false);
	    }
	}

	protected void setChoiceNow(boolean now) {
	    swapEditor(false);
	    super.setChoiceNow(now);
	}

	ChatRedirectorDialog$TButton button;

	private void swapEditor(boolean onButton) {
	    // Returns when the shown editor already matches, so the button is never saved over the
	    // stashed text editor.
	    if(onButton == my instanceof JButton)
		return;

	    if(onButton) {
		// Choice mode is turned off before the text editor is stashed and the button takes its
		// place.
		super.setChoiceNow(false);
		savedEditor = my;
		my = button;
	    } else
		my = savedEditor;
	}

	JComponent savedEditor;
    }
