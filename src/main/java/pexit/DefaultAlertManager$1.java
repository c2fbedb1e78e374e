/*
 * Change listener bound to one alert's configuration entry. Its stateChanged handler takes no
 * action.
 */
package pexit;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class DefaultAlertManager$1 implements ChangeListener {
	
	private final DefaultAlertManager$AlertConf conf;
	
	DefaultAlertManager$1(DefaultAlertManager$AlertConf conf) {
		this.conf = conf;
	}

	public void stateChanged(ChangeEvent e) {

	}
	
}
