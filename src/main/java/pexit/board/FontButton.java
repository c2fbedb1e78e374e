/*
 * Shows a part's font parameter 9 as a button and lets the user change it. Pressing the button
 * opens AskFont over every local font family name and stores the choice as a ConstructableFont
 * string through setParameter. It then re-reads the value with initFont and calls
 * updateChangedParameters(9) so the change spreads; changedValue refreshes the label when the
 * value changes elsewhere.
 */
package pexit.board;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

import pexit.ConfiguratorComponent;
import pexit.SimpleParameters;
import pexit.util.AskFont;

public class FontButton extends JButton implements ConfiguratorComponent
{
    Part part;

    public FontButton(final Part part)
    {
        this.part = part;
        // The board is cast to Part to reach its component, so the button takes on the board's
        // colour.
        setBackground(((Part)part.getBoard()).getComponent().getBackground());

        initFont();

        addMouseListener(new MouseAdapter()
            {
                public void mousePressed(MouseEvent e)
                {
                    String[] fonts =
                        GraphicsEnvironment
                            .getLocalGraphicsEnvironment()
                            .getAvailableFontFamilyNames();
                    Font f =
                        AskFont.askFont(
                            null,
                            "Choose font",
                            part.getComponent().getFont(),
                            4,
                            80,
                            fonts);

                    ConstructableFont font = new ConstructableFont(f);
                    ((DefaultPart)part).setParameter(
                        9,
                        font.toString(),
                        3);

                    initFont();
                    part.updateChangedParameters(9);
                }
            });
    }

    private void initFont()
    {
        // Any exception while reading or applying parameter 9 is ignored, so the button's font and
        // text stay as they were.
        try
        {
            setValue(
                (Font)((SimpleParameters)part).getParameter(
                    new Integer(9)));
        }
        catch (Exception e)
        {
        }
    }

    public void setValue(Font font)
    {
        // The label uses the given font's style at a fixed size of 10, but the text shown comes
        // from stored parameter 9, not from the argument.
        this.setFont(new Font(font.toString(), font.getStyle(), 10));
        setText(
            ((Font)((SimpleParameters)part).getParameter(
                new Integer(9)))
                .toString());
    }

    public void apply()
    {
    }

    public void changedValue(Object value)
    {
        if (value instanceof Font)
        {
            setValue((Font)value);
        }
        else if (value != null)
        {
            setText(value.toString());
        }
    }
}
