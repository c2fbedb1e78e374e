/*
 * Dismisses one alert button from the chooser's alert panel, repaints and refreshes the count;
 * unlike the listener that also calls removeAlert, it leaves the stored alert untouched.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class ZoneChooser$13 implements ActionListener {

		private final ZoneChooser$AlertButton alertButton;

		private final ZoneChooser chooser;

		ZoneChooser$13(ZoneChooser chooser, ZoneChooser$AlertButton alertButton) {
			this.chooser = chooser;
			this.alertButton = alertButton;
		}

		public void actionPerformed(ActionEvent e) {
			this.chooser.alertPanel.remove(this.alertButton);
			this.chooser.alertPanel.repaint();
			this.chooser.showAlertCount();
		}

	}
