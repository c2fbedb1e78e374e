/*
 * A toolbar that picks a font family, size, bold and italic and publishes the result as board
 * parameter 9. Every control change copies the differing values into a SimpleAttributeSet. The
 * font is then rebuilt from that set and set both as the current parameter and, in string form,
 * through setSelectedParameter. setBoard seeds parameter 9 only when the board holds none.
 */
package pexit.board;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class FontBar extends DefaultBar implements ActionListener {

    JComboBox fontFamilyBox;
    JCheckBox boldBox;
    JCheckBox italicBox;
    JComboBox sizeBox;

    ConstructableFont currentFont;
    SimpleAttributeSet attributes;

    /**
     * Builds an empty bar with no controls; only bars made through newBar get them.
     */
    public FontBar()
    {
	super();
	setUI(new CustomToolBarUI());
    }

    public Bar newBar()
    {
	return new FontBar(0);
    }

    /**
     * The argument only tells this constructor apart from the public one.
     */
    private FontBar(int dummy)
    {
	this();

	attributes = new SimpleAttributeSet();

	String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	String[] sizes = {"8", "10", "12", "14", "16", "20", "24", "28", "36", "48", "72"};

	fontFamilyBox = new JComboBox(fonts);
	// Selects the second available family (so at least two must exist) and size index 2, which is
	// "12".
	fontFamilyBox.setSelectedIndex(1);
	fontFamilyBox.addActionListener(this);

	sizeBox = new JComboBox(sizes);
	sizeBox.setSelectedIndex(2);
	sizeBox.addActionListener(this);

	int sz = Integer.parseInt(sizeBox.getSelectedItem().toString());

	boldBox = new JCheckBox("Bold");
	boldBox.setFont(new Font("Dialog", Font.BOLD, sz));
	// Bold starts checked and currentFont starts bold. attributes start empty, though, so the
	// first change copies in every control that differs from StyleConstants' defaults.
	boldBox.setSelected(true);
	boldBox.addActionListener(this);

	italicBox = new JCheckBox("Italic");
	italicBox.setFont(new Font("Dialog", Font.ITALIC, sz));
	italicBox.addActionListener(this);

	add(fontFamilyBox);
	add(new JLabel(" Size: "));
	add(sizeBox);
	add(boldBox);
	add(italicBox);

	String family = fontFamilyBox.getSelectedItem().toString();

	currentFont = new ConstructableFont(family, Font.BOLD, sz);

	setOpaque(false);

	fontFamilyBox.setOpaque(false);
	boldBox.setOpaque(false);
	italicBox.setOpaque(false);
	sizeBox.setOpaque(false);
    }

    public void setBoard(Board board)
    {
	super.setBoard(board);
	// An existing font in parameter 9 is kept.
	if (super.board.getCurrentParameter(9) == null)
	    super.board.setCurrentParameter(9, currentFont);
    }

    public void actionPerformed(ActionEvent evt)
    {
	if (!StyleConstants.getFontFamily(attributes).equals(fontFamilyBox.getSelectedItem())) {
	    StyleConstants.setFontFamily(attributes, (String) fontFamilyBox.getSelectedItem());
	}

	if (StyleConstants.getFontSize(attributes) != Integer.parseInt(sizeBox.getSelectedItem().toString())) {
	    StyleConstants.setFontSize(attributes, Integer.parseInt(sizeBox.getSelectedItem().toString()));
	}
	if (StyleConstants.isBold(attributes) != boldBox.isSelected()) {
	    StyleConstants.setBold(attributes, boldBox.isSelected());
	}
	if (StyleConstants.isItalic(attributes) != italicBox.isSelected()) {
	    StyleConstants.setItalic(attributes, italicBox.isSelected());
	}

	updatePreviewFont();
    }

    protected void updatePreviewFont() {

	String family = StyleConstants.getFontFamily(attributes);
	boolean bold   = StyleConstants.isBold(attributes);
	boolean italic = StyleConstants.isItalic(attributes);
	int sz = StyleConstants.getFontSize(attributes);

	// The style flags add up, e.g. bold and italic give Font.BOLD + Font.ITALIC = 3.
	currentFont = new ConstructableFont(family, (bold ? Font.BOLD : 0) + (italic ? Font.ITALIC : 0), sz);

	super.board.setCurrentParameter(9, currentFont);
	super.board.setSelectedParameter(9, currentFont.toString(), 3);
    }

    public Font getNewFont()
    {
	return currentFont;
    }

    public AttributeSet getAttributes()
    {
	return attributes;
    }

    public String getTypes()
    {
	return "basic,Font";
    }

    public String getTitle()
    {
	return "Font";
    }

    public int getVersion()
    {
	return 0x02000000;
    }
}
