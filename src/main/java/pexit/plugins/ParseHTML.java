/*
 * Pulls a page's title and its description and author meta values out of an HTML file into the
 * record's field array, reading one character at a time. parse builds the current tag text, reacts
 * to <title>, <meta and </head>, and stops at </head> or end of file. A missing file or a read
 * error yields 0, or 1 when oper is -2; every other exit yields 1.
 */
package pexit.plugins;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import pexit.DefaultPlugin;
import pexit.Parser;

public class ParseHTML extends DefaultPlugin implements Parser {

  public String getSuffixes() {
    return ".html";
  }

  public int parse(Object[] fields, int oper) {
    // Slot 8 holds the path to read; slot 3 receives the title, 4 the description and 5 the
    // author.
    String filename = (String) fields[8];
    String tag = "", name = "", content = "", value = "", keywords;
    boolean inTag = false;
    int temp;
    int fail = oper == -2 ? 1 : 0;
    Reader reader;

    try {
      reader = new BufferedReader(new FileReader(filename));
    } catch (FileNotFoundException e) {return(fail);}
    try {
      do {
        temp = reader.read();
        // Whitespace inside a tag is dropped, so "< title >" also matches "<title>"; text outside
        // tags never changes tag.
        if ((char) temp == '<') {
          inTag = true;
          tag = "<";
        } else if ((char) temp == '>') {
          inTag = false;
          tag += ">";
        } else if (inTag && !Character.isWhitespace((char) temp)) tag += (char) temp;
        if (tag.equalsIgnoreCase("<title>")) {
          // The title runs up to the next '<' or end of file; that '<' is already consumed, so tag
          // is reset to "<" to let the closing tag keep accumulating.
          temp = reader.read();
          StringBuffer bd = new StringBuffer();
          while ((char) temp != '<' && temp != -1) {
            bd.append((char) temp);
            temp = reader.read();
          }
          fields[3] = bd.toString();
          inTag = true;
          tag = "<";
        } else if (tag.equalsIgnoreCase("</head>")) {
          reader.close();
          return 1;
        } else if (tag.equalsIgnoreCase("<meta")) {
          // Small state machine over the meta tag's name="value" attributes
          int state = 1, lastVal = -1;
          name = "";
          content = "";
          do {
            temp = reader.read();
            if (temp == -1) state = 5;
            switch (state) {
              case 1:
                // continue jumps to the loop test, so whitespace and a closing '>' are consumed
                // without starting a name; tag is reused here to hold the attribute name.
                if (Character.isWhitespace((char) temp)) continue;
                if ((char) temp == '>') {
                  state = 5;
                  continue;
                }
                tag = "" + (char) temp;
                state = 2;
                break;
              case 2:
                if (Character.isWhitespace((char) temp)) continue;
                if ((char) temp == '=') {
                  state = 3;
                  continue;
                }
                tag += (char) temp;
                break;
              // State 3 drops every character until a double quote starts the value.
              case 3:
                if ((char) temp == '"') {
                  state = 4;
                  value = "";
                }
                break;
              case 4:
                // Tabs and line breaks are dropped and repeated spaces collapse to one, so
                // content="A  big\n page" gives "A big page".
                if (Character.isWhitespace((char) temp) && !Character.isSpaceChar((char) temp)) continue;
                if ((char) lastVal == ' ' && (char) temp == ' ') continue;

                // Only name and content values are kept; the closing quote returns to state 1 for
                // the next attribute.
                if ((char) temp == '"') {
                                                  if (tag.equalsIgnoreCase("name"))
                                                    name = value;
                                                  else if (tag.equalsIgnoreCase("content"))
                                                    content = value;
                                                  state = 1;
                                                } else
                                                  value += (char) temp;
                lastVal = temp;
            }
          } while (state != 5);
          // name and content start empty for each meta tag, so a tag lacking either stores nothing
          // from an earlier one.
          if (name.equalsIgnoreCase("description"))
            fields[4] = content;
          else if (name.equalsIgnoreCase("keywords")) keywords = content;
          else if (name.equalsIgnoreCase("author")) fields[5] = content;
        }
      } while (temp != -1);
      reader.close();
    } catch (IOException e) {
      return fail;
    }
    return(1);
  }

}
