/*
 * Plugin that supplies colors and images for named windows and paints components. init comes in a
 * plain form and in one given a window, component, tab and tab label.
 */
package pexit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;

public interface Painter extends Plugin
{
    void init();
    void init(String name, Container win, Component whole,
        Component tab, Component tabLabel);
    Color getForeground();
    Color getBackground();
    Image getWindowImage(String name);
    Image getImage(String key);
    String getWindowOther(String name, String key);
    void paintComponent(Component c, Graphics g);
}
