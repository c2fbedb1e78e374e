package pexit;

import java.awt.Component;
import java.awt.Font;

import pexit.util.AskFont;

/**
 * Asks for the font of a chat view and sets it; cancelling leaves the font unchanged.
 */
public class FontDialogue {
    public FontDialogue(ChatView view) {
        Component c = view.getComponent();
        Font font = AskFont.askFont(Main.ui.getBestFrame(c), "Choose a Font", c.getFont(), 6, 18);
        if (font != null) c.setFont(font);
    }
}
