/*
 * Four-column table of message conditions (message part, negation, comparison, value) whose row
 * count is kept in step with the dialog's And/Or list. A joiner row is added or deleted there
 * whenever this list outgrows it or falls below it.
 */
package pexit.plugins;

import pexit.EditList;

class ChatRedirectorDialog$SelectionList extends EditList {
	private final ChatRedirectorDialog owner;

	public ChatRedirectorDialog$SelectionList(ChatRedirectorDialog owner) {
	    this.owner = owner;
	    setColumns(4);
	    try {
		setHeadings(new String[]{"Message Part", "Not?",
		    "Comparison", "Value"});
	    } catch(Exception foo) {
					// ignored
	    }
	    setChoice(0, ChatRedirectorOperation.selectionFields);
	    setChoice(1, new String[]{"", "not"});
	    setChoice(2, ChatRedirectorOperation.selectionOps);

	    inited = true;
	    setEditable(true);
	}

	public synchronized void addRow() {
	    super.addRow();
	    int n = getRows();

	    if(n > owner.andOrList.getRows())
		owner.andOrList.addRow();

	    int r = n - 1;
	    // The three choice columns start at index 0: Subject, no negation, contains.
	    setValue(r, 0, new Byte((byte)0));
	    setValue(r, 1, new Byte((byte)0));
	    setValue(r, 2, new Byte((byte)0));	    
	}

	public synchronized int deleteRow(int r) {
	    int y = super.deleteRow(r);
	    if(getRows() < owner.andOrList.getRows())
		owner.andOrList.deleteRow(r);
	    return y;
	}
    }
