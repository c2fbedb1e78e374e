/*
 * Shows modal Swing dialogs and hands the user's response back through static fields. Each public
 * static method fills in defaults and calls showBox, which finds the enclosing Window and builds a
 * MessageBox; init picks a layout by mode (0 choice, 1 buttons only, 2, 3, 5 and 6 logon fields, 4
 * file name) and calls show, which blocks while the modal box is up. Buttons, keys and window
 * closing all end in done, which gathers field or selection text into answer, stores the button
 * index in result and disposes the box. Because answer, result, kind and defaultResult are static,
 * each call reads what the last finished box left there.
 */
package pexit.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
* Very simple dialogs used to build more complex dialogs or just to get one line of input
* 
* The static methods form the public interface to the MessageBox class; they show a modal
* dialog of the requested kind and return the user's response
*/

public class MessageBox extends JDialog {
   /**
    * Result for the first button and for Enter in a single text field; also the mode number of the
    * choice layout.
    */
   public static final int IDOK = 0;
   /**
    * Result for Escape, for window closing and for any button labelled cancel in any case; done
    * leaves answer null for it.
    */
   public static final int IDESCAPE = -1;
   public static final String logonTitle = "DataBase Logon";
   /**
    * Last character typed in a box other than Enter or Escape, written by BoxKeyListener and
    * cleared whenever a box is built.
    */
   public static char magic=0;
   /**
    * Cleared by showBox and set by done once a box has closed.
    */
   static boolean finished;
   /**
    * Button index of the last finished box, or IDESCAPE; confirm returns it.
    */
   static int result = IDESCAPE;
   /**
    * Text read from the last finished box, null when it was escaped or cancelled; several fields
    * are joined by newlines.
    */
   static String answer;
   /**
    * Result for which done, as for IDESCAPE, gathers no answer; init sets it to IDESCAPE for every
    * new box.
    */
   static int defaultResult;
   /**
    * Layout mode of the current box, read by layoutLogon to choose labels and field types and by
    * done to spot the Search button.
    */
   static int kind;
   /**
    * Logon and file fields; done joins whichever are non-null in the order database, main, second.
    */
   private JTextField databaseField, mainField, secondField;
   private JTextField focusField;
   /**
    * Set only when two or more choices are given; done reads its selected item when there is no
    * main field.
    */
   private MyChoice choice;
   /**
    * Estimated height in text lines, set by the layout methods and turned into pixels by
    * fixContainer in addNotify.
    */
   private int rows;
   /**
    * JFileChooser dialog type and start directory used by the Search button in mode 4.
    */
   private int dialogType;
   private String fileDirectory;
   /**
    * Window the box was built for; init centers on its bounds.
    */
   private static Window owner;
   /**
    * Colors applied to every box built after they are set; a null background falls back to
    * SystemColor.control.
    */
   private static Color fg, bg;
   /**
    * First the message panel, then replaced by the field and button panels, so each layout sets
    * constraints on it right after it is created.
    */
   JPanel panel;
   /**
    * Size from the previous reshape, 0 before the first, used to keep the box centered as it
    * grows.
    */
   private int lastWidth, lastHeight;

	/**
	 * Builds, lays out and shows the box; when modal, the constructor does not return until the
	 * box is disposed.
	 */
	public MessageBox(Frame parent, String title, String message, String[] choices, 
				String[] buttons, int choiceDefault, int mode, boolean modal) {
		super(parent, title, modal);

		init(parent,title,message,choices,buttons,choiceDefault,mode,modal);
	}//constructor

	public MessageBox(Dialog parent, String title, String message, String[] choices, 
				String[] buttons, int choiceDefault, int mode, boolean modal) {
		super(parent, title, modal);

		init(parent,title,message,choices,buttons,choiceDefault,mode,modal);
	}//constructor


	//centers the MessageBox on its owner or the screen
	private void init(Window parent, String title, String message, String[] choices,
				String[] buttons, int choiceDefault, int mode, boolean modal) {
		// A fresh box starts with no recorded key.
		magic=0;
	   // Null buttons become Ok and Cancel, since every layout passes buttons to addButtons, which
	   // reads buttons.length.
	   if(buttons == null) {
		   String[] defaults = {"Ok", "Cancel"};
		   buttons = defaults;
	   }
	   kind = mode;
	   owner = parent;

		//center the MessageBox
	   Rectangle bounds=null;
		if(owner != null) {
			bounds = owner.getBounds();
		}
		// An owner under 100 pixels in either direction, or no owner at all, is replaced by the
		// whole screen.
		if((owner == null) || bounds.width < 100 || bounds.height < 100) {
			bounds = new Rectangle( new Point(0, 0), getToolkit().getScreenSize());
		}
		// The location is set to the center point itself; reshape then moves the corner back by
		// half the box size. On a 1920x1080 screen the box is placed at 960,540, and sizing it to
		// 300x200 moves it to 810,440.
		bounds.x += bounds.width/2;
		bounds.y += bounds.height/2;
	   setLocation(bounds.x, bounds.y);

	   addWindowListener(new MessageBoxListener(this));

	   defaultResult = IDESCAPE;

	   //pexit MessageBoxes use only grid bag layouts
	   switch(kind) {
	   case IDOK: layoutChoice(message, choices, choiceDefault, buttons);
	      break;
	   case 1:  layoutMessage(message, buttons);
	      break;
	   // Modes 2, 3, 5 and 6 share one layout; layoutLogon reads kind to pick labels and field
	   // types.
	   case 2:
		case 3:
		case 5:
		case 6: layoutLogon(message, choices, buttons);
	      break;
	   case 4:  layoutFileName(message, choices, buttons);
	      break;
	   }

	   if(fg != null) {
	   	setForeground(fg);
	   }
	   setBackground(bg!=null?bg:SystemColor.control);

	   addFocusListener(new SymFocus(this));

	   // For modal boxes this blocks until done calls dispose, so showBox returns only after
	   // answer and result are stored.
	   show();
	}//init


	public static void setDefaultForeground(Color fg) {
		MessageBox.fg = fg;
	}

	public static void setDefaultBackground(Color bg) {
		MessageBox.bg = bg;
	}

	/**
	 * Converts any component into its nearest Window ancestor and builds a modal box for it, using
	 * the Dialog constructor for dialogs and the Frame one otherwise, where null means no owner.
	 */
	private static final void showBox(Component owner, String title, String message, String[] choices, String[] buttons, int choiceDefault, int mode) {
		finished = false;
		if(!(owner instanceof Window)) {
			// The Window class is looked up once and cached in windowClass; a null component
			// yields a null owner.
			owner = (Component)SwingUtilities.getAncestorOfClass(windowClass==null?(windowClass=classForName("java.awt.Window")):windowClass,owner);
		}
		if(owner instanceof Dialog) {
			new MessageBox((Dialog)owner,title, message, choices, buttons, choiceDefault, mode, true);
		} else {	//if owner still null create a null frame
			new MessageBox((Frame)owner,title, message, choices, buttons, choiceDefault, mode, true);
		}
	}//showBox


	//redirect messages to more specific versions of methods
	public static String ask(Component parent, String title, String message, String choice) {
	   // layoutChoice shows a one-element array as an editable text field prefilled with that
	   // string.
	   String [] copy = new String [1];
	   copy[0] = choice;
	   return ask(parent, title, message, copy, IDESCAPE);
	}

	/**
	 * Returns the typed or selected text, or null after Escape, Cancel or closing; choiceDefault
	 * picks the preselected entry and a negative one selects none.
	 */
	public static String ask(Component parent, String title, String message, String[] choices, int choiceDefault) {
		showBox(parent, title, message, choices, null, choiceDefault, IDOK);
	   return answer;
	}

	public static String ask(Component parent, String title, String message, String[] choices) {
	   return ask(parent, title, message, choices, IDESCAPE);
	}

	/**
	 * Like the form above with caller-chosen buttons; any button not labelled cancel returns the
	 * text.
	 */
	public static String ask(Component parent, String title, String message, String[] choices, String[] buttons) {
		showBox(parent, title, message, choices, buttons, IDESCAPE, IDOK);
	   return answer;
	}

	/**
	 * Returns an Integer button index or IDESCAPE together with the answer, so callers with
	 * several buttons can tell which one accepted the text.
	 */
	public static Object[] askConfirm(Component parent, String title, String message, String[] choices, String[] buttons) {
		showBox(parent, title, message, choices, buttons, IDESCAPE, IDOK);
		return new Object[] {new Integer(result),answer};

	}

	/**
	 * Shows only the message and buttons and returns the pressed button's index, or IDESCAPE for
	 * Cancel, Escape or closing; with null buttons the box shows Ok and Cancel, giving 0 or
	 * IDESCAPE.
	 */
	public static int confirm(Component parent, String title, String message, String[] buttons) {
		defaultResult = buttons == null ? 1 : buttons.length - 1;	//the last button counts as the default result
		showBox(parent, title, message, null, buttons, IDESCAPE, 1);
	   return result;
	}

	public static int confirm(Component parent, String title, String message) {
	   return confirm(parent, title, message, null);
	}

	/**
	 * error, confirmError, warning and message are confirm with fixed titles and buttons; a null
	 * parent centers the box on the screen.
	 */
	public static int error(Component parent, String error) {
		String[] buttons = {"Ok"};
		return confirm(parent, "Error", error, buttons);
	}

	public static int error(String error) {
	   return error((Component)null, error);
	}

	public static int confirmError(Component parent, String error) {
		String[] buttons = {"Ok", "Cancel"};
		return confirm(parent, "Error", error, buttons);
	}

	public static int confirmError(String error) {
	   return confirmError((Component)null, error);
	}
	
	public static int warning(Component parent, String warning) {
		String[] buttons = {"Ok"};
		return confirm(parent, "Warning", warning, buttons);
	}
	
	public static int warning(String warning) {
		return warning(null,warning);
	}
	
	public static int message(Component parent, String title, String message) {
		String[] buttons = {"Ok"};
	   return confirm(parent, title, message, buttons);
	}

	public static int message(Component parent, String message) {
	   return message(parent, "Message", message);
	}

	public static int message(String message) {
	   return message((Component)null, message);
	}

	/**
	 * Splits defaultItems at its first two newlines into database, user and password, leaving
	 * missing parts null; "db\nuser" gives db, user and null. The answer is the three field texts
	 * joined by newlines, or null if cancelled.
	 */
	public static String DBLogon(Component parent, String title, String message, String defaultItems ) {
		String[] defaults = new String[3], buttons;
		int pos;
		if(defaultItems != null) {
			if((pos = defaultItems.indexOf('\n')) >= 0) {
				defaults[0] = defaultItems.substring(0,pos);
				defaultItems = defaultItems.substring(pos+1);
				if((pos=defaultItems.indexOf('\n')) >= 0) {
					defaults[1] = defaultItems.substring(0,pos);
					defaults[2] = defaultItems.substring(pos+1);
				} else {
					defaults[1] = defaultItems;
				}
			} else {
				defaults[0] = defaultItems;
			}
		}

		String[] buttonDefault = { "Ok", "Cancel"};
		buttons = buttonDefault;
		defaultResult = 1;	//not cancel - see confirm(Component, String, String, String[])
		showBox(parent, title, message, defaults, buttons, IDESCAPE, 2);
	   return answer;
	}

	/**
	 * Logon with the standard title and empty fields.
	 */
	public static String DBlogon() {
	   return DBLogon(null, logonTitle, null, null);
	}

	/**
	 * Splits defaultItems at its first newline into the main and second field, so "user\npw" fills
	 * both and "user" only the first. The two-element array makes layoutLogon leave out the
	 * database field, and init turns the null buttons into Ok and Cancel.
	 */
	private static String askTwoLines(Component parent, String title, String message, String defaultItems, int logonType) {
		String[] defaults = new String[2], dontCare;
		int pos;

		if(defaultItems != null) {
			if((pos = defaultItems.indexOf('\n')) >= 0) {
				defaults[0] = defaultItems.substring(0,pos);
				defaults[1] = defaultItems.substring(pos+1);
			} else {
				defaults[0] = defaultItems;
			}
		}

		dontCare = null;
		defaultResult = 1;	//not cancel - see confirm(Component, String, String, String[])
		showBox(parent, title, message, defaults, dontCare, IDESCAPE, logonType);
	   return answer;
	}

	/**
	 * Mode 2 asks for user name and password, answered as "user\npassword".
	 */
	public static String logon(Component parent, String title, String message, String defaultItems) {
		return askTwoLines(parent,title,message,defaultItems,2);
	}

	public static String logon() {
	   return logon(null, "Logon", null, null);
	}

	public static String logon(String item) {
	   return logon(null, "Logon", null, item);
	}

	/**
	 * Mode 5 asks for a password and its repeat, answered as both texts joined by a newline.
	 */
	public static String password(Component parent, String title, String message, String defaults) {
		return askTwoLines(parent, title, message, defaults, 5);
	}

	/**
	 * Mode 6 shows only the password field, so the answer is that single text.
	 */
	public static String passwordOnce(Component parent, String title, String message, String defaults) {
		return askTwoLines(parent, title, message, defaults, 6);
	}

	/**
	 * Same splitting as askTwoLines, with mode 3 labelling the fields Server and Application;
	 * answered as "server\napplication".
	 */
	public static String connection(Component parent, String title, String message, String defaultItems) {
		String[] defaults = new String[2], dontCare;
		int pos;

		if(defaultItems != null) {
			if((pos = defaultItems.indexOf('\n')) >= 0) {
				defaults[0] = defaultItems.substring(0,pos);
				defaults[1] = defaultItems.substring(pos+1);
			} else {
				defaults[0] = defaultItems;
			}
		}

		dontCare = null;
		defaultResult = 1;	//not cancel - see confirm(Component, String, String, String[])
		showBox(parent, title, message, defaults, dontCare, IDESCAPE, 3);
	   return answer;
	}

	public static String connection() {
	   return connection(null, "Connection", null, null);
	}

	public static String connection(String item) {
	   return connection(null, "Connection", null, item);
	}

	/**
	 * A null defaultItem goes straight to a JFileChooser of type mode and returns the absolute
	 * path, or null unless the user approves. Otherwise mode 4 shows a text field with Ok, Cancel
	 * and Search..., where Search opens the chooser in directory and copies the chosen path into
	 * the field.
	 */
	public static String askFileName(Frame parent, String title, String message, String defaultItem, String directory, int mode) {
		String[] defaults = new String[3], buttons;
		if (defaultItem == null) {
			JFileChooser jf = new JFileChooser(directory);
	   	jf.setDialogTitle(title);
	   	jf.setDialogType(mode);
			// The message appears as the chooser's accessory label.
			if (message != null) {
				JLabel info = new JLabel(message);
				jf.setAccessory(info);
			}

			// A null button text lets the chooser use the default for its dialog type.
			if(jf.showDialog(parent,null)!=JFileChooser.APPROVE_OPTION) {
				return null;
			}
			return jf.getSelectedFile().getAbsolutePath();
		}

		defaults[0] = defaultItem;
		defaults[1] = mode==0?null:"";	//non-null selects a save dialog for the search button
		defaults[2] = directory;

		String[] buttonDefault = { "Ok", "Cancel", "Search..."};
		buttons = buttonDefault;
		defaultResult = 1;
		showBox(parent, title, message, defaults, buttons, IDESCAPE, 4);

	   return answer;
	}

	public static String fileName(String item, int mode) {
		return askFileName((Frame)null, "File Name", "Enter a file name:", item, null, mode);
	}

	/**
	 * Passes an empty item rather than null, so this gets the text-field box instead of the bare
	 * chooser.
	 */
	public static String fileName(int mode) {
		return askFileName((Frame)null, "File Name", "Enter a file name:", "", null, mode);
	}


	//pexit Members *************************************************************

	private void layoutChoice(String message, String[] choices, int choiceDefault, String[] buttons)
	{
	   Container contentPane = getContentPane();

	   GridBagLayout gb = new GridBagLayout();
	   contentPane.setLayout( gb);

	   GridBagConstraints c = new GridBagConstraints();
	   c.gridwidth = GridBagConstraints.REMAINDER;
	   c.weightx = 1;
	   // Rows start at 8 for the field and buttons and grow with the message lines and any list's
	   // extra lines.
	   rows = 8;

	   //add the message
	   if(message != null && message.length() > 0) {
	   	rows += addMessage(message);
	      c.weighty = 2.0;
	      // GridBagLayout keeps a copy of the constraints, so c can be changed and reused for
	      // later components without altering this one.
	      gb.setConstraints(panel, c);
	   }

	   //add the choices with 5 pixel side insets
	   c.weighty = 1.0;
	   c.insets.left = 5;
	   c.insets.right = 5;
	   c.fill = GridBagConstraints.HORIZONTAL;
		Component item;
	   // Zero or one choice gives an editable field whose Enter key reports IDOK, so done reads
	   // its text.
	   if(choices == null || choices.length <= 1) {
	   	mainField = new JTextField(choices==null?"":choices[0],15);
			mainField.addKeyListener( new BoxKeyListener( this));
			item = mainField;
	   } else {
	   	// Two or more choices give a MyChoice; a list adds 8 rows and takes a larger share of
	   	// spare height.
	   	choice = new MyChoice(this,choices,choiceDefault);
			item = choice;
			int lines = choice.extraLines();
			if(lines > 0) {
				c.weighty = 3.0;
			}
			rows += lines;
	   }

	   contentPane.add(item);
	   gb.setConstraints(item, c);

	   // addButtons replaces panel with the button panel, so the constraints that follow apply to
	   // the buttons.
	   addButtons(buttons);

	   c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
	   c.insets.bottom = 5;
	   gb.setConstraints(panel, c);
	}//layoutChoice

	/**
	 * True when the lower-cased os.name contains os, so os must be lower case; any exception, such
	 * as from a missing property, gives false.
	 */
	public static boolean onOS(String os) {
		boolean onIt=false;
		try {
			onIt=System.getProperty("os.name").toLowerCase().indexOf(os)>=0;
		} catch (Exception exc) {
			onIt=false;
		}
		return onIt;
	}//onOS

	//(re)add the message to panel, creating the panel if needed
	//returns the number of rows addded
   private int addMessage(String message)
   {
		// Reuses an existing panel; addString clears it before refilling.
		if(panel == null) {
			panel = new JPanel();
			getContentPane().add(panel);
		}
		return addString(panel,message);
	}//addMessage

	//if message is more than 20 lines long it is put into a read-only text area
	public static int addString(Container panel, String message) {
		panel.removeAll();

		// An empty message leaves the panel empty and adds no rows.
		if(message == null || message.length() == 0) {	//if empty message
			return 0;
		}

		panel.setLayout(new GridLayout(0,1));
		String m = Str.detab(message, 4);
		int maxLines=Str.count(m,'\n'),rows;
		// A single line over 80 characters goes through Str.wordWrap at 80 and its newlines are
		// counted again.
		if(maxLines == 0 && m.length() > 80) {
			m=Str.wordWrap(m,80);maxLines=Str.count(m,'\n');
		}
		// More than 20 newlines go into a 20 by 80 read-only text area counted as 22 rows.
		if(maxLines > 20) {
			JTextArea scroll = new JTextArea(m,20,80);
			scroll.setEditable(false);
			panel.add(scroll);
			rows = 22;
		} else {
			// Otherwise one centered label per line; StringTokenizer skips empty lines, so
			// "a\n\nb" makes two labels and two rows.
			StringTokenizer st = new StringTokenizer(m, "\n");
			rows = 0;
			while (st.hasMoreTokens()) {
				String next = st.nextToken();
				JLabel line = new JLabel(next, JLabel.CENTER);
				panel.add(line);
				rows++;
			}
		}

		return rows;
	}//addString

   private void addButtons(String[] buttons) {
		int i;
		//setup the buttons
		panel = new JPanel();
	   panel.setLayout(new GridLayout(1,0,10,10));
	   // Each button reports its index, except one labelled cancel in any case, which reports
	   // IDESCAPE; {"Ok", "Cancel", "Search..."} gives 0, IDESCAPE and 2. The key listener reports
	   // the same value for Enter on that button.
	   for(i=0; i <	buttons.length; i++) {	//for each button
	      JButton button = new JButton(buttons[i]);
	      button.addActionListener(new AnswerCommand(this, buttons[i].equalsIgnoreCase("cancel") ? IDESCAPE : i));
	      button.addKeyListener(new BoxKeyListener(this, buttons[i].equalsIgnoreCase("cancel") ? IDESCAPE : i));
	      button.setOpaque(false);
	      panel.add(button);
	   }
	   Container contentPane = getContentPane();
	   contentPane.add(panel);
	}//addButtons

	/**
	 * Size changes that reach reshape shift the corner by half the change in size, keeping the
	 * same center; the first call, from lastWidth 0, moves the corner left by half the new width.
	 */
	public void reshape(int x, int y, int w, int h) {//center dialog
		x += (lastWidth - w)/2;
		y += (lastHeight - h)/2;
		lastWidth = w; lastHeight = h;
		super.reshape(x,y,w,h);
	}//reshape


	/**
	 * Sizes the box from rows once its native peer exists and font metrics are available.
	 */
	public void addNotify() {//fixup
	   super.addNotify();
	   fixContainer(this, rows);
	}//addNotify

	/**
	 * Sets height to rows times the font's line height, 12 when no font or metrics exist, then
	 * widens to the widest child's preferred width plus insets and 8. With rows 10 and a 16 pixel
	 * line the box is 160 high.
	 */
	public static void fixContainer(Container container, int rows) {//fixup
		int lineHeight = 12;
		Font font = container.getFont();
		if(font != null) {
			FontMetrics metrics = container.getFontMetrics(font);
			if(metrics != null) {
				lineHeight = metrics.getHeight();
			}
		}
	   container.setSize(99,rows*lineHeight);
	   container.setSize(100,rows*lineHeight);
	   Dimension dim = container.getSize();
	   Insets insets = container.getInsets();
	   Component[] items = container.getComponents();
	   for(int i=0; i<items.length; i++) {	//for each component
	      Component component = items[i];
	      int width = component.getPreferredSize().width+insets.left+insets.right+8;
	      if(width > dim.width) {
	         dim.width = width; container.setSize(width, dim.height);
	      }//if
	   }//for
	   // Centering in reshape can push the corner off screen, so negative coordinates are clamped
	   // to 0.
	   Point location = container.getLocation();
	   if(location.x < 0) {
	   	container.setLocation(location.x = 0, location.y);
	   }
		if(location.y < 0) {
			container.setLocation(location.x, location.y = 0);
		}
	}//fixContainer


	private void layoutMessage(String message, String[] buttons)
	{
	   GridBagLayout gb = new GridBagLayout();
	   getContentPane().setLayout( gb);

	   GridBagConstraints c = new GridBagConstraints();
	   c.weightx = 1.0; c.gridwidth = GridBagConstraints.REMAINDER;
	   // Rows start at 7 here since there is no input field.
	   rows = 7;

	   //add the message
	   if(message != null && message.length() > 0) {
	   	rows += addMessage(message);
	      c.weighty = 2.0;
	      gb.setConstraints(panel, c);
	   }

	   addButtons(buttons);

	   // Buttons sit at the right with 5 pixel margins.
	   c.weighty = 1.0;
	   c.insets.left = 5; c.insets.right = 5; c.insets.bottom=5; c.anchor = GridBagConstraints.EAST;
	   gb.setConstraints(panel, c);
	}//layoutMessage

	/**
	 * Builds a label-and-field grid: a database field only when defaults has three entries, then
	 * the main field and, except in mode 6, a second masked field. The last two entries of
	 * defaults fill the main and second fields.
	 */
	@SuppressWarnings("deprecation")
	private void layoutLogon(String message, String[] defaults, String[] buttons) {
	   Container contentPane = getContentPane();

	   GridBagLayout gb = new GridBagLayout();
	   contentPane.setLayout( gb);

	   GridBagConstraints c = new GridBagConstraints();
	   c.weightx = 1.0;
	   c.fill = GridBagConstraints.HORIZONTAL;
	   c.gridwidth = GridBagConstraints.REMAINDER;
	   // Rows start at 10 for two fields and buttons, plus 2 for the database row.
	   rows = 10;

	   if(message != null && message.length() > 0) {
	   	rows += addMessage(message);
	      c.weighty = 2.0;
	      gb.setConstraints(panel, c);
	   }

	   panel = new JPanel();
	   GridBagLayout gbf = new GridBagLayout();
	   panel.setLayout(gbf);
	   GridBagConstraints cf = new GridBagConstraints();
	   cf.weightx = 1.0;
	   cf.insets = new Insets(2,2,2,4);
	   cf.anchor = GridBagConstraints.EAST;
	   GridBagConstraints cs = new GridBagConstraints();
	   cs.weightx = 2.0;
	   cs.insets = new Insets(2,2,2,2);
	   cs.fill = GridBagConstraints.HORIZONTAL;
	   cs.gridwidth = GridBagConstraints.REMAINDER;

	   // One shared listener lets Enter in any field report IDOK, so done reads all the fields.
	   BoxKeyListener mainListener = new BoxKeyListener( this);
		JLabel text = null;
		Component field;

		if(defaults.length > 2) {
		   text = new JLabel("DataBase:");
		   panel.add(text);
		   gbf.setConstraints(text, cf);
		   databaseField = new JTextField(defaults[0] == null ? "" : defaults[0],20);
		   databaseField.addKeyListener( mainListener);
		   panel.add(databaseField);
		   gbf.setConstraints(databaseField, cs);
			rows+=2;
		}
		// Labels by kind: 2 User Name and Password, 3 Server and Application, 5 Password and
		// Repeat Password, 6 Password alone.
		text = new JLabel(kind==2?"User Name:":(kind==5||kind==6)?"Password:":"Server:");
	   panel.add(text);
	   gbf.setConstraints(text, cf);
		// Modes 5 and 6 mask the main field; JPasswordField is a JTextField, so it can still be
		// kept in mainField.
		field = (kind==5||kind==6)?new JPasswordField(defaults[defaults.length-2]==null?"":defaults[defaults.length-2],20):new JTextField(defaults[defaults.length-2] == null ? "" : defaults[defaults.length-2],20);
		field.addKeyListener( mainListener);
		panel.add(mainField=(JTextField)field);
		gbf.setConstraints(mainField, cs);
		if(kind != 6) {
			text = new JLabel(kind==2?"Password:":kind==5?"Repeat Password:":"Application:");
		   panel.add(text);
		   gbf.setConstraints(text, cf);
			// The second field is always masked, whatever its label.
			secondField = new JPasswordField(defaults[defaults.length-1] == null ? "": defaults[defaults.length-1],20);
			secondField.addKeyListener( mainListener);
	   	panel.add(secondField);
	   	gbf.setConstraints(secondField, cs);
		}
	   contentPane.add(panel);
	   c.weighty = 1.0;
	   gb.setConstraints(panel, c);

	   addButtons(buttons);

	   c.insets.left = 5; c.insets.right = 5; c.insets.bottom=5; c.anchor = GridBagConstraints.EAST;
	   gb.setConstraints(panel, c);

		if(defaults[0] == null || defaults[0].length() == 0) {
			focusField = databaseField;
		} else if(defaults[defaults.length-2] == null || defaults[defaults.length-2].length() == 0 || secondField == null) {
			focusField = mainField;
		} else {
			focusField = secondField;
		}
	}//layoutLogon

	private void layoutFileName(String message, String[] defaults, String[] buttons)
	{
	   Container contentPane = getContentPane();

	   GridBagLayout gb = new GridBagLayout();
	   contentPane.setLayout( gb);

	   GridBagConstraints c = new GridBagConstraints();
	   c.weightx = 1.0; c.gridwidth = GridBagConstraints.REMAINDER;
	   rows = 8;

	   if(message != null && message.length() > 0) {
	   	rows += addMessage(message);
	      c.weighty = 2.0;
	      gb.setConstraints(panel, c);
	   }

	   panel = new JPanel();

	   panel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
	   // Enter in the field calls done with 1, which is not the Search index 2, so it does not
	   // open the chooser.
	   BoxKeyListener mainListener = new BoxKeyListener( this, 1);
	   mainField = new JTextField(defaults[0], 40);
	   mainField.addKeyListener( mainListener);
	   panel.add(mainField);

	   contentPane.add(panel);
	   c.weighty = 1.0;
	   gb.setConstraints(panel, c);

		// Kept for the Search button, which builds its chooser in done.
		dialogType = defaults[1] == null ? 0 : 1;
		fileDirectory = defaults[2];

	   addButtons(buttons);
	   c.insets.left = 5; c.insets.right = 5; c.insets.bottom=5; c.anchor = GridBagConstraints.EAST;
	   gb.setConstraints(panel, c);
	}//layoutFileName

	/**
	 * Called by every button, key and close listener with a button index or IDESCAPE.
	 */
	public void done(int result)
	{
	   answer = null;
	   // For IDESCAPE and defaultResult answer stays null and only result is stored.
	   if(result != IDESCAPE && result != defaultResult) {
			// Search in mode 4 fills the field from a chooser and returns without disposing, so
			// the box stays up for Ok or Cancel.
			if(kind == 4 && result == 2) {//run file dialog way
				JFileChooser jf = new JFileChooser(fileDirectory);
				jf.setDialogType(dialogType);
				if(jf.showDialog(this,null)!=JFileChooser.APPROVE_OPTION) {
					answer = null;
				} else {
					answer = jf.getSelectedFile().getAbsolutePath();
					mainField.setText(answer);
				}
				return;
			}
	   	// Text fields take precedence over the choice; a logon answer is the database, main and
	   	// second texts joined by newlines, such as "db\nuser\npw".
	   	if(mainField != null) {
				answer = mainField.getText();
				if(databaseField != null) {//logon dialog
					answer = databaseField.getText()+'\n'+answer;
				}
				if(secondField != null) {	//second field of logon
					answer += '\n'+secondField.getText();
				}
			} else if(choice != null) {
		   	answer = choice.getSelectedItem();
	   	}
		}
		MessageBox.result = result;
		finished = true;
		// dispose ends the modal show in init, letting the static caller read answer and result.
		dispose();
	}//done

	//called when the box gains focus; does nothing
	void onFocus(FocusEvent event) {
	}//onFocus


	/**
	 * Cached Window class for showBox.
	 */
	static Class windowClass;

   /**
    * Turns a missing class into NoClassDefFoundError, so callers handle no checked exception.
    */
   static Class classForName(String name) {
	   try { return Class.forName(name);
	   } catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}//classForName(String)

}//class MessageBox
