/*
 * On action, shows an alert built from the captured button: the button's chooser, its tooltip text
 * as the alert text, and the stored options array.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class ZoneChooser$10 implements ActionListener {

		private final Object[] options;

		private final ZoneChooser.AlertButton button;

		ZoneChooser$10(ZoneChooser.AlertButton button, Object[] options) {
			this.button = button;
			this.options = options;
		}

		public void actionPerformed(ActionEvent e) {
			ZoneChooser.showAlert(ZoneChooser.AlertButton.getChooser(this.button), this.button.getToolTipText(), this.options);
		}

	}
