/*
 * Scroll pane whose vertical alignment is always 0, so box layouts line up its top edge with
 * neighbouring components.
 */
package pexit;

import java.awt.Component;

import javax.swing.JScrollPane;

	class ZoneChooser$4 extends JScrollPane {

		private final ZoneChooser chooser;

		ZoneChooser$4(ZoneChooser chooser, Component component) {
			super(component);
			this.chooser = chooser;
		}

		public float getAlignmentY() {
			return 0;
		}

	}
