/*
 * On a mouse press, opens a file chooser in the media folder under Main.home, filtered to common
 * sound file extensions. It writes the chosen file's absolute path into the alert configuration's
 * sound field.
 */
package pexit;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JFileChooser;

class DefaultAlertManager$4 extends MouseAdapter {
	private final DefaultAlertManager$AlertConf conf;
	
	DefaultAlertManager$4(DefaultAlertManager$AlertConf conf) {
		this.conf=conf;
	}
	public void mousePressed(MouseEvent e) {
	    JFileChooser fc =
	      new JFileChooser(Main.home+File.separator+"media");

	    XFileFilter ff=new XFileFilter();

	    ff.addExtension("wav");
	    ff.addExtension("au");
	    ff.addExtension("aif");
	    ff.addExtension("aiff");
	    ff.addExtension("rmf");
	    ff.addExtension("aifc");
	    ff.addExtension("mid");
	    ff.addExtension("snd");
	    ff.setDescription("Sound Files");

	    fc.setFileFilter(ff);
	    // Cancelling the chooser leaves the sound field unchanged.
	    if (fc.showOpenDialog(conf)!=JFileChooser.
	        APPROVE_OPTION) return;
	    conf.getSoundField().setText(fc.getSelectedFile().getAbsolutePath());
	}
}
