/*
 * Lays out up to three panels in a BorderLayout: top at north, middle at center and bottom at
 * south, skipping any that is null. The int constructors put a RowPanel built from the given
 * number at top or bottom when that number is positive, else an empty JPanel.
 */
package pexit;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class BorderPanel extends JPanel {
	public JPanel		top;
	public JPanel		middle;
	public JPanel		bottom;

	public BorderPanel() {
		this(38, 38);
	}
	public BorderPanel(int tallness, int ballness) {
		this(
			tallness > 0 ? new RowPanel(tallness, 0) : new JPanel(),
			new JPanel(),
			ballness > 0 ? new RowPanel(ballness, 2) : new JPanel()
		);
	}
	public BorderPanel(JPanel top, JPanel middle, JPanel bottom) {
		super(new BorderLayout());
		this.top = top;
		this.middle = middle;
		this.bottom = bottom;
		if (top != null) add(top, BorderLayout.NORTH);
		if (middle != null) add(middle, BorderLayout.CENTER);
		if (bottom != null) add(bottom, BorderLayout.SOUTH);
	}
}
