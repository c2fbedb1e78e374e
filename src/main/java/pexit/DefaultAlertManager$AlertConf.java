package pexit;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The configuration row of one alert type: whether a text alert is shown, and the sound
 * played, which can be tried and browsed for.
 */
class DefaultAlertManager$AlertConf extends JPanel implements ConfiguratorComponent {
	private final DefaultAlertManager manager;
	private final int type;
	private final JCheckBox checkBox = new JCheckBox("Show");
	private final JTextField soundField = new JTextField(15);

	public DefaultAlertManager$AlertConf(DefaultAlertManager manager, int type) {
		super(new FlowLayout(FlowLayout.LEFT, 4, 0));
		this.manager = manager;
		this.type = type;
		// Bit type of the alert mask tells whether this type's text alert is shown. 1 << type
		// wraps past 31, so type must be 0 to 31.
		checkBox.setSelected((DefaultAlertManager.getAlertMask() & (1 << type)) != 0);
		checkBox.addChangeListener(new DefaultAlertManager$2(this));
		String sound = DefaultAlertManager.getSounds()[type];
		// A type with no sound shows an empty field, never the text "null".
		soundField.setText(sound == null ? "" : sound);
		JButton play = new JButton("Play");
		play.addMouseListener(new DefaultAlertManager$3(this));
		JButton browse = new JButton("Browse...");
		browse.addMouseListener(new DefaultAlertManager$4(this));
		add(checkBox);
		add(soundField);
		add(play);
		add(browse);
	}

	JCheckBox getCheckBox() {
		return checkBox;
	}

	JTextField getSoundField() {
		return soundField;
	}

	DefaultAlertManager getManager() {
		return manager;
	}

	public void changedValue(Object newValue) {
		soundField.setText(newValue == null ? "" : newValue.toString());
	}

	/**
	 * Stores the sound of the type and its bit in the text alert mask.
	 */
	public void apply() {
		// The sound is stored, trimmed, under the type number as its parameter id.
		manager.setParameter(new Integer(type), soundField.getText().trim());
		int bit = 1 << type;
		int mask = DefaultAlertManager.getAlertMask();
		// The mask is read fresh and only this type's bit changes, so rows applied one after
		// another keep each other's bits. 0x14 is the id the mask is stored under.
		manager.setParameter(new Integer(0x14), new Integer(checkBox.isSelected() ? mask | bit : mask & ~bit));
	}
}
