package pexit;

import javax.swing.JToolTip;

/**
 * A tool tip showing each line of its text on a line of its own.
 */
public class JMultiLineToolTip extends JToolTip {

    public JMultiLineToolTip() {
    }

    public void setTipText(String tipText) {
        // Text that is already HTML is left alone. '&' is escaped first so the entities added
        // after it are not escaped twice; then newlines become <br>.
        if (tipText != null && tipText.indexOf('\n') >= 0 && !tipText.startsWith("<html>"))
            tipText = "<html>" + tipText.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\n", "<br>") + "</html>";
        super.setTipText(tipText);
    }
}
