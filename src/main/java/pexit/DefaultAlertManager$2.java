/*
 * Keeps an alert configuration's enabled flag in step with its checkbox, copying the selection on
 * every state change.
 */
package pexit;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class DefaultAlertManager$2 implements ChangeListener {
	private final DefaultAlertManager$AlertConf conf;

	DefaultAlertManager$2(DefaultAlertManager$AlertConf conf) {
		this.conf = conf;
	}

	public void stateChanged(ChangeEvent e) {
		conf.setEnabled(conf.getCheckBox().isSelected());
	}
	
}
