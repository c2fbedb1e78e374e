package pexit;

class ZoneChooser$PlaylistNode extends ZoneChooser$FileNode
{
	public ZoneChooser$PlaylistNode(ZoneChooser chooser, Object [] record)
	{
		super(chooser, record);
	}

	/**
	 * Adding to a playlist item adds a file to the parent node instead.
	 */
	void add(Object invoker)
	{
		recent();
		ZoneChooser$Node.addFile((ZoneChooser$Node)getParent(), invoker);
	}

	/**
	 * Kind 5 selects the file-adding path in add().
	 */
	int getKind()
	{
		return 5;
	}
}
