package pexit;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

class UserInterface$PaintPanel extends JPanel implements Paintable {
  //**********************************************************************
    public UserInterface$PaintPanel(UserInterface ui,LayoutManager lm) {
      super(lm);
      this.ui = ui;
    }
  //**********************************************************************
    public String getTitle() {
      Component t = getComponent(0);
      try {
        return t instanceof Paintable ? 
          ((Paintable)t).getTitle() :
          ((Plugin)t).getTitle();  
      } catch (Exception ex) {
        return "";
      }
    }
    public Action [] getActions() {
      return ((Actionable)getComponent(0)).getActions();
    }
    public void paintComponent(Graphics g){
      super.paintComponent(g);
      Main.painter.paintComponent(this,g);
    }
    public void close(){
    }
    public boolean isFocusTraversable(){
      return false;
    }
	private final UserInterface ui;
  }
;
