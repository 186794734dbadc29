/*
 * Pooled text pop-up that rises two units per update for ten updates, then goes idle. Its active
 * flag is set while idle and cleared while running, and EffectManager uses that flag to pick free
 * entries. Each draw converts its world position to screen coordinates, so the text stays at its
 * spot in the world as the view moves.
 */
package game.effects.popup;

import a.a.c.b.GraphicsUtil;
import app.geometry.Point2;
import app.ui.TileSheet;
import app.ui.tilemap.PositionTracker;
import game.GameScreen;
import game.actor2.Movable;

import javax.microedition.lcdui.Graphics;

/**
 * Floating text pop-up — rises and disappears after being spawned.
 */
class FloatingText extends Movable {
       private String text;
    private int color;
    private int outlineColor;
    private int style;
    private Point2 layoutPos = new Point2();
    private TileSheet sprite;
    private int[] frames;
    private short life;
    private int startX;
    private int startY;
    private int value;

    /**
     * Starts out idle, so the pool can hand it out straight away.
     */
    FloatingText() {
        setActive(true);
    }

    void start(String text, int positionX, int positionY, int color, int outlineColor,
            int style) {
        data.mode = 2; // TYPE_TEXT
        this.text = text;
        this.color = color;
        this.outlineColor = outlineColor;
        this.style = style;
        reset(positionX, positionY);
    }

    private void reset(int x, int y) {
        startX = x;
        startY = y;
        setActive(false);
        // With life 10, the text rises a total of 20 units before it hides itself.
        life = 10;
    }

    public void update() {
        if (isActive()) return;
        startY -= 2;
        --life;
        if (life <= 0) {
            setActive(true);
        }
    }

    public void draw(Graphics g) {
        if (isActive()) return;
        // start always sets mode 2, so the sprite branch is only reached if mode is set to 1
        // elsewhere.
        switch (data.mode) {
        case 1:
            paintSprite(g);
            break;
        case 2:
            paintText(g);
            break;
        }
    }

    private void paintText(Graphics g) {
        updatePosition();
        // Style 0 draws plain text, 1 draws it with a shadow and 2 with an outline in
        // outlineColor; any other value draws nothing.
        switch (style) {
        case 0:
            GraphicsUtil.drawString(g, text, layoutPos.x, layoutPos.y, color);
            break;
        case 1:
            GraphicsUtil.drawStringShadow(g, text, layoutPos.x, layoutPos.y,
                    color, outlineColor, 33);
            break;
        case 2:
            GraphicsUtil.drawStringOutline(g, text, layoutPos.x, layoutPos.y,
                    color, outlineColor, 33);
            break;
        }
    }

    private void updatePosition() {
        PositionTracker pt = GameScreen.getInstance()
                .viewTracker;
        layoutPos.x = pt.toScreenX(startX);
        layoutPos.y = pt.toScreenY(startY);
    }

    private void paintSprite(Graphics g) {
        updatePosition();
        if (sprite != null) {
            sprite.drawCells(g, frames, layoutPos.x, layoutPos.y, 0, 33);
        } else {
            g.drawString(value > 0 ? "+" + value : "-" + value, layoutPos.x,
                    layoutPos.y, 33);
        }
    }
}
