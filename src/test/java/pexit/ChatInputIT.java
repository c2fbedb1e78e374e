/*
 * Drives the chat tab's input actions through WindowBoot and checks the result on the input field
 * or in the chat view. window starts the program once for the class and keeps the chat tab. Every
 * test shares that tab, so font size, style and text carry over from one test to the next. Actions
 * that open a dialog or picker are started with later, and the test then finds and answers what
 * they show; the others run with now. styleOf reads back what the view shows, so a test can check
 * links and bold.
 */
package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.BeforeClass;
import org.junit.Test;

/** Formatting the chat input and the emoticon jobs, in the chat window the start opens (needs a display; run after package). */
public class ChatInputIT {
    /**
     * Every test acts on this same tab's input.
     */
    static ChatTab chat;

    @BeforeClass
    public static void window() throws Exception {
        start();
        // The tab is cast to ChatTab, and the wait lasts until start has made it.
        await(() -> Main.ui.getLastActiveTab(1) != null);
        chat = (ChatTab)Main.ui.getLastActiveTab(1);
    }

    /**
     * Fires chat action number action with the tab as the event source, through now.
     */
    static void press(int action) throws Exception {
        now(() -> ChatTab.actions[action].actionPerformed(new ActionEvent(chat, 0, "")));
    }

    @Test(timeout = 60000)
    public void sizesAndStyles() throws Exception {
        // The size is read first because earlier tests may have changed it; action 10 adds 2 to
        // it, while action 9 sets it to 12 whatever it was.
        float size = chat.input.getFont().getSize2D();
        press(10);
        assertEquals(size + 2, chat.input.getFont().getSize2D(), 0.01);
        press(9);
        assertEquals(12f, chat.input.getFont().getSize2D(), 0.01);
        // Actions 11 and 12 flip bold and italic: from a plain font, 11 gives BOLD and 12 then
        // BOLD|ITALIC, and the XORs also hold when one was already set.
        int style = chat.input.getFont().getStyle();
        press(11);
        assertEquals(style ^ java.awt.Font.BOLD, chat.input.getFont().getStyle());
        press(12);
        assertEquals(style ^ java.awt.Font.BOLD ^ java.awt.Font.ITALIC, chat.input.getFont().getStyle());
    }

    @Test(timeout = 60000)
    public void fontChosenIsTheInputs() throws Exception {
        later(() -> ChatTab.actions[7].actionPerformed(new ActionEvent(chat, 0, "")));
        Dialog d = dialog("Choose a Font");
        // Among the combo boxes, the font name list is the one whose first item is "Dialog".
        javax.swing.JComboBox names = (javax.swing.JComboBox)find(d, k -> k instanceof javax.swing.JComboBox
            && ((javax.swing.JComboBox)k).getItemAt(0).equals("Dialog"));
        now(() -> names.setSelectedItem("Monospaced"));
        WindowBoot.press(d, "OK");
        // await polls until the input's font takes the chosen name.
        assertTrue(await(() -> "Monospaced".equals(chat.input.getFont().getName())));
    }

    @Test(timeout = 60000)
    public void emoticonPickedLandsInTheInput() throws Exception {
        DefaultChatParser parser = (DefaultChatParser)Main.getChatParser();
        // Emptied so that the input ends up holding just the picked emoticon.
        now(() -> chat.input.setText(""));
        later(() -> parser.actions[0].actionPerformed(new ActionEvent(chat, 0, "")));
        SmilieDialog picker = (SmilieDialog)shown(SmilieDialog.class);
        // The picker's first content component is the sheet that the click goes to.
        java.awt.Component sheet = picker.getContentPane().getComponent(0);
        // the first cell of the sheet is the smiling face
        now(() -> sheet.dispatchEvent(new java.awt.event.MouseEvent(sheet, java.awt.event.MouseEvent.MOUSE_CLICKED,
            System.currentTimeMillis(), 0, 5, 5, 1, false)));
        // A single click at (5, 5), inside the first cell, is expected to put exactly ":-)" into
        // the emptied input.
        assertTrue(await(() -> chat.input.getText().equals(":-)")));
        // Hidden again so the picker does not stay open over the later tests.
        now(() -> picker.setVisible(false));
    }

    @Test(timeout = 60000)
    public void addCustomEmoticonOpensItsDialog() throws Exception {
        DefaultChatParser parser = (DefaultChatParser)Main.getChatParser();
        later(() -> parser.actions[1].actionPerformed(new ActionEvent(chat, 0, "")));
        // A one-element array, so the lambda below can hand out the window it finds.
        java.awt.Window[] shown = new java.awt.Window[1];
        assertTrue(await(() -> {
            // The dialog may be the showing window itself or a component inside one, so both cases
            // are looked for.
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w.isShowing() && (w instanceof CustomEmoticonDialog || find(w, k -> k instanceof CustomEmoticonDialog) != null)) shown[0] = w;
            return shown[0] != null;
        }));
        now(() -> shown[0].setVisible(false));
    }

    /** The attributes of the text s as last shown in the chat view. */
    static AttributeSet styleOf(String s) {
        // The view is the tab's text pane that can't be edited.
        JTextPane view = (JTextPane)find(chat, k -> k instanceof JTextPane && !((JTextPane)k).isEditable());
        try {
            // lastIndexOf picks the latest place s shows, so text left by earlier tests doesn't
            // count.
            int at = view.getDocument().getText(0, view.getDocument().getLength()).lastIndexOf(s);
            // When s isn't there yet, EMPTY is returned and its getAttribute gives null, so an
            // await keeps polling instead of failing.
            return at < 0 ? SimpleAttributeSet.EMPTY : view.getStyledDocument().getCharacterElement(at).getAttributes();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The URL button's link text shows as the link to its address. */
    @Test(timeout = 60000)
    public void urlButtonSendsItsTextAsTheLink() throws Exception {
        // Field 0 of the "Send URL" dialog takes the address and field 1 the text shown for it.
        later(() -> ChatTab.actions[15].actionPerformed(new ActionEvent(chat, 0, "")));
        Dialog d = dialog("Send URL");
        type(d, 0, "http://example.org/docs");
        type(d, 1, "the docs");
        WindowBoot.press(d, "Send");
        // The shown text "the docs" must carry the address under its "URL" attribute.
        assertTrue(await(() -> "http://example.org/docs".equals(styleOf("the docs").getAttribute("URL"))));
    }

    /** A line typed in bold with a URL in it shows in bold, the URL a link. */
    @Test(timeout = 60000)
    public void typedUrlKeepsTheLinesFont() throws Exception {
        now(() -> chat.input.setText(""));
        // Bold is toggled only when it is off, since action 11 flips it (as sizesAndStyles
        // checks).
        if (!chat.input.getFont().isBold()) press(11); // Bold
        now(() -> chat.input.replaceSelection("bold words and http://example.com/page")); // typed
        press(16); // Send
        // Waits until the sent line shows with its URL part marked as a link.
        assertTrue(await(() -> styleOf("example.com").getAttribute("URL") != null));
        // Read after the wait, so the line is there; the plain words keep the input font's bold.
        assertTrue(StyleConstants.isBold(styleOf("bold words")));
    }
}
