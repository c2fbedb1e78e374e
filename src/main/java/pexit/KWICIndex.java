/*
 * Builds and shows a keyword-in-context help index dialog. At construction it reads every .kwic
 * file in the help folder under Main.home. Each line is stored under a running topic number, and
 * the lowercased words of its title (the text before a tab) are indexed, skipping words listed in
 * skip.txt and words of two letters or fewer. The sorted keywords fill the upper list; picking
 * one, directly or by typing a prefix, makes showTopics fill the lower list with that keyword's
 * topic titles and the parallel topicTexts array with each line's text after the tab. Display,
 * Enter or a double-click passes the chosen topic's text to Main.help and hides the dialog.
 */
package pexit;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import pexit.util.Str;

public class KWICIndex extends JDialog {
    /**
     * entries maps a topic number to its raw .kwic line; topicsByKeyword maps a lowercased keyword
     * to the int[] of topic numbers whose titles contain it.
     */
    Hashtable entries, topicsByKeyword;
    /**
     * Holds each distinct keyword once, since addKeywords adds a word here only when it first
     * creates its topicsByKeyword entry.
     */
    Vector keywords;
    JTextField prefixField;
    JList keywordList, topicList;
    FixedButton displayButton, cancelButton;
    /**
     * Parallel to the rows of topicList: entry i is the text after the tab for the topic shown in
     * row i, rebuilt by each showTopics call.
     */
    String[] topicTexts;
    
    public KWICIndex(Object parent) {
        super(Main.ui.getBestFrame(parent));
        
        entries = new Hashtable();
        keywords = new Vector();
        topicsByKeyword = new Hashtable();
        prefixField = new JTextField();
        displayButton = new FixedButton(80, 28);
        cancelButton = new FixedButton(80, 28);
        topicList = new JList();
        
        Container cp = getContentPane();
        setForeground(Main.ui.getForeground());
        setBackground(Main.ui.getBackground());
        
        // Any read failure, such as a missing help directory, is swallowed, so the
        // dialog opens with whatever was loaded before the failure, possibly nothing.
        try {
            Hashtable skips = new Hashtable();
            BufferedReader br;
            String s;
            // skip.txt is optional (plug-in jars put only .html and .kwic files in the help folder)
            try {
            br = new BufferedReader(new FileReader(Main.home +
                "help" + File.separator + "skip.txt"));
            while ((s = br.readLine()) != null) skips.put(s, s);
            br.close();
            } catch (IOException e) {}
            String[] files = (new File(Main.home + "help")).list();
            // Topic numbers run on across all files, so each line in entries has a unique key even
            // when several .kwic files are loaded.
            int topic = 0;
            for (int i = 0; i < files.length; i++) if (files[i].endsWith(".kwic")) {
                br = new BufferedReader(new FileReader(Main.home + "help" +
                    File.separator + files[i]));
                while ((s = br.readLine()) != null) {
                    // Every line is stored and numbered, but a line with no tab gets no keywords,
                    // so it can never be reached from the lists.
                    entries.put(new Integer(topic), s);
                    addKeywords(topic++, s, skips, topicsByKeyword);
                }
                br.close();
            }
        } catch (Exception e) {}
        // Sorting runs even after a load failure, so the list shows whatever keywords were
        // gathered.
        HSort.hsort(new CompareStrings(), keywords);
        
        keywordList = new JList(keywords);
        keywordList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        keywordList.setSelectedIndex(0);
        
        topicList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With no keywords nothing is selected, the value is null, and showTopics leaves the topic
        // list empty.
        showTopics((String)keywordList.getSelectedValue());
        
        setSize(400, 560);
        setTitle("Help Topics");
        Main.ui.bestLocation(this, parent);
        
        displayButton.setLabel("Display");
        cancelButton.setLabel("Cancel");
        
        cp.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 4, 2, 4);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        
        cp.add(new Label("Enter the keyword prefix:"), gbc);
        cp.add(prefixField, gbc);
        
        cp.add(new JLabel("Select a keyword:"), gbc);
        // The two lists get ten times the vertical weight of the labels and field, so they take
        // most of the extra height when the dialog is resized.
        gbc.weighty = 10.0;
        cp.add(new JScrollPane(keywordList), gbc);
        
        gbc.weighty = 1.0;
        cp.add(new JLabel("Select the topic:"), gbc);
        gbc.weighty = 10.0;
        cp.add(new JScrollPane(topicList), gbc);
        
        gbc.weighty = 1.0;
        gbc.gridwidth = 1;
        // An empty one-cell label fills the start of the last row, so the two buttons sit after
        // it; RELATIVE then REMAINDER closes that row.
        cp.add(new JLabel(), gbc);
        
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        cp.add(displayButton, gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        cp.add(cancelButton, gbc);
        
        // typing (or deleting) in the field selects the first keyword with its text as prefix
        prefixField.getDocument().addDocumentListener(
            new DocumentListener() {
                public void insertUpdate(DocumentEvent evt) {
                    selectPrefix(prefixField.getText());
                    String s = (String)keywordList.getSelectedValue();
                    if (s != null) showTopics(s);
                }
                // A deletion is handled like an insertion, so a shortened prefix also moves the
                // selection.
                public void removeUpdate(DocumentEvent evt)
                    { insertUpdate(evt); }
                public void changedUpdate(DocumentEvent evt)
                    {};
        });
        
        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent evt)
                    { setVisible(false); }
        });
        
        keywordList.addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent evt) {
                    String s = (String)keywordList.getSelectedValue();
                    if (s != null) showTopics(s);
                }
        });
        
        ActionListener al = 
            new ActionListener() {
                // Enter in the prefix field and the Display button share this listener.
                public void actionPerformed(ActionEvent evt) { run(); }
        };
        prefixField.addActionListener(al);
        
        KeyAdapter ka = 
            new KeyAdapter() {
                public void keyPressed(KeyEvent evt)
                    { if (evt.getKeyCode() == KeyEvent.VK_ENTER) run(); }
        };
        keywordList.addKeyListener(ka);
        topicList.addKeyListener(ka);
        topicList.addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent evt) {
                    if (evt.getClickCount() == 2) run();
                }
        });
        displayButton.addActionListener(al);
        cancelButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt)
                    { setVisible(false); }
        });
    }
    
    private void run() {
        Main.help(topicTexts[topicList.getSelectedIndex()]);
        setVisible(false);
    }
    
    //  Steps from the current keyword toward the prefix until one matches or
    //  the search direction reverses.
    
    private void selectPrefix(String s) {
        // Matching and direction use the lowercased prefix against lowercased keywords; an empty
        // prefix matches the current keyword at once.
        s = s.toLowerCase();
        int i = keywordList.getSelectedIndex(),
            j = 0;
        ListModel lm = keywordList.getModel();
        int n = lm.getSize();
        for (;;) {
            if (((String)lm.getElementAt(i)).toLowerCase().startsWith(s)) {
                keywordList.setSelectedIndex(i);
                return;
            }
            // k is -1 when the prefix sorts before the current keyword (walk up) and +1 otherwise
            // (walk down); j holds the previous step, 0 before the first.
            int k = s.compareTo(((String)lm.getElementAt(i)).toLowerCase()) < 0 ? -1 : 1;
            // A reversal means the prefix would fall between two adjacent keywords and neither
            // matches. The selection is left as it was. Example with alpha, beta, gamma and alpha
            // selected: prefix c steps to beta, then to gamma, then turns back and stops, so alpha
            // stays selected.
            if (k == -j) return;
            j = k;
            i += j;
            // Running off either end selects the nearest end keyword instead.
            if (i < 0) { keywordList.setSelectedIndex(0); return; }
            if (i >= n) { keywordList.setSelectedIndex(n-1); return; }
        }
    }
    
    private void addKeywords(int i, String s, Hashtable skips, Hashtable topicsByKeyword) {
        int ix = s.indexOf('\t');
        if (ix < 0) return;
        s = s.substring(0, ix);
        // Only the title before the tab is broken into words, using Str.getTokens with the given
        // punctuation and space delimiters.
        String[] parts = Str.getTokens(s, " ,.:;-!?@#(){}[]<>+='\"");
        for (int j = 0; j < parts.length; j++) {
            s = parts[j].toLowerCase();
            if (s.length() > 2 && skips.get(s) == null) {
                int[] codes = (int[])topicsByKeyword.get(s);
                if (codes == null) {
                    topicsByKeyword.put(s, new int[] { i });
                    keywords.addElement(s);
                } else {
                    int k;
                    // The same word repeated in one title must not list its topic twice. In "Open
                    // file, save file" the word file gets that topic number once.
                    for (k = 0; k < codes.length; k++)
                        if (i == codes[k]) break;
                    if (k == codes.length) {
                        // The code array is replaced by a copy one element longer, so topic
                        // numbers stay in the order their lines were read.
                        int[] newcodes = new int[codes.length + 1];
                        System.arraycopy(codes, 0, newcodes, 0, codes.length);
                        newcodes[codes.length] = i;
                        topicsByKeyword.put(s, newcodes);
                    }
                }
            }
        }
    }
    
    void showTopics(String s) {
        int[] codes = s == null ? null : (int[])topicsByKeyword.get(s);
        // An unknown keyword leaves the topic list and topicTexts unchanged.
        if (codes == null) return;
        topicTexts = new String[codes.length];
        // The list is hidden while its data is replaced and shown again afterwards.
        topicList.setVisible(false);
        String[] topics = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            String t = (String)entries.get(new Integer(codes[i]));
            // Every code here came from addKeywords, which handles only lines containing a tab, so
            // ix is never -1.
            int ix = t.indexOf('\t');
            topics[i] = t.substring(0, ix);
            topicTexts[i] = t.substring(ix+1);
        }
        topicList.setListData(topics);
        // Preselecting the first topic gives run a selected row to use right after a keyword
        // changes.
        topicList.setSelectedIndex(0);
        topicList.setVisible(true);
    }
}
