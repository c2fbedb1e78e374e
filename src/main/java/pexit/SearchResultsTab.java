package pexit;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.BitSet;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import pexit.util.MessageBox;
import pexit.util.Str;

/**
 * The Tab implementation that allows users to search for records.
 */
public class SearchResultsTab extends BaseTab implements QueryCallback, Tabable, ActionListener, QueryResultMatch {
    /** The human-readable title of this tab. */
    public static final String TITLE = "Search";

    /** The search options window. */
    private SearchOptions searchOptions;

    /* The ID of the current query. */
    private int queryId = -1;

    // The query we are running.
    private Object[][] queryValues;
    /**
     * Built lazily by matchesQuery from queryValues and ors, and reset to null by search so a new
     * query rebuilds it.
     */
    private QueryField[] queryFields;
    /**
     * The and/or bits that belong to queryValues; saved in search so matchesQuery can rebuild
     * queryFields with the same joins.
     */
    private BitSet ors;

    /** Whether this tab is in dialog box mode. */
    private boolean dialogMode = false;

    /**
     * The query callback, or this if the this tab should perform the query. We do
     * this by default.
     */
    private QueryCallback queryCallback = this;

    /** QueryResultMatch instance for matching the query results. */
    private QueryResultMatch queryResultMatch = this;

    /** Menu item labels for play and copy items. */
    private static final String[] PLAY_NAMES = { "Play/Show", "Chat" };

    /** Menu item labels for play and copy items. */
    private static final String[] COPY_NAMES = { "Copy Record Only", "Copy to Community" };

    /** The names of all our actions. */
    static final String[] ACTION_NAMES = { "Advanced Search", "Search", "Local Search", "Options", "Remove",
            PLAY_NAMES[0], COPY_NAMES[0], "Copy to Friends", "Save File" };

    /** User actions for our tab. */
    static Action[] actions = { new AnyAction(ACTION_NAMES[0]) {
        public void actionPerformed(ActionEvent e) {
            // Each static action works on whichever search tab was last active, so the same action
            // objects serve every open search tab.
            SearchResultsTab tab = (SearchResultsTab) Main.ui.getLastActiveTab(4);
            tab.setSearchMode(!tab.getSearchMode());
        }
    }, new AnyAction(ACTION_NAMES[1]) {
        public void actionPerformed(ActionEvent e) {
            SearchResultsTab tab = (SearchResultsTab) Main.ui.getLastActiveTab(4);
            // A dialog-mode tab searches only the local database, so the Search action and the
            // Enter key in the text field both run the local search there.
            if (!tab.dialogMode)
                tab.search(tab.getQueryCallback());
            else
                tab.runLocalSearch();
        }
    }, new AnyAction(ACTION_NAMES[2]) {
        public void actionPerformed(ActionEvent e) {
            SearchResultsTab tab = (SearchResultsTab) Main.ui.getLastActiveTab(4);
            tab.runLocalSearch();
        }
    }, new AnyAction(ACTION_NAMES[3]) {
        public void actionPerformed(ActionEvent e) {
            SearchResultsTab tab = (SearchResultsTab) Main.ui.getLastActiveTab(4);
            tab.showOptions(e.getSource());
        }
    }, new AnyAction(ACTION_NAMES[4]) {
        public void actionPerformed(ActionEvent e) {
            SearchResultsTab tab = (SearchResultsTab) Main.ui.getLastActiveTab(4);
            tab.searchList.deleteSelected();
        }
    }, new AnyAction(ACTION_NAMES[5], null, 16, true, -1) {
        public void actionPerformed(ActionEvent e) {
            SearchResultsTab tab = (SearchResultsTab) Main.ui.getLastActiveTab(4);
            tab.play();
        }

        public void checkEnabled(Tabable stab, int type, int id) {
            BaseTab tab = (SearchResultsTab) Main.ui.getLastActiveTab(4);
            // The play item is relabelled for the current zone: "Chat" for peer-oriented zones,
            // "Play/Show" for all others.
            putValue("Name", PLAY_NAMES[Main.db.isPeerOriented(Main.db.getZone(tab.zone)) ? 1 : 0]);
        }
    }, new AnyAction(ACTION_NAMES[6], null, 16, true, -1) {
        public void actionPerformed(ActionEvent e) {
            // This uses getTab rather than getLastActiveTab and returns when no search tab exists.
            SearchResultsTab tab = (SearchResultsTab) Main.ui.getTab(4);
            if (tab == null)
                return;
            // Peer-oriented results are copied to the Community table as type 2, and all other
            // results to the Library as type 1.
            if (Main.db.isPeerOriented(Main.db.getZone(tab.zone)))
                tab.resultsList.copySelected(2, "Community");
            else
                tab.resultsList.copySelected(1, "Library");
        }

        public void checkEnabled(Tabable stab, int type, int id) {
            BaseTab tab = (SearchResultsTab) Main.ui.getLastActiveTab(4);
            putValue("Name", COPY_NAMES[Main.db.isPeerOriented(Main.db.getZone(tab.zone)) ? 1 : 0]);
        }
    }, new AnyAction(ACTION_NAMES[7], null, 16, true, -1) {
        public void actionPerformed(ActionEvent e) {
            SearchResultsTab tab = (SearchResultsTab) Main.ui.getTab(4);
            if (tab == null)
                return;
            int[] selected = tab.resultsList.getSelectedRows();
            if (selected.length == 0) {
                MessageBox.error(Main.ui.getBestWindow(this), "Please choose a row to copy to the Friends list");
                return;
            }

            for (int i = 0; i < selected.length; i++) {
                Object[] sel = tab.resultsList.getEditedRecord(selected[i]);
                // Looks up an existing peer by flag 14 and fields 3 and 4, so a result already on
                // file is updated, not added a second time.
                Object[] rec = Main.db.getPeer(DB.getFlag(sel, 14), (String) sel[3],
                        (String) sel[4], false, false, false);
                if (rec != null) { // record already exists?
                    Main.db.startUpdate(2, rec);
                    // Flag 15 is set to 6 on an existing record only between startUpdate and
                    // saveUpdate, so the change is kept.
                    DB.setFlag(rec, 15, 6);
                    Main.db.saveUpdate(2, rec);
                } else { // add the record
                    DB.setFlag(sel, 15, 6);
                    Main.db.addRecord(2, sel);
                }
            }
            // add into the friends server as well
            for (int i = 0; i < selected.length; i++) {
                Object[] zone = Main.db.getZone("/Chat/Friends");
                Main.db.addMember((Zone) zone[1], DefaultDB.toUser(tab.resultsList.getRecord(selected[i])),
                        4, 4, false);
            }
        }

        public void checkEnabled(Tabable stab, int type, int id) {
            BaseTab tab = (SearchResultsTab) Main.ui.getLastActiveTab(4);
            setEnabled(Main.db.isPeerOriented(Main.db.getZone(tab.zone)));
        }
    }, new AnyAction(ACTION_NAMES[8], null, 16, true, -1) {
        public void actionPerformed(ActionEvent e) {
            SearchResultsTab tab = (SearchResultsTab) Main.ui.getLastActiveTab(4);
            tab.saveSelected();
        }

        public void checkEnabled(Tabable stab, int type, int id) {
            SearchResultsTab tab = (SearchResultsTab) Main.ui.getTab(4);
            if (tab == null)
                return;
            Object[] zone = Main.db.getZone(tab.zone);
            // Saving is enabled only for file-oriented or personal-oriented layouts; zone field 10
            // holds the layout.
            setEnabled(Main.db.isFileOriented((Layout) zone[10]) || Main.db.isPersonalOriented((Layout) zone[10]));
        }
    } };

    /**
     * Search operator names for display.
     *
     * @see #OPERATOR_SYMBOLS
     */
    static final String[][] OPERATOR_NAMES = { { "contains", "does not contain", "equals", "is less than", "is greater than",
            "does not equal" }, { "equals", "is less than", "is greater than", "does not equal" } };

    /**
     * Search operator symbols for the databases matching OPERATOR_NAMES array.
     *
     * @see #OPERATOR_NAMES
     */
    static final String[][] OPERATOR_SYMBOLS = { { "", "!", "=", "<", ">", "!=" }, { "=", "<", ">", "!=" } };

    // The key fields used to match results into groups.
    private int[] tableKeys;

    // The sub-sections of this tab.
    CardLayout cardLayout;
    JPanel simplePanel, criteriaPanel;
    EditList andOrList;
    EditList searchList;
    JTextField searchField;
    SearchResultsTab$ResultsList resultsList;
    JLabel modeLabel;

    /** Construct a normal window user's tab. */
    public SearchResultsTab() {
        this(false, null);
    }

    /** Construct a new Search Tab user interface. */
    private SearchResultsTab(boolean dialogMode, QueryCallback queryCallback) {
        // The top panel needs a CardLayout because init shows the advanced criteria as card "0"
        // and the simple text field as card "1".
        super(4, new JPanel(new CardLayout()), null, null);
        this.dialogMode = dialogMode;
        // A null callback falls back to this tab, so queryCallback is never null.
        this.queryCallback = queryCallback == null ? this : queryCallback;
    }

    public Component newComponent(int tab, GridBagLayout layout, ActionListener listener) {
        // This method acts as a factory: it returns a new, initialised tab and leaves this
        // instance as it is.
        SearchResultsTab searchTab = new SearchResultsTab();
        if (!searchTab.inited)
            searchTab.init(tab, layout, listener);
        searchTab.setVisible(true);
        return searchTab;
    }

    /** Initialiser. */
    protected void init(int tab, GridBagLayout layout, ActionListener listener) {
        this.tab = tab;
        inited = true;
        cardLayout = (CardLayout) top.getLayout();
        simplePanel = new JPanel();
        criteriaPanel = new JPanel();
        andOrList = new SearchResultsTab$AndOrList(this);
        searchList = new SearchResultsTab$SearchList(this);
        searchField = new JTextField();
        resultsList = new SearchResultsTab$ResultsList(this);
        modeLabel = new JLabel();

        // The card names match the order setSearchMode relies on: first() shows the advanced
        // criteria and last() shows the simple field.
        top.add(criteriaPanel, "0");
        top.add(simplePanel, "1");
        top.setOpaque(false);
        simplePanel.setOpaque(false);
        criteriaPanel.setOpaque(false);
        top.setMinimumSize(new Dimension(100, 100));
        criteriaPanel.setLayout(layout);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(0, 0, 0, 8);

        constraints.weighty = 1;
        // RELATIVE puts the narrow and/or column next to the search list, and REMAINDER below ends
        // that row.
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.weightx = .1;

        criteriaPanel.add(andOrList, constraints);

        constraints.weightx = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets.right = 0;

        criteriaPanel.add(searchList, constraints);

        simplePanel.setLayout(layout);
        constraints.fill = GridBagConstraints.NONE;
        // ipadx widens the simple search field by 300 pixels beyond its preferred size, since fill
        // is NONE.
        constraints.ipadx = 300;
        simplePanel.add(searchField, constraints);
        constraints.ipadx = 0;
        constraints.fill = GridBagConstraints.BOTH;

        // Dialog mode adds a local search button above the results and OK/Cancel below; Cancel
        // clears the results, so the caller gets no selection back.
        if (dialogMode) {
            FixedButton search = new FixedButton(actions[2], 125, 24, 100);
            middle = new JPanel();
            middle.setLayout(new GridBagLayout());
            GridBagConstraints constraints2 = new GridBagConstraints();

            constraints2.gridwidth = GridBagConstraints.REMAINDER;
            constraints2.insets.bottom = 10;
            constraints2.weightx = 1;
            constraints2.weighty = 1;
            constraints2.fill = GridBagConstraints.NONE;
            constraints2.anchor = GridBagConstraints.EAST;
            middle.add(search, constraints2);
            constraints2.weighty = 10;
            constraints2.insets.bottom = 0;
            constraints2.fill = GridBagConstraints.BOTH;
            constraints2.anchor = GridBagConstraints.CENTER;
            middle.add(resultsList, constraints2);

            bottom = new JPanel();
            bottom.setLayout(new FlowLayout(FlowLayout.RIGHT));
            JButton ok = new JButton("OK");
            ok.setPreferredSize(new Dimension(125, 24));
            bottom.add(ok);
            ok.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Main.ui.getWindow(SearchResultsTab.this, false).setVisible(false);
                }
            });
            JButton cancel = new JButton("Cancel");
            cancel.setPreferredSize(new Dimension(125, 24));
            bottom.add(cancel);
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    resultsList.clear();
                    Main.ui.getWindow(SearchResultsTab.this, false).setVisible(false);
                }
            });
            Main.painter.init(TITLE, this, top, middle, bottom);
            // Removes two of the components that painter.init added to the dialog; these indexes
            // depend on the order painter.init uses.
            remove(2);
            remove(4);
        } else
            Main.painter.init(TITLE, this, top, resultsList, null);

        andOrList.setEditable(true);
        searchList.setEditable(true);

        andOrList.setAllowSorting(false);
        searchList.setAllowSorting(false);

        searchField.addActionListener(actions[1]);
        // Every tab starts in simple mode. This also sets the shared action labels, which are
        // static and so seen by all tabs.
        setSearchMode(false);
    }

    /** Gives myself the default focus. */
    public void setDefaultFocus() {
        searchField.requestFocus();
    }

    /** Return the custom actions of this tab. */
    public Action[] getActions() {
        return actions;
    }

    /** Open up the search options for this window. */
    private void showOptions(Object source) {
        // The options window is built only once and shown again afterwards, so its settings carry
        // over between searches.
        if (searchOptions == null)
            searchOptions = new SearchOptions(source);
        else
            searchOptions.setVisible(true);
        Main.status(3, "");
    }

    /** Start the file playing process. */
    private void play() {
        if (Main.db.isFileOriented(Main.db.getZone(getZoneName()))) {
            int row = resultsList.getSelectedRow();
            if (row == -1) {
                Main.status(1, "Please choose a row to play");
                return;
            }

            Object[] rec = resultsList.getRecord(row);
            Object[] peerRec = null;
            // A group parent has no peer record, so it always goes to download, which fetches all
            // of its members.
            boolean isParent = SearchResultsTab$ResultsList.isGroupParent(resultsList, rec);
            if (!isParent)
                peerRec = Main.db.getPeer((String) rec[7]);

            // A single file plays at once only if the local copy already exists; otherwise it is
            // saved first and then played.
            if (!isParent && new File(DefaultProtocol.toLocal((String) rec[8], DefaultProtocol.getTrust(peerRec),
                    DB.getFlag(peerRec, 14))).exists()) { // is the file
                // playable?
                resultsList.playSelected();
            } else {
                Main.status(3, "Saving");
                download(rec, true);
            }
        } else
            resultsList.playSelected();
    }

    /* Save the currently selected items. */
    private void saveSelected() {
        int[] selected = resultsList.getSelectedRows();
        if (selected.length == 0) {
            Main.status(1, "Please choose a row to save");
            return;
        }
        Main.status(3, "Saving");
        for (int i = 0; i < selected.length; i++) {
            Object[] rec = resultsList.getRecord(selected[i]);
            download(rec, false);
        }
    }

    /* Download a single item. */
    private void download(Object[] rec, boolean play) {
        if (!SearchResultsTab$ResultsList.isGroupParent(resultsList, rec)) {
            // its an individual record to save
            Main.protocol.download(SearchResultsTab$ResultsList.asSent(rec));
        } else {
            // its a group parent - download all individuals
            ((TransferManager) Main.db.getRecord(9, 3, "pexit.TransferManager")[10])
                    .getFiles("search", 1, getZoneName(),
                    SearchResultsTab$ResultsList.groupMembers(resultsList, rec), false, 1, Main.getDownloads(), false, play,
                    null);

        }
    }

    /** Set the search mode. */
    public void setSearchMode(boolean advanced) {
        if (advanced) {
            actions[0].putValue("Name", "Simple Search");
            actions[0].putValue("ShortDescription", "Switch to Simple Search Mode");
            modeLabel.setText("  Type your search criteria in the appropriate columns below: ");
            cardLayout.first(top);
            actions[4].setEnabled(true);
        } else {
            actions[0].putValue("Name", "Advanced Search");
            actions[0].putValue("ShortDescription", "Switch to Advanced Search Mode");
            modeLabel.setText("  Type your search string below:                                                 ");
            cardLayout.last(top);
            actions[4].setEnabled(false);
        }
    }

    /** Get the search mode. */
    public boolean getSearchMode() {
        // The mode is read back from the shared action label, so it is the same for every tab
        // rather than stored per tab.
        return actions[0].getValue("Name").equals("Simple Search");
    }

    /** Conduct a search with our current settings. */
    void search(QueryCallback callback) {

        // First stop the current query.
        if (queryId != -1) {
            DefaultProtocol.clearQuery(1, zone, queryId, resultsList.orig);
            queryId = -1;
        }

        resultsList.clear();

        // Retrieve the search parameters.
        queryFields = null;
        queryValues = getQuery();
        if (queryValues == null) {
            MessageBox.error(Main.ui.getBestWindow(this), getSearchMode() ? "Please click in the search fields to enter "
                            + "values to search for" : "Please type your search string in the text box");
            return;
        }

        // Retrieve the advanced search options.
        QueryField[] fields = null;
        int max;
        boolean includeSuperZones, includeSubZones;
        if (searchOptions != null) {
            fields = searchOptions.getQuery();
            includeSuperZones = searchOptions.getIncludeSuperZones();
            includeSubZones = searchOptions.getIncludeSubZones();
            max = searchOptions.getMax();
        } else { // defaults
            includeSuperZones = false;
            includeSubZones = true;
            // With no options window open, defaults are used: no super-zones, include sub-zones,
            // and MAXRESPONSESIN results.
            max = DefaultProtocol.MAXRESPONSESIN;
        }

        // Run the search.
        Object[] zoneRec = Main.db.getZone(getZoneName());
        Main.status(3, "Searching");

        // ors is kept in a field so matchesQuery can use the same and/or bits later.
        ors = getOrs();
        queryId = callback.query(zoneRec, ors, queryValues, fields, includeSuperZones, includeSubZones, max);
    }

    public int query(Object[] rec, BitSet ors, Object[][] query, QueryField[] filter, boolean includeSuperZones,
            boolean includeSubZones, int max) {
        // Default callback: sends the query out through the protocol with flags 129.
        return DefaultProtocol.query(1, rec, -1, ors, query, filter,
                129, includeSuperZones, includeSubZones, max);
    }

    /** Run a user interface search. */
    private void runLocalSearch() {
        resultsList.clear();

        // Retrieve the search parametres.
        Object[][] query = getQuery();
        if (query == null) {
            MessageBox.error(Main.ui.getBestWindow(this), getSearchMode() ? "Please click in the search fields to enter "
                            + "values to search for" : "Please type your search string in the text box");
            return;
        }

        // Retrieve the advanced search options.
        boolean includeSuperZones, includeSubZones;
        int max;
        if (searchOptions != null) {
            includeSuperZones = searchOptions.getIncludeSuperZones();
            includeSubZones = searchOptions.getIncludeSubZones();
            max = searchOptions.getMax();
        } else { // defaults
            includeSuperZones = false;
            includeSubZones = true;
            max = DefaultProtocol.MAXRESPONSESIN;
        }

        // Run the search.

        try {
            // The query is turned into bytes and read back as QueryFields before the local run.
            // Any failure is swallowed, so a bad query just gives no results.
            QueryField[] forms = QueryField.toQuery(QueryField.toBytes(
                    (Layout) Main.db.getZone(getZoneName())[10], getOrs(), query, 0, includeSuperZones,
                    includeSubZones));
            Main.status(3, "Searching");
            resultsList.setList(Main.db.query(1, forms, max));
        } catch (Exception e) {
        }
    }

    /** Return the query that the user defined. */
    public Object[][] getQuery() {
        if (!getSearchMode()) { // parse simplemode search text
            String text = searchField.getText();
            // Text that is empty gives null, and search shows an error. Spaces are split into
            // words, one condition per word, across the whole zone.
            if (text.length() == 0)
                return null;
            Object[] zoneRec = Main.db.getZone(getZoneName());
            String[] words = Str.getTokens(text.trim(), " ");
            Object[][] query = new Object[words.length][4];
            for (int i = 0; i < query.length; i++) {
                // Each word becomes a condition with column 0 set to the zone and column 3 set to
                // the value; the other columns stay null.
                query[i][0] = zoneRec[1];
                query[i][3] = words[i];
            }
            return query;
        } else { // extract info from table of advanced search.
            if (searchList.curRows == 0)
                return null;
            // A single untouched default row counts as no query.
            if (searchList.curRows == 1 && searchList.isDefault(0, false))
                return null;
            return searchList.getRecords(true);
        }
    }

    /* Retrieve the ands and ors between each condition. */
    public BitSet getOrs() {
        if (!getSearchMode())
            return new BitSet(0);
        return columnBits(andOrList, 0);
    }

    /* Return a bitset based on an and/or column. */
    private static BitSet columnBits(EditList list, int col) {
        BitSet bits = new BitSet();
        for (int row = 0; row < list.curRows; row++)
            if (Util.intValue(list.getValue(row, col)) != 0)
                bits.set(row);
        return bits;
    }

    /** Set the base font. */
    public void setFont(Font font) {
        if (searchList != null)
            searchList.setFont(font);
        if (resultsList != null)
            resultsList.setFont(font);
        super.setFont(font);
    }

    /** Refresh all the labels on this tab. */
    public void refresh() {
        if (searchList.isInited()) {
            searchList.refresh(false);
            resultsList.refresh(false);
        } else {
            String zone = getZoneName();
            applyZone(Main.db.getZone(zone), false);
        }
        Main.status(4, resultsList.getRows() + " results");
    }

    public EditList getEditList() {
        return ((EditList) resultsList);
    }

    /*
     * Open the condition editor for a cell of the search list, otherwise show
     * the normal popup.
     */
    public void popup(Component c, int x, int y, Action[] popup) {
        if (Main.ui.isParent(c, searchList)) {
            new SearchResultsTab$AdvancedSearch(this, c, searchList, x, y);
        } else {
            Main.ui.popup(c, x, y, popup);
        }
    }

    /*
     * A search result arrived. Param event The TableEvent to process.
     */
    public void actionPerformed(ActionEvent event) {
        TableEvent e = (TableEvent) event;
        // Non-add events and single events always pass. A batch of results passes if its xid is
        // this tab's query, or if each record matches the current query, so results from other
        // queries are dropped.
        if (e.getID() != 1 || !e.multiple || e.xid != -1 && e.xid == queryId ||
                matchesQuery(e.rec)) {
            super.actionPerformed(event);
        }
    }

    /* Returns true if the given record matches the current query. */
    private boolean matchesQuery(Object[] rec) {

        if (queryValues == null)
            return false;

        if (queryFields == null) {

            boolean includeSuperZones, includeSubZones;

            if (searchOptions != null) {
                includeSuperZones = searchOptions.getIncludeSuperZones();
                includeSubZones = searchOptions.getIncludeSubZones();
            } else { // defaults
                includeSuperZones = false;
                includeSubZones = true;
            }

            // Built once per query, with the same zone options as search, and kept until the next
            // search.
            queryFields = Main.extendedQuery.toQuery(Main.db.getLayout(zone), ors, queryValues, includeSuperZones,
                    includeSubZones);

        }

        return Main.db.compare(rec, queryFields);

    }

    /*
     * Add the specified record to the file list. Param It's type. If it's of type
     * File, we add it. Return true if the add was sucessful.
     */
    public boolean add(int type, Object[] rec, Object[] peerRec) {
        if (type == 15) {
            // Only records of type 15 whose field 0 equals the result zone's id are shown.
            if (resultsList.getZone()[1].equals(rec[0])) {
                SearchResultsTab$ResultsList.addRecord(resultsList, rec, peerRec);
                return true;
            }
        }
        return false;
    }

    /*
     * Delete a file. This doesn't work.
     */
    public boolean delete(int type, Object[] rec) {
        return false;
    }

    /** Return the search options window of this tab. */
    public SearchOptions getSearchOptions() {
        return (searchOptions);
    }

    /* Add the new meta information to this window. */
    public void changedPeer(Object[] peerRec) {
        if (resultsList != null) {
            resultsList.setExtended(4, DefaultDB.toUser(peerRec), peerRec);
        }
    }

    /** Set the zone that is the root of all actions. */
    public void setZone(Object[] rec) {
        if (queryId != -1) {
            DefaultProtocol.clearQuery(1, zone, queryId, resultsList.orig);
            queryId = -1;
        }
        // The listener is removed before the zone changes and added after, so exactly one table
        // listener stays on the current zone.
        if (zone != null)
            Main.ui.removeTableListener(15, zone, this);
        zone = (String) rec[3];
        applyZone(rec, searchList.isInited());
        Main.ui.addTableListener(15, zone, this);

        // Set the search table keys.
        if (((Zone) rec[1]).isDBZone()) {
            Zone subZone = (Zone) rec[1];
            // The top bit of the index is masked off before it is used as a table number.
            tableKeys = DB.getTableKeys(subZone.getIndex() & 0x7FFFFFFF);
        } else { // real zone layout
            int table;
            if ((table = DB.getTableNumber((String) rec[3])) >= 0)
                tableKeys = DB.getTableKeys(table);
            else {
                Layout layout = Main.db.getLayout(rec);
                if (layout != null) {
                    int[] keys = layout.getKeys();
                    if (keys != null) {
                        // A layout's keys get 0 put in front of them, e.g. keys {3,5} become
                        // tableKeys {0,3,5}.
                        tableKeys = new int[keys.length + 1];
                        tableKeys[0] = 0;
                        System.arraycopy(keys, 0, tableKeys, 1, keys.length);
                    }
                }
                // If there is no layout or no keys, grouping falls back to field 1 alone.
                if (tableKeys == null) {
                    tableKeys = new int[1];
                    tableKeys[0] = 1;
                }
            }
        }
    }

    /** Apply the zone value to all the lists of this tab. */
    private void applyZone(Object[] rec, boolean save) {
        if (save) { // save widths
            Layout layout = searchList.getZoneLayout();
            if (layout != null)
                Main.ui.saveWidths(searchList, layout);
        }
        searchList.setZone(rec);
        andOrList.clear();
        int cols = searchList.getColumns();
        for (int i = 0; i < cols; i++) {
            TextEditBase edit = searchList.getTextEdit(i);
            edit.setPopup(12, this);
            // These prefix characters are the operator symbols a condition cell may start with.
            edit.setPrefixChars("!=<>~");
        }
        Layout layout = (Layout) rec[10];
        searchList.setWidths(layout.widths);
        if (save) { // save widths
            layout = resultsList.getZoneLayout();
            if (layout != null)
                Main.ui.saveWidths(resultsList, layout);
        }
        resultsList.setZone(rec);
        boolean isPeers = Main.db.isPeerOriented(rec);
        int mode = isPeers ? 0 : 1;
        // The copy button is found by its current caption and given the other caption; nothing
        // changes when neither caption is on show.
        AbstractButton get = getButton(this, COPY_NAMES[mode]);
        if (get != null)
            get.setText(COPY_NAMES[(mode + 1) % 2]);
        // Peer zones, and user-oriented zones that are not file-oriented, count as chat-like.
        boolean isUserOriented = !Main.db.isPeerOriented(rec)
                && (!Main.db.isUserOriented(rec) || Main.db.isFileOriented(rec));
        int playM = isUserOriented ? 1 : 0;
        AbstractButton playB = getButton(this, PLAY_NAMES[playM]);
        if (playB != null)
            playB.setText(PLAY_NAMES[(playM + 1) % 2]);
    }

    /* Return this containers get button or null if not found. */
    private JButton getButton(Container container, String text) {
        int count = container.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component c = container.getComponent(i);
            if (c instanceof JButton) {
                if (text.equals(((JButton) c).getText()))
                    return (JButton) c;
            } else if (c instanceof Container) {
                JButton button = getButton((Container) c, text);
                if (button != null)
                    return (button);
            }
        }
        return (null);
    }

    /* Set the record of this tab. */
    public void setRecord(Object[] rec) {
    }

    /** Can I display this record? */
    public boolean match(Object[] searchRec, Object[] rec) {
        return resultsList.zone[3].equals(searchRec[3]);
    }

    /** Save data before terminating. */
    public void save() {

        // Save the column information.
        if (!resultsList.widthsChanged)
            return;
        Layout layout = resultsList.getZoneLayout();
        if (layout != null)
            Main.ui.saveWidths(resultsList, layout);
    }

    /** My internat tab name. */
    public String getName() {
        return (TITLE);
    }

    /** My human readable name. */
    public String getTitle() {
        return UserInterface.toDisplayZone(zone) + " - " + TITLE;
    }

    /**
     * Search for records in the given zone.
     *
     * @param zone
     *          The zone to search.
     *
     * @return The records chosen by the user.
     */
    public static Vector search(Object[] zone) {
        return search(zone, "Local search in " + zone[3], true);
    }

    /**
     * Search for records in the given zone.
     *
     * @param zone
     *          The zone to search.
     * @param title
     *          The window title for the search.
     * @param multiple
     *          Whether multiple records should be returned.
     *
     * @return The records chosen by the user.
     */
    public static Vector search(Object[] zone, String title, boolean multiple) {
        return search(zone, title, multiple, true, null);
    }

    /**
     * Search for records in the given zone.
     *
     * @param zone
     *          The zone to search.
     * @param title
     *          The window title for the search.
     * @param multiple
     *          Whether multiple records should be returned.
     * @param modal
     *          Whether this window should block further execution until it is
     *          closed.
     * @param queryCallback
     *          The external routine to run the query.
     *
     * @return The records chosen by the user.
     */
    public static Vector search(Object[] zone, String title, boolean multiple, boolean modal, QueryCallback queryCallback) {
        SearchResultsTab tab = new SearchResultsTab(queryCallback == null, queryCallback);
        tab.setVisible(true);
        tab.init(4, new GridBagLayout(), null);
        try {
            tab.resultsList.setMultipleMode(multiple);
        } catch (PropertyVetoException e) {
        }
        tab.setZone(zone);
        tab.setMinimal(false);
        Frame window;
        if (modal)
            window = Main.ui.getLastActive(-1) instanceof Frame
                    ? (Frame) Main.ui.getLastActive(-1) : Main.getBestFrame();
        else
            window = null;
        Main.ui.newWindow(title, tab, modal, window);
        return tab.resultsList.getSelectedRecords();
    }

    /** Return the query callback for all my searches. */
    public QueryCallback getQueryCallback() {
        if (queryCallback != this)
            return queryCallback;
        else
            return this;
    }

    /**
     * Returns true if the two records match given these search parameters.
     *
     * @param rec1
     *          The first record
     * @param rec2
     *          The second record.
     * @param zone
     *          The zone of the records
     * @param keys
     *          The fields that can be used.
     *
     * @return Whether the records match.
     */
    public boolean match(Object[] rec1, Object[] rec2, Object[] zone, int[] keys) {
        if (Main.db.isFileOriented(zone)) {
            // Two file records match only if both have a non-null field 9 and the values are
            // equal.
            return (rec1[9] != null && rec2[9] != null && rec1[9]
                    .equals(rec2[9]));
        } else
            try {
                if (Main.db.isPeerOriented(zone)) {
                    int flags = Util.intValue(rec1[14]);
                    if (flags != Util.intValue(rec2[14]))
                        return (false);
                    // Peers must share flag 14. The subprotocol mask then says whether field 3
                    // (bit 1) and field 4 (bit 2) must also be equal; a null field in rec1 is
                    // skipped.
                    int mask = ((SubOwner) DefaultProtocol.getSubprotocol(flags)).peerQueryFields(flags);
                    boolean fail = false;
                    if (rec1[3] != null && (mask & 1) != 0)
                        fail = !rec1[3].equals(rec2[3]);
                    if (!fail && rec1[4] != null && (mask & 2) != 0)
                        fail = !rec1[4].equals(rec2[4]);
                    return (!fail);
                } else {
                    for (int i = 0; i < keys.length; i++) {
                        // A null key field counts as equal to a null or to a numeric zero, in
                        // either direction; otherwise the values must be equal.
                        if (rec1[keys[i]] == null ? rec2[keys[i]] != null
                                && !(rec2[keys[i]] instanceof Number && Util.intValue(rec2[keys[i]]) == 0) : !rec1[keys[i]]
                                        .equals(rec2[keys[i]]) || (rec2[keys[i]] == null && rec1[keys[i]] instanceof Number && Util
                                        .intValue(rec1[keys[i]]) == 0))
                            return false;
                    }
                    return true;
                }
            } catch (Exception e) {
            }
        return false;
    }

    /** Return the key fields used to group the results of the given tab. */
    static int[] getTableKeys(SearchResultsTab tab) {
        return tab.tableKeys;
    }

    /** Return the matcher used to group the results of the given tab. */
    static QueryResultMatch getQueryResultMatch(SearchResultsTab tab) {
        return tab.queryResultMatch;
    }
}
