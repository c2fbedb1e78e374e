package pexit.pex;

import pexit.DB;
import pexit.DefaultCopier;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.Util;

class Peer$Downloader extends DefaultCopier {
	boolean notifyServer;
	int tableNo;
	private final Peer this$0;
	public Peer$Downloader(Peer this$0, Object[] peer, Object[] record, boolean notifyServer, int tableNo) {
		super(0, DefaultProtocol.toLocal((String)record[8], DefaultProtocol.getTrust(peer), DB.getFlag(peer, 14)), null, 0, 0,
			Util.longValue(record[9]), record, null, null, 0);
		this.this$0 = this$0;
		this.notifyServer = notifyServer;
		this.tableNo = tableNo;
	}
	public void copyEnd(boolean cancelled) {
		super.copyEnd(cancelled);
		if(cancelled) return;
		if(notifyServer) {
			String local = super.getFile();
			// A path under Main.home is reported relative to it, for example home "/h" and
			// "/h/a/b" gives "/a/b".
			if(local.indexOf(Main.home) >= 0) local = local.substring(Main.home.length());
			String payload = "!D\t" + local + "\nOK";
			this$0.sendServer(new AnyOut(new Header((byte)53, payload.length()), payload), false);
		}
		// A negative tableNo means no table upgrade follows the download.
		if(tableNo < 0) return;
		Main.db.deleteRecord(1, rec);
		Main.db.setTableVersion(tableNo, Util.intValue(rec[1]));
		Main.db.upgrade(tableNo);
	}
}
