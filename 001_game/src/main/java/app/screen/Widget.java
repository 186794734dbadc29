package app.screen;

import javax.microedition.lcdui.Graphics;

/**
 * Represents one section/widget of the game screen UI.
 * Each section handles its own display, navigation, and state.
 */
abstract class Widget {
    abstract void update();
    abstract void paint(Graphics g, int x, int y);

    /**
     * Visible by default. A subclass with nothing to show overrides this so it can be skipped.
     */
    boolean isVisible() {
        return true;
    }
    
    public void init() {
    }
    
    abstract void enter();
}
