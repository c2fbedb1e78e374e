/*
 * Drives an OutLiner through its own popup action and tree editor, then checks both what it sent
 * and what it saved. setUp points Main at a temporary home, loads the database and installs a
 * manager that records every object passed to sendChat. The test builds the board on the Swing
 * thread, adds and names a child under the root, and saves the outline. Back on the test thread it
 * compares the file text and the first and last operations sent.
 */
package pexit.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pexit.DB;
import pexit.DefaultDB;
import pexit.Main;
import pexit.MessageDataOutput;

/**
 * The owner's outliner: a child node added from the outline's popup and typed in goes to the
 * zone's members as node operations, and the outline exports as an indented .txt file.
 */
public class OutlineExportTest {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  /** What the board sends to the zone's chat. */
  private final Vector sent = new Vector();
  private Object[] zone;

  @Before
  public void setUp() {
    // The trailing separator lets paths under Main.home be built by appending file names.
    Main.home = home.getRoot().getPath() + File.separator;
    DefaultDB db = new DefaultDB();
    Main.setDB(db);
    db.loadAll();
    Main.addPlugin("pexit.board.DefaultBoard", new DefaultBoard(), false);
    // Replaces the manager so operations land in sent instead of going out to peers.
    DefaultManager.current = new DefaultManager() {
      public void sendChat(int style, String path, String from, String extra, String message,
          MessageDataOutput bout, Object[] objs, boolean privateMsg, long seq) {
        for (int i = 0; i < objs.length; i++)
          sent.addElement(objs[i]);
      }
    };
    zone = db.getZone("/Search/File/Audio");
    // Flag 8 set to 7 is the value IrcIT treats as a channel operator's.
    DB.setFlag(zone, 8, 7);
  }

  @Test
  public void aChildNodeIsSentAndExported() throws Exception {
    final File out = home.newFile("outline.txt");
    // invokeAndWait runs the Swing work on the event thread and returns only when it is done, so
    // the file and sent are complete before the assertions below.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // The empty setVisible keeps the board from opening a window.
        OutLiner board = new OutLiner(0, 0, 600, 400) {
          public void setVisible(boolean visible) {
          }
        };
        board.setBounds(new Rectangle(0, 0, 600, 400));
        board.setZone(zone);
        board.initialize(true);
        board.setID(0);
        DefaultManager.current.addBoard(zone[3], board);
        board.initialize((Board) null);

        Outline outline = board.thisoutline;
        JTree tree = outline.getTree();
        // Selecting row 0, the root, makes the added node the root's child.
        tree.setSelectionRow(0);
        outline.actAddChild.actionPerformed(new ActionEvent(tree, 0, "add child"));
        JTextArea text = (JTextArea) ((XDefaultCellEditor) ((XDefaultTreeCellEditor) tree.getCellEditor()).getEditor()).getComponent();
        text.setText("first child");
        // stopEditing commits the typed text to the node.
        tree.stopEditing();
        assertEquals("first child", ((TreeNode) tree.getModel().getRoot()).getChildAt(0).toString());
        try {
          board.saveOutliner(out.getPath());
        } catch (Exception e) {
          // run() cannot throw a checked exception, so a save failure is wrapped to fail the test.
          throw new RuntimeException(e);
        }
      }
    });
    // The root's text is followed by the child indented one tab; replacing \r\n makes the
    // comparison hold on any platform's line ending.
    assertEquals("My Outline\n\tfirst child\n", new String(Files.readAllBytes(out.toPath())).replace("\r\n", "\n"));
    assertTrue(sent.size() >= 2);
    // The add operation comes first and the content operation last.
    assertEquals(Outline.PARAM_ADD, ((Operation) sent.elementAt(0)).param);
    assertEquals(Outline.PARAM_CONTENT, ((Operation) sent.elementAt(sent.size() - 1)).param);
  }
}
