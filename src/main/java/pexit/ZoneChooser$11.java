/*
 * Mouse listener that opens the alert popup for one alert button, but only for presses whose
 * modifiers include the third mouse button mask.
 */
package pexit;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

	class ZoneChooser$11 extends MouseAdapter {

		private final ZoneChooser.AlertButton button;

		ZoneChooser$11(ZoneChooser.AlertButton button) {
			this.button = button;
		}

		public void mousePressed(MouseEvent e) {
			if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
				ZoneChooser.showAlertPopup(ZoneChooser.AlertButton.getChooser(this.button), this.button, e);
			}
		}

	}
