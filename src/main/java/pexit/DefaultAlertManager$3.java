/*
 * On a mouse press, plays the sound named in the alert configuration's sound field through its
 * manager. A blank field plays nothing.
 */
package pexit;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DefaultAlertManager$3 extends MouseAdapter {
	
	private final DefaultAlertManager$AlertConf conf;
	DefaultAlertManager$3(DefaultAlertManager$AlertConf conf) {
		this.conf=conf;
	}
	
	public void mousePressed(MouseEvent e) {
	    String s = conf.getSoundField().getText().trim();
	    if (s.length()==0) return;
	    conf.getManager().beep(s);
	}
}
