/*
 * Wraps an array of Transferable entries as one clipboard payload, offered in a flavor built from
 * this class plus the plain-text and string flavors. Each constructor call rebuilds the shared
 * static flavor and writes it into slot 0 of the shared flavor array, so the class's own flavor
 * can only be matched once an instance exists. Text flavors return toString() rather than the
 * entries.
 */
package pexit.board;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class TransferableArray implements Transferable
{
  public static DataFlavor thisFlavor;
  // Built when the class loads, so the first entry is still null at that time.
  protected static DataFlavor[] supportedFlavors = new DataFlavor[] {
      thisFlavor,
      DataFlavor.plainTextFlavor,
      DataFlavor.stringFlavor
    };
  
  public Transferable[] contents;
  
  public TransferableArray(int len)
  {
    // Static, so each new instance replaces the flavor seen by all instances.
    thisFlavor = new DataFlavor(getClass(), getClass().getName());
    supportedFlavors[0] = thisFlavor;
    contents = new Transferable[len];
  }
  
	public synchronized DataFlavor[] getTransferDataFlavors()
	{
		return supportedFlavors;
	}
	
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		for (int i = 0; i < supportedFlavors.length; ++i)
		{
			if (flavor.equals(supportedFlavors[i]))
				return true;
		}
		return false;
	}
	
	public synchronized Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException
	{
		
		// A request for the class flavor hands back the whole wrapper, contents included.
		if (flavor.equals(thisFlavor))
		{
			return this;
		}
		else if (	flavor.equals(DataFlavor.plainTextFlavor) ||
							flavor.equals(DataFlavor.stringFlavor))
		{
			return toString();
		}
		else
		{
			// Any flavor outside the three supported ones fails here.
			throw new UnsupportedFlavorException(thisFlavor);
		}
	}
}
