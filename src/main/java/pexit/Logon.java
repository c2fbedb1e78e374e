/*
 * Modal dialog that registers a new user or edits an existing registration: name, password with an
 * optional repeat, email, connection speed, and the firewall and remember-password choices. The
 * constructor places fixed-position controls, fills them from its arguments and shows the dialog,
 * blocking until it is hidden. OK runs save, which validates the name and, when password checking
 * is on, the password's strength and match, then hands the result to Main. Cancel, or discarding
 * changes on close, sets cancelled. weakWarned makes the strength warning appear at most once per
 * dialog.
 */
package pexit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import pexit.util.MessageBox;
import pexit.util.Str;

public class Logon extends JDialog {

    /**
     * Set true only by Cancel or by discarding changes on close. A successful save or an unchanged
     * close leaves it false, so the caller reads it after the constructor returns.
     */
    public boolean cancelled;
    /**
     * When true, save rejects names that change under toLowerCase; being static, it applies to
     * every Logon.
     */
    static boolean enforceCase = true;


    /**
     * Constructor values kept as given, so that changed and save can compare the edited fields
     * against them.
     */
    private String name;
    private String password;
    private String repeatPassword;
    private String email;
    private int speed;
    private boolean registered;
    /**
     * Enables the repeat field and the length, strength and match checks in save.
     */
    private boolean checkPassword;
    private boolean rememberPassword;
    /**
     * Set by the first reportWeak call; once it is set, save skips the character-pattern scan,
     * though the eight-character minimum is still enforced.
     */
    private boolean weakWarned;

    /**
     * Guards defaultAddNotify so the insets adjustment happens only once even if addNotify runs
     * again.
     */
    boolean sizeAdjusted = false;

    JLabel passwordLabel = new JLabel();
    JLabel repeatLabel = new JLabel();
    JTextField nameField = new JTextField();
    JPasswordField passwordField = new JPasswordField();
    JPasswordField repeatField = new JPasswordField();
    JTextField emailField = new JTextField();
    /**
     * Built in the constructor from the Connection field's values; its selected index is the speed
     * value that is compared with speed and passed to Main.setMySpeed.
     */
    JComboBox speedBox;
    JCheckBox firewallBox = new JCheckBox();
    JCheckBox rememberBox = new JCheckBox();
    JButton okButton = new JButton();
    JButton cancelButton = new JButton();
    JButton helpButton = new JButton();
    JLabel nameLabel = new JLabel();
    JLabel emailLabel = new JLabel();
    JLabel speedLabel = new JLabel();
    JLabel firewallLabel = new JLabel();
    JLabel rememberLabel = new JLabel();

    public Logon(Frame owner, String name, String password, String repeat, String email,
                 int speed, boolean registered, boolean password2, boolean forceLogon) {

        super(owner, true);
        this.name = name;
        this.password = password;
        this.repeatPassword = repeat;
        this.email = email;
        this.speed = speed;
        this.registered = registered;
        checkPassword = password2;
        // The remember box is ticked exactly when forceLogon is false, and save writes the
        // opposite of the box back through setForceLogon.
        rememberPassword = !forceLogon;
        speedBox = new JComboBox(Main.db.getField("Connection", DB.tableZones[2]).values);

        Container cp = getContentPane();
        Dimension screenSize = getToolkit().getScreenSize();

        // Without a UI yet, the dialog is centred on the screen using fixed dimensions.
        if (Main.ui != null) {
            Main.ui.bestLocation(this, owner);
        } else {
            setLocation((screenSize.width - 346) / 2, (screenSize.height - 347) / 2);
        }

        // Null layout: every control is placed with setBounds, labels at x 12 and inputs at x 156,
        // with rows 36 pixels apart.
        cp.setLayout(null);
        setSize(338, 315);
        setVisible(false);

        passwordLabel.setText("Password:");
        cp.add(passwordLabel);
        passwordLabel.setBounds(12, 48, 120, 24);

        repeatLabel.setText("Repeat Password:");
        cp.add(repeatLabel);
        repeatLabel.setBounds(12, 84, 120, 24);

        cp.add(nameField);
        nameField.setBounds(156, 12, 168, 26);
        cp.add(passwordField);
        passwordField.setBounds(156, 48, 168, 26);
        cp.add(repeatField);
        repeatField.setBounds(156, 84, 168, 26);
        cp.add(emailField);
        emailField.setBounds(156, 120, 168, 26);
        cp.add(speedBox);
        speedBox.setBounds(156, 156, 168, 25);
        cp.add(firewallBox);
        firewallBox.setBounds(156, 192, 24, 26);
        cp.add(rememberBox);
        rememberBox.setBounds(156, 228, 24, 26);

        okButton.setLabel("OK");
        cp.add(okButton);
        okButton.setBounds(12, 276, 84, 24);
        cancelButton.setLabel("Cancel");
        cp.add(cancelButton);
        cancelButton.setBounds(120, 276, 84, 24);
        helpButton.setLabel("Help");
        cp.add(helpButton);
        helpButton.setBounds(228, 276, 84, 24);

        nameLabel.setText("Name:");
        cp.add(nameLabel);
        nameLabel.setBounds(12, 12, 120, 24);
        emailLabel.setText("Email co.address:");
        cp.add(emailLabel);
        emailLabel.setBounds(12, 120, 120, 24);
        speedLabel.setText("Connection Speed:");
        cp.add(speedLabel);
        speedLabel.setBounds(12, 156, 120, 24);
        firewallLabel.setText("Behind Firewall:");
        cp.add(firewallLabel);
        firewallLabel.setBounds(12, 192, 120, 24);
        rememberLabel.setText("Remember Password:");
        cp.add(rememberLabel);
        rememberLabel.setBounds(12, 228, 132, 24);

        setTitle("Register New User");
        // closeWindow decides whether a close hides the dialog
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // The source check limits the handler to this dialog's own closing events.
                if (e.getSource() == Logon.this) Logon.this.closeWindow(e);
            }
        });

        if (name != null) nameField.setText(name);
        passwordField.setText(password);
        repeatField.setText(repeat);
        // Without password checking the repeat row is still shown but disabled, and save ignores
        // its contents.
        if (!checkPassword) {
            repeatField.setEnabled(false);
            repeatLabel.setEnabled(false);
        }
        emailField.setText(email);
        // The firewall box starts ticked when the local address is an internal one.
        firewallBox.setSelected(new Address(Main.getMyIntIP(), 0).isInternalIP());
        rememberBox.setSelected(rememberPassword);
        OKCancel ok = new OKCancel(okButton, cancelButton);
        nameField.addKeyListener(ok);
        passwordField.addKeyListener(ok);
        repeatField.addKeyListener(ok);
        emailField.addKeyListener(ok);

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                save();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                cancelled = true;
                setVisible(false);
            }
        });
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Main.help("Register.html");
            }
        });
        // The dialog is modal, so show blocks here until save, Cancel or closeWindow calls
        // setVisible(false).
        show();
    }


    /**
     * Validates and applies the entries; any failed check shows a message and returns with the
     * dialog still open, so the user can correct it.
     */
    private void save() {
        // A registered user who changed nothing just closes the dialog, with no checks or updates.
        if (!changed() && registered) {
            setVisible(false);
            return;
        }
        String username = nameField.getText().trim();
        if (username.length() == 0) {
            MessageBox.error(this, "Please enter a name.");
            return;
        }
        // The search string holds a space, both quotes, a colon, both slashes and the vertical
        // bar; any result of 0 or more rejects the name.
        if (Str.indexOf(username, " '\":/\\|", 0) >= 0) {
            MessageBox.error(this, "Please do not use spaces, quotes, colons or slashes in your name.");
            return;
        }
        // For example "Bob" differs from "bob" after lowercasing and is refused.
        if (enforceCase && !username.equals(username.toLowerCase())) {
            MessageBox.error(this, "Please do not use upper case letters in your name.");
            return;
        }

        String pw = passwordField.getText();

        if (checkPassword) {
            boolean bad = false;
            int len = pw.length();
            // Checked on every save, even after weakWarned, and reported as a plain error, so a
            // short password can never be kept.
            if (len < 8) {
                reportWeak(true);
                return;
            }

            if (!weakWarned) {
                // r, j and a count consecutive equal, ascending and descending characters; u, l, d
                // and s flag upper case, lower case, digit and other characters; c counts password
                // characters found in the name.
                int r = 0, j = 0, u = 0, l = 0, d = 0, s = 0, c = 0, a = 0;
                char last = 0;   // not a valid letter
                for (int i = 0; i < len; i++) {
                    char ch = pw.charAt(i);
                    // Each counter resets when its pattern breaks and reaches 3 on the fourth
                    // character of a run, so "aaaa", "abcd" or "dcba" make the password weak but
                    // "aaa" does not.
                    if (ch == last) {
                        if (++r == 3) {
                            bad = true;
                            break;
                        }
                    } else r = 0;
                    if (ch == last + 1) {
                        if (++j == 3) {
                            bad = true;
                            break;
                        }
                    } else j = 0;
                    if (ch == last - 1) {
                        if (++a == 3) {
                            bad = true;
                            break;
                        }
                    } else a = 0;
                    // Only the first matching class is flagged, and anything that is neither
                    // letter nor digit, such as '#' or a space, counts as a symbol.
                    if (Character.isUpperCase(ch)) u = 1;
                    else if (Character.isLowerCase(ch)) l = 1;
                    else if (Character.isDigit(ch)) d = 1;
                    else s = 1;
                    // Every occurrence counts, case-sensitively: with name "anna", password
                    // "Aann#1xY" gives c = 3 (a, n, n) and passes, and a fourth such character
                    // would make it weak.
                    if (username.indexOf(ch) >= 0) c++;
                    last = ch;
                }
                // Weak means a run was found, a character class is missing, or c exceeds 3;
                // reportWeak returns false when the user picks Keep This Password, and the save
                // then continues.
                if (bad || u == 0 || l == 0 || d == 0 || s == 0 || c > 3) {
                    if (reportWeak(false)) return;
                }
            }

            // The repeat must match exactly, and it is compared only when checkPassword is set.
            if (!pw.equals(repeatField.getText())) {
                MessageBox.error(this, "Passwords must be equal.");
                return;
            }
        }

        // Speed is sent only if the selection moved, while the firewall and force-logon settings
        // are always written.
        if (speed != speedBox.getSelectedIndex()) Main.setMySpeed(speedBox.getSelectedIndex());
        Main.setFirewall(firewallBox.isSelected());
        Main.setForceLogon(!rememberBox.isSelected());

        // Same registered name with a new password: the password and email are updated together.
        if (registered && name != null && name.equals(username) && (password == null || !password.equals(pw))) {
            Main.setPassword(pw, emailField.getText());
        } else if (registered && name != null && (name == null || name.equals(username))) {
            if (Main.myself != null) {
                Main.myself[6] = emailField.getText();
                Main.pex.setMyDetails();
            }

        } else {
            // A new user, or a registered user who typed a different name, is registered afresh
            // with name, password and email.
            Main.setUser(username, pw, emailField.getText());
        }

        setVisible(false);
    }

    /**
     * Sets weakWarned and shows the advice. With quite true it shows a plain error and returns
     * true; otherwise it asks and returns true only when Try Again (option 0) was chosen. save
     * returns whenever this gives true.
     */
    private boolean reportWeak(boolean quite) {
        weakWarned = true;
        String msg = "Password must be at least 8 characters.\n" +
            "Use a mix of upper case, lower case, numbers and symbols (~!@#...)\n" +
            "Avoid repeated characters, ascending or descending sequences or using many characters from your name.\n" +
            "Try using one or two words with random letters changed.\n" +
            "e.g. \"two words\" -> \"tW0 <o2Ds\"";
        if (quite) {
            MessageBox.error(this, msg);
            return true;
        }

        return MessageBox.confirm(this, "Weak Password", msg,
                                  new String[]{"Try Again", "Keep This Password"}) == 0;
    }

    /**
     * True when there was no original name, or when any of name, password, repeat, email or speed
     * differs from the constructor's values; the firewall and remember boxes are not compared.
     */
    boolean changed() {
        return name == null || name.length() == 0 ||
            !name.equals(nameField.getText()) ||
            !password.equals(passwordField.getText()) || !password.equals(repeatField.getText()) ||
            !email.equals(emailField.getText()) || speed != speedBox.getSelectedIndex();
    }


    public void paint(Graphics g) {
        defaultPaint(g);
    }

    public void defaultPaint(Graphics g) {
        super.paint(g);
    }

    public void addNotify() {
        defaultAddNotify();
    }

    /**
     * A size set before the peer exists describes the client area, and getInsets gives the real
     * border only after super.addNotify, so the size is read first and adjusted afterwards.
     */
    public void defaultAddNotify() {

        // Record the size of the window prior to calling parents addNotify.
        Dimension d = getSize();

        super.addNotify();

        // A repeated addNotify would otherwise grow the window and shift its children again.
        if (sizeAdjusted) return;

        // Adjust components according to the insets
        Insets insets = getInsets();
        // The window grows by the insets and each direct child moves right and down by the left
        // and top insets; for example insets of 4, 23, 4, 4 turn 338 by 315 into 346 by 342.
        setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
        Component components[] = getComponents();
        for (int i = 0; i < components.length; i++) {
            Point p = components[i].getLocation();
            p.translate(insets.left, insets.top);
            components[i].setLocation(p);
        }
        sizeAdjusted = true;
    }

    /**
     * With unsaved changes Main.okChanges decides: 0 saves (and save may keep the dialog open on a
     * failed check), 1 discards and marks cancelled, and anything else leaves the dialog open.
     * With no changes the dialog just hides and cancelled is not set.
     */
    void closeWindow(WindowEvent e) {

        if (changed()) {
            switch (Main.okChanges()) {
                case 0:
                    save();
                    return;
                case 1:
                    cancelled = true;
                    break;
                default:
                    return;
            }
        }
        setVisible(false);
    }

}
