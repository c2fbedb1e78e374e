package pexit;

import java.awt.Font;

import pexit.util.AskFont;

/**
 * Asks for the font of the text typed in a chat view's input, as the size, Bold and Italic buttons
 * set it there (the line is sent and shown in it); cancelling leaves the font unchanged.
 */
public class FontDialogue {
    public FontDialogue(ChatView view) {
        ChatTab tab = ChatTab.getChatTab(view.getComponent());
        Font font = AskFont.askFont(Main.ui.getBestFrame(tab), "Choose a Font", tab.input.getFont(), 6, 18);
        // Null means the dialog was cancelled; only the font changes, and the other two attributes
        // are passed as null.
        if (font != null) tab.setInputTextAttributes(font, null, null);
        // Focus returns to the input whether or not a font was chosen.
        tab.setInputFocus();
    }
}
