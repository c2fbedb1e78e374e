/*
 * Editable two-column table of redirector actions: column 0 picks an entry of
 * ChatRedirectorOperation.actionOps by index, and column 1 holds that action's value, edited by a
 * MultiTextEdit.
 */
package pexit.plugins;

import pexit.EditList;

class ChatRedirectorDialog$ActionsList extends EditList {
	private final ChatRedirectorDialog owner;

	public ChatRedirectorDialog$ActionsList(ChatRedirectorDialog owner) {
	    this.owner = owner;
	    setColumns(2);
	    try {
		setHeadings(new String[]{"Action", "Value"});
	    } catch(Exception foo) {
					// ignored
	    }
	    setChoice(0, ChatRedirectorOperation.actionOps);
	    te[1] = new ChatRedirectorDialog$MultiTextEdit(owner, this, 0, 1, 10, 1, null);

	    inited = true;
	    setEditable(true);
	}

	public synchronized void addRow() {
	    super.addRow();
	    // New rows start at action index 0, the move-to-zone action.
	    setValue(getRows() - 1, 0, new Byte((byte)0));
	}
    }
