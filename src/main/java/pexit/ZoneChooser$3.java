/*
 * Window-closing handler that clears every tree selection in the chooser and then hides the dialog
 * it was built with.
 */
package pexit;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

	class ZoneChooser$3 extends WindowAdapter {

		private final ZoneChooser chooser;

		private final JDialog dialog;

		ZoneChooser$3(ZoneChooser chooser, JDialog dialog) {
			this.chooser = chooser;
			this.dialog = dialog;
		}

		public void windowClosing(WindowEvent e) {
			this.chooser.tree.clearSelection();
			this.dialog.setVisible(false);
		}

	}
