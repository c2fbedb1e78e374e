package pexit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;

/**
 * Button showing a peer's avatar in a chat tab; it also receives the peer record that carries the
 * avatar image.
 */
class ChatTab$AvatarPanel extends FixedButton implements RecordCallback {

	Image image;

	int width, height;

	private final ChatTab chatTab;

	public ChatTab$AvatarPanel(ChatTab tab, Image image, int width, int height) {
		
		super(0, 0);
		chatTab = tab;
		setImage(image, width, height);
		addActionListener(new ChatTab$29(this));
	}

	public void setImage(Image value, int w, int h) {

		image = value;
		width = w;
		height = h;

		updateIcon();

		Component c = getParent();

		if (c != null)

			c.repaint();
	}

	public Image getImage() {

		return image;
	}

	public void receivedRecord(Object[] key, Object[] record) {

		// Field 13 of the record holds the avatar; a record without an image leaves the panel
		// unchanged.
		ConstructableImage ci = (ConstructableImage) record[13];

		if (ci != null && ci.getImage() != null) {

			setImage(
				ci.getImage(),
				ci.getWidth(),
				ci.getHeight());

			// Once an image arrives the button is shown at 78x78, not at the 28 size that triggers
			// scaling.
			setFixedSize(new Dimension(78, 78));

			int k, c = chatTab.avatarHolder.getComponentCount();

			// backwards, so removing a component does not shift the ones still to be checked
			for (k = c - 1; k >= 0; k--) {

				if (chatTab.avatarHolder.getComponent(k) instanceof ChatTab$AvatarPanel) {

					chatTab.avatarHolder.remove(k);
				}
			}

			// Re-installing the south panel makes the layout pick up the removed avatar panels.
			chatTab.setPanel(BorderLayout.SOUTH, chatTab.southPanel);

			chatTab.invalidate();
			chatTab.validate();
		}
	}

	public void setFixedSize(Dimension d) {

		super.setFixedSize(d);
		updateIcon();
	}

	/**
	 * Shows the image, scaled down when the button is small.
	 */
	private void updateIcon() {

		if (image == null)

			return;

		// Only a 28-pixel button gets the scaled copy; any other size shows the image at its own
		// size.
		if (dim.width == 28) {

			setIcon(new ImageIcon(Main.ui.getScaledImage(image, width, height, 28, 28).getImage()));

		} else

			setIcon(new ImageIcon(image));
	}

	static ChatTab getChatTab(ChatTab$AvatarPanel panel) {

		return panel.chatTab;
	}
}
