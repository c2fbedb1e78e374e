package pexit;

/**
 * Sortable allows an object to allow the Sorter to do in-place sorting.
 */
public interface Sortable {
    /**
     * Sort by the specified column.
     */
    public void sort(int col);
    /**
     * Get an Object representing a cell.
     */
    public Object getCell(int row, int col);
    /**
     * Get the {@link FormatInfo FormatInfo} for this column. Some Sortables use cell renderers and the 
     * Sorter has to be able to pass information to the cell renderer to get correct behavior.
     * @return should return null if you don't want any information passed to the cell renderer.
     */
    public FormatInfo getFormatInfo(int col);
    /**
     * Allows the Sorter to set the format info.
     */
    public void setFormatInfo(int col, FormatInfo i);
}
