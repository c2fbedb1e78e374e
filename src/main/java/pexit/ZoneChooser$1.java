/*
 * Hides the given dialog whenever its action fires; the dialog is only made invisible here, not
 * disposed.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

	class ZoneChooser$1 implements ActionListener {

		private final JDialog dialog;

		ZoneChooser$1(JDialog dialog) {
			this.dialog = dialog;
		}

		public void actionPerformed(ActionEvent e) {
			this.dialog.setVisible(false);
		}

	}
