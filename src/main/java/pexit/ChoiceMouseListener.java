/*
 * Handles mouse events on a cell's combo box. A press focuses the cell and sets choicePressed. A
 * release not preceded by such a press switches a combined text and choice cell back to text mode
 * and records whether its text changed.
 */
package pexit;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;

  class ChoiceMouseListener extends MouseAdapter {
		private final TextEditBase base;

		ChoiceMouseListener(TextEditBase base) {
			this.base = base;
		}

		@Override
		public void mouseClicked(MouseEvent arg0) {
		}
		@Override
		public void mouseExited(MouseEvent arg0) {
			base.mouseGone = true;
		}
		@Override
		public void mouseEntered(MouseEvent arg0) {
      base.mouseGone = false;
		}
		@Override
		public void mousePressed(MouseEvent ev) {
			if(base.db instanceof MultiList)
    		((MultiList)base.db).listClicked(base.col);

    	if (base.owner != null && base.owner.isVisible()) {
    		base.gainedFocus(ev);
    	}
      base.notIdle();
      // The next mouseReleased only clears this flag and skips the switch back to text mode.
      base.choicePressed = true;
		}
		@Override
    public void mouseReleased(MouseEvent ev) {
			if(!base.choicePressed) {
				if(TextEditBase.getCurrent() != base)
					return;
				if(!base.isBoth())
					return;
				// This must run before the cast below. In combined mode it swaps the text field
				// into base.my and the combo into base.other.
				base.setChoiceNow(false);
				String text = ((CleanText)base.my).getCleanText();
				if(base.old == null ? (text != null && text.length() != 0) : 
					(!text.equals(base.old.toString())))
					base.changed = true;
      	// The add-item entry is at index 1 when blankable, because fillChoices adds the blank
      	// entry first. The changed flags are saved so that clearing the text leaves them as they
      	// were.
      	if(base.addable && ((JComboBox)base.other).getSelectedIndex() == (base.blankable ? 1 : 0)) { // keep what they typed if selected add
      		boolean _changed = base.changed;
      		boolean _changedEver = base.changedEver;
      		base.setText("");
      		base.changed = _changed;
      		base.changedEver = _changedEver;
      	}
			} else
				base.choicePressed = false;
    }
  }
