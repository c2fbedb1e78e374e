/*
 * Deletes one alert: calls removeAlert with the button's tooltip text and peer, takes the button
 * off the alert panel, repaints the panel and refreshes the shown count.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class ZoneChooser$12 implements ActionListener {

		private final ZoneChooser$AlertButton alertButton;

		private final ZoneChooser chooser;

		ZoneChooser$12(ZoneChooser chooser, ZoneChooser$AlertButton alertButton) {
			this.chooser = chooser;
			this.alertButton = alertButton;
		}

		public void actionPerformed(ActionEvent e) {
			ZoneChooser.removeAlert(this.chooser, this.alertButton.getToolTipText(), this.alertButton.peer);
			this.chooser.alertPanel.remove(this.alertButton);
			// Without this repaint, the removed button may stay drawn on the panel.
			this.chooser.alertPanel.repaint();
			this.chooser.showAlertCount();
		}

	}
