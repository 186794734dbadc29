/*
 * Actor whose view switches between two adjacent sprite frames: the even frame 2 × offset in state
 * 1 and the next odd frame in state 2. setOffset picks the pair; startAnimation and update drive
 * the state changes through Actor, and the frame only advances on ticks without a state change.
 */
package game.effects.popup;

import game.SpriteCache;
import game.actor2.Actor;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite that switches between two frames selected by an offset.
 */
public class AnimatedMenu extends Actor {
    private int leftX;
    private int leftY;

    public AnimatedMenu(int res) {
        view = SpriteCache.getTile(res);
    }

    /**
     * For example, an offset of 3 selects frame 6 for state 1 and frame 7 for state 2.
     */
    public void setOffset(int off) {
        leftX = scale(off);
        leftY = leftX + 1;
    }

    public void startAnimation() {
        changeState((byte) 2, (byte) 3);
    }

    public void update() {
        if (!isVisible()) return;
        setStateChanged(false);
        switch (getState()) {
        case 2:
            tryStartAnimation((byte) 1);
            break;
        }
        // This skips advancing on a tick where the state changed, so the frame just set by
        // applyState is kept for that tick.
        if (!isStateChanged()) {
            view.nextFrame();
        }
    }

    private static final int scale(int i) {
        return 2 * i;
    }

    protected void applyState(byte state, byte dir) {
        switch (state) {
        case 1:
            view.setFrame(leftX);
            break;
        case 2:
            view.setFrame(leftY);
            break;
        }
    }

    public void draw(Graphics g) {
        if (isVisible()) {
            view.draw(g, getX(), getY());
        }
    }
}
