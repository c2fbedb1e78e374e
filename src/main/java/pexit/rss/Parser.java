/*
 * Reads one RSS document from a channel's URL with a SAX parser and passes what it finds to that
 * Channel. Flags mark whether the current text lies inside a channel, item, image or textinput
 * section, and inElement marks the child element (title, link, and so on). characters() adds text
 * to the matching field. endElement() then delivers each item, the icon, the channel details and
 * the search box as their sections close. One Parser serves a Channel for all its fetches, and
 * parse() resets the channel-level fields before each one.
 */
package pexit.rss;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import pexit.Main;

/** This class parses RSS feeds and passes the channel data,
 *  the items, the image and the text input to a channel. */
public class Parser extends DefaultHandler {
    /** Class name of an optional custom entity resolver. */
    private static String resolverClass = null;

    /** States */
    private static final int NONE = 0;
    /**
     * Values of inElement; NONE means the text is ignored.
     */
    private static final int TITLE = 1;
    private static final int LINK = 2;
    private static final int NAME = 3;
    private static final int DESC = 4;
    private static final int URL = 5;

    /**
     * Built once in the constructor and reused by each parse() call.
     */
    private SAXParser parser;
    private Channel channel;
    /**
     * Text gathered for the current item or textinput section, and the first image URL seen in
     * this fetch.
     */
    private String title, link, desc, name, iconURL;
    private int inElement;
    private boolean inImage, inChannel, inItem, inTextInput;
    private String channelTitle, channelLink, channelDescription;

    /** Create a parser that feeds the given channel. */
    public Parser(Channel channel) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Do not resolve external entities or DTDs in downloaded feeds.
            setFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // External entities and DTD loading are switched off before the parser is built.
            setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
            setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser = factory.newSAXParser();
        }
        catch (Exception ex) {
            // If this fails, parser stays null, and each later parse() ends in its catch and logs
            // an error.
            Main.log(5,"Error initializing SAXParser: "+channel);
        }
        if (resolverClass != null) {
            try {
                // The resolver is created through its no-argument constructor. On any failure only
                // a log line is written, and the parser is kept without it.
                EntityResolver r = (EntityResolver)Class.forName(resolverClass).newInstance();
                parser.getXMLReader().setEntityResolver(r);
            }
            catch (Exception|NoClassDefFoundError ex) {
                Main.log(5, "Failed to establish resolver: "+resolverClass);
            }
        }
        this.channel = channel;
    }

    /**
     * Features the factory does not support are skipped quietly, so the parser is still built with
     * the others.
     */
    private static void setFeature(SAXParserFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        }
        catch (Exception ex) {
        }
    }

    public void parse() {
        // Per-fetch channel fields start empty, so a fetch stores only what this document
        // contains.
        iconURL = null;
        channelTitle = "";
        channelLink = "";
        channelDescription = "";
        InputSource in = null;
        try {
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(this);
            reader.setDTDHandler(this);
            reader.setErrorHandler(this);
            in = new InputSource(channel.getURL());
            // The URL is the input's system id, so the reader downloads the feed itself. Items
            // delivered before an error stay added.
            reader.parse(in);
        }
        catch (Exception ex) {
            // Any network or XML error is logged with the channel's name, which Channel.toString
            // returns.
            Main.log(5, "Error while fetching channel: "+channel);
        }
    }

     public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, Attributes attributes) {
        // Reset on every start tag, so text inside unrecognised elements is dropped. Names are
        // compared exactly, including case.
        inElement = NONE;
        if (qName.equals("item")) {
            // Item fields are cleared so nothing carries over from the previous item.
            title = link = desc = "";
            inItem = true;
            return;
        }
        if (qName.equals("image")) {
            inImage = true;
            return;
        }
        if (qName.equals("channel")) {
            inChannel = true;
            return;
        }
        if (qName.equals("textinput")) {
            title = link = desc = name = "";
            inTextInput = true;
            return;
        }
        if (qName.equals("title"))
            inElement = TITLE;
        else if (qName.equals("link"))
            inElement = LINK;
        else if (qName.equals("description"))
            inElement = DESC;
        else if (qName.equals("name"))
            inElement = NAME;
        else if (qName.equals("url"))
            inElement = URL;
    }

    public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName) {
        // Cleared so whitespace between a closing tag and the next tag is not added to any field.
        inElement = NONE;
        if (qName.equals("item")) {
            // Channel.addItem skips links it has already shown, so refetching the same feed does
            // not repeat headlines.
            channel.addItem(title, link, desc);
            inItem = false;
            return;
        }
        if (qName.equals("image")) {
            // The icon is set only while the channel has none, so the first image found stays for
            // later fetches.
            if (channel.getIcon()==null && iconURL!=null)
                channel.setIcon(iconURL);
            inImage = false;
            return;
        }
        if (qName.equals("channel")) {
            channel.setTitle(channelTitle);
            channel.setLink(channelLink);
            channel.setDescription(channelDescription);
            inChannel = false;
            return;
        }
        if (qName.equals("textinput")) {
            // The textinput's link is passed as the query URL and its name as the query parameter.
            channel.setTextInput(title,desc,name,link);
            inTextInput = false;
            return;
        }
    }

     public void characters(char[] chars, int offset, int length) {
        // Sections are checked innermost first: inChannel stays true inside items and images, so
        // checking it earlier would send item text to the channel fields.
        if (inTextInput) {
            switch (inElement) {
                case TITLE:
                    // SAX may split one text run across several calls, so pieces are appended. For
                    // example, "Tech " and "News" give "Tech News".
                    title +=  (new String(chars,offset,length));
                    break;
                case LINK:
                    link +=  (new String(chars,offset,length));
                    break;
                case DESC:
                    desc +=  (new String(chars,offset,length));
                    break;
                case NAME:
                    name +=  (new String(chars,offset,length));
                    break;
            }
        }
        else if (inImage) {
            // Only the first chunk of the first url element in the image is kept.
            if (inElement==URL && iconURL==null)
                iconURL = new String(chars,offset,length);
        }
        else if (inItem) {
            // An item has no name field, so NAME text inside an item is dropped.
            switch (inElement) {
                case TITLE:
                    title +=  (new String(chars,offset,length));
                    break;
                case LINK:
                    link +=  (new String(chars,offset,length));
                    break;
                case DESC:
                    desc +=  (new String(chars,offset,length));
                    break;
            }
        }
        else if (inChannel) {
            // Reached only outside items, images and textinput, so this text describes the feed
            // itself.
            switch (inElement) {
                case TITLE:
                    channelTitle +=  (new String(chars,offset,length));
                    break;
                case LINK:
                    channelLink +=  (new String(chars,offset,length));
                    break;
                case DESC:
                    channelDescription +=  (new String(chars,offset,length));
                    break;
            }
        }
    }

     /** Set the class name of an entity resolver which
     *  parsers created afterwards will use. */
    public static void setResolverClass(String resolverClassName) {
        // Static, so it affects only Parsers constructed after this call; existing ones keep their
        // resolver.
        Parser.resolverClass = resolverClassName;
    }
}
