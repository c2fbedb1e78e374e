package pexit.rss;

import java.awt.Image;
import java.net.URL;
import java.util.Vector;

import pexit.ChatTab;
import pexit.ChatViewer;
import pexit.DB;
import pexit.DefaultDB;
import pexit.Hyperlink;
import pexit.ImageIcon;
import pexit.Main;
import pexit.UserInterface;

/** This class corresponds to a single RSS newsfeed.
 *  It fetches the feed stream from the host and
 *  reads the news topics into the message window. */
public class Channel {
    private Object[] rec;
    private Object[] searchRec;
    private Vector items = new Vector();
    private boolean hasnews;
    private ImageIcon icon;
    private Parser parser;
    boolean done;

    /** Create a channel from the given database record. */
    public Channel(Object[] rec) {
        this.rec = rec;
    }

    /** Create a newly minted feed stored in the database
     *  under this title and URL address. */
    public Channel(String title, String url) {
        rec = Client.newPeer(title==null ? null : title.trim(), url==null ? null : url.trim());
    }

    /** Fetch news from this channel. */
    public void update() {
        fetchNews();
    }

    /** Get the database record of this channel. */
    public Object[] getRecord() {
        return rec;
    }

    /** Get the name of the channel. */
    public String getName() {
        return (String)rec[3];
    }

    /** Set the name of the channel. */
    public void setName(String name) {
        rec[3] = name;
    }

    /** Get the URL of the news source */
    public String getURL() {
        return (String)rec[4];
    }

    /** Set the URL of the news source */
    public void setURL(String url) {
        rec[4] = url;
    }

    /** Get the Web site's URL. */
    public String getLink() {
        return (String)rec[6];
    }

    /** Set the Web site's URL. */
    public void setLink(String url) {
        rec[6] = url==null ? null : url.trim();
    }

    /** Get the title of the news feed. */
    public String getTitle() {
        return DB.getOption(rec, 19, "title");
    }
    /** Set the title of the news feed. */
    public void setTitle(String title) {
        DB.setOption(rec, 19, "title", title==null ? null : title.trim());
    }

    /** Get the description of this feed. */
    public String getDescription() {
        return (String)rec[5];
    }
    /** Set the description of this feed. */
    public void setDescription(String desc) {
        rec[5] = desc==null ? null : desc.trim();
    }

    /** Get the icon of this channel. */
    public ImageIcon getIcon() {
        return icon;
    }

    /** If a site has a textinput section, we can search the site. */
    public void setTextInput(String title, String description, String queryName, String queryURL) {
        searchRec = Main.db.newRecord("/Search/File");
        searchRec[3] = title==null ? "" : title.trim();
        searchRec[4] = description==null ? "" : description.trim();
        if (queryURL != null) {
            if (queryName==null) {
                queryName = "";
            }
            searchRec[8] = queryURL.trim()+"?"+queryName.trim()+"=";
        }
    }

    /** If we do a search on this site, we'll use this title. */
    public String getTextInputTitle() {
        // These getters read searchRec, which stays null until a textinput section has been
        // parsed.
        return (String)searchRec[3];
    }

    /** If we do a search on this site, we'll use this description. */
    public String getTextInputDescription() {
        return (String)searchRec[4];
    }

    /** If we do a search on this site, we'll use this query string. */

    public String getTextInputQuery() {
        return (String)searchRec[8];
    }

    /** Get the next set of headlines from this channel. */
    public void fetchNews() {
        // A channel with no feed URL in its record is never fetched.
        if (rec[4] != null) {
            // The parser and the chat viewer lookup happen only on the first fetch; later fetches
            // reuse the same parser.
            if (parser == null) {
                parser = new Parser(this);
                ChatTab.getChatViewer(Client.rssZoneName, DefaultDB.toUser(rec), false);
            }
            parser.parse();
        }
    }

    /** Add an article to the news */
    public void addItem(String title, String link, String description) {
        // Duplicates are detected by link alone, so a repeated article with a new title or
        // description is still dropped; items only grows and is never cleared for the life of the
        // channel.
        if (items.indexOf(link) >= 0) {
            return;
        }
        if (title != null) {
            if (Main.chatManager != null) {
                // The chat manager may rewrite the title or return null to veto it; a null title
                // skips it before its link is recorded, so it is offered again on the next fetch.
                title = Main.chatManager.received(System.currentTimeMillis(), null, Client.TITLE, DefaultDB.toUser(rec), null, Main.getMyUser(), "text/plain", title, null, -1, false);
            }
            if (title == null) {
                return;        // Plugin rejected this comment.
            }
        }
        // The link is recorded only once the item is shown, so an item that arrives while no chat
        // window is open is offered again on the next fetch.
        ChatViewer chat = ChatTab.getChatViewer(Client.rssZoneName, DefaultDB.toUser(rec), false);
        if (chat == null) {
            return;
        }
        items.addElement(link);
        if (description==null) {
            description = "";
        }
        Vector urlList = new Vector(1);
        // A null title or link reaching this point throws on trim; an item with no title element
        // is one case.
        urlList.addElement(new Hyperlink(title.trim(), link.trim()));
        String comment = description.trim();
        if (comment.length() > 0) {
            // A non-empty description is joined after the headline with " - "; an empty one adds
            // nothing.
            comment = " - " + comment;
        }
        chat.append(comment, urlList, 28);
        UserInterface.showAlert(Client.rssZoneName, rec, 5, true);
    }

    /** Set the icon from the image at this URL. */
    public void setIcon(String url) {
        // Any bad URL or image load failure is ignored and the existing icon is kept.
        try {
            setIconFromImageIcon(new ImageIcon(new URL(url.trim())));
        }
        catch (Exception ex) {
        }
    }

    public void setIconFromImageIcon(ImageIcon i) {
        // The cast assumes the pexit icon type extends the Swing icon; the image is shrunk to 16
        // by 16 pixels for use as a small channel icon.
        Image img = ((javax.swing.ImageIcon)i).getImage().getScaledInstance(16, 16, Image.SCALE_FAST);
        icon = new ImageIcon(img);
    }

    /** Provide the name of the channel for selection combos. */
    public String toString() {
        return getName();
    }

    /**
     * This overloads equals for Channel arguments only and compares names; it does not override
     * Object.equals, so Vector lookups do not use it.
     */
    public boolean equals(Channel chan) {
        return getName().equals(chan.getName());
    }
}
