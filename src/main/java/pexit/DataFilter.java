package pexit;

/**
 * Byte buffer-based data filter.
 */
public interface DataFilter extends CodingFilter {

  /**
   * Filter a set of data.
   * @param d byte buffer to filter
   * @param filterLength number of bytes to use for input filtering
   * @param outputOnly true for output filter, false for 2-way filters
   * @return filtered data
   */
  public byte[] filter(byte d[], int filterLength, boolean outputOnly);

}
