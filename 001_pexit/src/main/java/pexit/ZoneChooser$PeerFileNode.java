package pexit;

/**
**  A file shared by a peer, represented by a subclass of File Node
**  to support peer-only features.
**/
class ZoneChooser$PeerFileNode extends ZoneChooser$FileNode
{
	public ZoneChooser$PeerFileNode(ZoneChooser chooser, Object [] record)
	{
		super(chooser, record);
	}

	/**
	 * Kind 4 marks a peer-shared file.
	 */
	int getKind()
	{
		return 4;
	}
}
