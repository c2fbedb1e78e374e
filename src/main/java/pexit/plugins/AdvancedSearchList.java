package pexit.plugins;

import pexit.EditList;
import pexit.FormatterTime;

class AdvancedSearchList extends EditList
{
	private final ChatArchiveList.UpdateDialog dialog;

	AdvancedSearchList(ChatArchiveList.UpdateDialog dialog)
	{
		this.dialog = dialog;
	}

	/**
	 * Runs after super.setColumns, then replaces the editors and formatters for the two date
	 * columns.
	 */
	public void setColumns(int num)
	{
		super.setColumns(num);
		// the start and end date columns get a date picker
		for (int x = 3; x <= 4; x++)
		{
			te[x] = dialog.new DateTextEdit(this, 0, x, 10, 1, null);
			columns[x].formatter = new FormatterTime(x, "date,MMM d, yyyy");
		}
	}
}
