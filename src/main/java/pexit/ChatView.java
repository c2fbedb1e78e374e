package pexit;

import java.awt.Component;
import java.util.Vector;

/**
 * The interface implemented by ChatPanel and by the views that plugins
 * add to a ChatViewer.
 */

public interface ChatView {

	/**
	 * The component shown for this view inside a ChatViewer; it is added, hidden, resized and
	 * shown by the viewer.
	 */
	public Component getComponent();

	/**
	 * Append a new message.
	 */
	public void gotMessage(String text, Vector modList, int quoteStartChar);

	/**
	 * Get the row number of the key being shown.
	 */
	public int getCurrentRow();

	/**
	 * Set currently selected row.
	 */
	public void setCurrentRow(int row);

	/**
	 * Returns how many things are selected.
	 */
	public int getSelectionCount();

	/**
	 * Get the data record at the given row.
	 */
	public Object[] getRecord(int n);

	/**
	 * Get the row of given record.
	 */
	public int getRowNumber(Object[] record);

	/**
	 * Get the name of the person who wrote the record shown if there
	 * was one.
	 */
	public String getAuthorName(int row);

	public boolean isArchiving();

	public void setContentType(String type);

	/**
	 * Returns the record next to the given row, above it when goUp is true.
	 */
	public Object[] getAdjacentRecord(int row, boolean goUp);
}
