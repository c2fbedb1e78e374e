/*
 * On action, clears every selection in the chooser's tree and then hides the dialog, so closing
 * leaves no selected rows behind.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

	class ZoneChooser$2 implements ActionListener {

		private final ZoneChooser chooser;

		private final JDialog dialog;

		ZoneChooser$2(ZoneChooser chooser, JDialog dialog) {
			this.chooser = chooser;
			this.dialog = dialog;
		}

		public void actionPerformed(ActionEvent e) {
			this.chooser.tree.clearSelection();
			this.dialog.setVisible(false);
		}

	}
