/*
 * Button used as the MultiTextEdit picker; its Textual setImage does nothing.
 */
package pexit.plugins;

import java.awt.Image;

import javax.swing.JButton;

import pexit.Textual;

class ChatRedirectorDialog$TButton extends JButton implements Textual
{
	private final ChatRedirectorDialog owner;

	ChatRedirectorDialog$TButton(ChatRedirectorDialog owner) {
	    this.owner = owner;
	}

	public void setImage(String start, Image image) { }
    }
