package pexit.pex;

import java.io.InputStream;
import java.io.OutputStream;

import pexit.ConstructableLayout;
import pexit.Layout;

 // Allows the resulting Layout to be registered.
class Peer$LayoutCopy extends ObjectCopy {
	private final Peer this$0;
	public Peer$LayoutCopy(Peer this$0, int user_mode, String user, String file, int direction, long start, long end,
		Object[] peer, InputStream in, OutputStream out, int size, Object[] record, int layoutLevel, boolean unused)
	{
		// The trailing flag is not used.
		super(user_mode, user, file, direction, start, end, peer, in, out, size, record, layoutLevel);
		this.this$0 = this$0;
	}
	public void copyEnd(boolean cancelled) {
		super.copyEnd(cancelled);
		// A constructable layout is first turned into a Layout and written back into the record.
		if(target[10] instanceof ConstructableLayout) {
			target[10] = ((ConstructableLayout)target[10]).toLayout();
		}
		if(target[10] instanceof Layout) {
			Main.db.tryAddLayout((Layout)target[10]);
		}
	}
}
