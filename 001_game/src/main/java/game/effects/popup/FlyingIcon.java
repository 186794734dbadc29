/*
 * Pooled icon that moves from its start point toward a target 50 units up and `size` units to the
 * side, then waits a few updates and goes idle. Like FloatingText, its active flag marks an idle
 * entry. Its screen position is recomputed from world coordinates on each draw.
 */
package game.effects.popup;

import app.shape.Geometry;
import app.ui.AnimatedSprite;
import app.ui.tilemap.PositionTracker;
import game.GameScreen;
import game.actor2.Movable;
import movement.AxisMover;

import javax.microedition.lcdui.Graphics;

/**
 * Pooled icon effect that moves along a short path and then disappears.
 */
class FlyingIcon extends Movable {
       private int[] icon;
    private AxisMover path = new AxisMover();
    private short frame;
    private int delay;

    FlyingIcon() {
        setActive(true);
    }

    /**
     * With size 0 the icon rises straight up, which is how addFlyingIcon uses it; the pulse
     * methods pass ±30 to make it drift sideways. The path speed is reset to 10 here, so setSpeed
     * has to be called after start.
     */
    void start(AnimatedSprite tileSet, int frames, int positionX, int positionY,
            int size) {
        setActive(false);
        view = tileSet;
        posX = (short) positionX;
        posY = (short) positionY;
        frame = 0;
        icon = Geometry.pack(frames);
        path.setSpeed(10, 10);
        path.jumpTo(positionX, positionY);
        path.moveTo(positionX, positionY, positionX + size, positionY - 50);
    }

    public void setSpeed(int speed, int acceleration) {
        path.setSpeed(speed, acceleration);
    }

    public void update() {
        if (isActive()) return;
        // Phase 0 follows the path until advance reports the end. Phase 1 counts delay from 2 past
        // zero, so the icon stays visible for three more updates.
        if (frame == 0) {
            if (path.advance()) {
                frame = 1;
                delay = 2;
            }
            setPosition(path.getCurrentX(), path.getCurrentY());
        } else {
            --delay;
            if (delay < 0) {
                setActive(true);
            }
        }
    }

    public void draw(Graphics g) {
        if (isActive()) return;
        PositionTracker tracker = GameScreen.getInstance()
                .viewTracker;
        int x = tracker.toScreenX(posX);
        int y = tracker.toScreenY(posY);
        if (view != null) {
            // Frame 10 is drawn as a backing, then the packed icon tiles are drawn over it at the
            // same point.
            view.drawFrame(g, 10, 0, x, y);
            view.drawTiles(g, icon, x, y, 0, 33);
        }
    }
}
