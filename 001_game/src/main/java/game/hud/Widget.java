package game.hud;

import app.ui.Rect;

import game.actor2.Movable;

import javax.microedition.lcdui.Graphics;

/**
 * HUD/widget base state: drawable, optional text, bound key and hit frame.
 */
public abstract class Widget extends Movable {
    protected int touchMode;
    /** Key bound to this widget, or -1 when none. */
    protected long key;
    protected String text;
    protected int textColor;
    /** Anchor used when drawing the text. */
    protected int textAnchor;
    /** Hit frame for this widget. */
    protected Rect frame;

    public Widget() {
        // -1 means no key bound; ButtonWidget skips the key check for that value.
        this.key = -1L;
        this.frame = null;
        touchMode = 0;
        // Default frame delay for all widgets.
        data.level = 50;
    }

    /**
     * Update X position.
     * Flow: forward to base, then refresh the hit frame if a drawable is loaded.
     */
    public void setX(int n) {
        super.setX(n);
        if (view != null) {
            frame = view.buildRect(0, 0);
        }
    }

    /**
     * Update Y position.
     * Flow: forward to base, then refresh the hit frame if a drawable is loaded.
     */
    public void setY(int n) {
        super.setY(n);
        if (view != null) {
            frame = view.buildRect(0, 0);
        }
    }

    public void setKey(long n) {
        this.key = n;
    }

    /**
     * Return the current hit frame.
     */
    public Rect getFrame() {
        return this.frame;
    }

    public void setAnimation(int n) {
        if (view != null) {
            view.setSequence(n);
        }
    }

    /**
     * Advance the widget drawable when one exists.
     */
    public void update() {
        if (view != null) {
            view.nextFrame();
        }
    }

    /**
     * Draw the widget drawable and optional text.
     * Flow: draw the drawable when present, then draw the optional text when present.
     */
    public void draw(Graphics graphics) {
        if (view != null) {
            view.draw(graphics, getX(), getY());
        }
        if (text != null) {
            graphics.setColor(textColor);
            graphics.drawString(text, getX(), getY(), textAnchor);
        }
    }

    /**
     * Test whether the widget was triggered; the base widget never is.
     */
    boolean isTriggered() {
        return false;
    }
}
