/*
 * Draws a scaled copy of a PathLayer's grid and places actors on it. setTarget copies the target's
 * row and column counts, sizes this layer in its own cell size and calibrates one Scaler per axis
 * between the two pixel sizes. Actor and view positions go through those Scalers when sprites are
 * painted or the view is centred, so setTarget must run before painting.
 */
package game;

import app.geometry.Scaler;
import app.ui.tilemap.TileLayer;
import game.actor2.Actor;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ScrollView extends TileLayer {
    private PathLayer target;
    private Scaler xAxis = new Scaler();
    private Scaler yAxis = new Scaler();

    public ScrollView(int tileW, int tileH) {
        super(tileW, tileH);
    }

    public void setTarget(PathLayer layer) {
        target = layer;

        int cols = target.getColumns();
        int rows = target.getRows();
        int w = cols * cellWidth;
        int h = rows * cellHeight;

        // The grid comes from the target, but the pixel size uses this layer's cell size, which is
        // why each axis needs its own scaler.
        setGridSize(cols, rows);
        setPixelSize(w, h);

        // The X axis range uses getPixelWidth and the Y axis uses getPixelHeight, for both this view and the
        // target.
        xAxis.calibrate(getPixelWidth(), target.getPixelWidth());
        yAxis.calibrate(getPixelHeight(), target.getPixelHeight());
    }

    public void resize(int w, int h) {
        super.resize(w, h);

        if (target != null) {
            recenterView();
        }
    }

    private void recenterView() {
        int centerX = viewport.getX() + viewport.getWidth() / 2;
        int centerY = viewport.getY() + viewport.getHeight() / 2;

        // The view centre is converted with the old calibration before recalibrating and then
        // mapped back with the new one, so the same spot stays centred after a resize.
        int cx = xAxis.scaleUp(centerX);
        int cy = yAxis.scaleUp(centerY);

        xAxis.calibrate(getPixelWidth(), target.getPixelWidth());
        yAxis.calibrate(getPixelHeight(), target.getPixelHeight());

        int screenX = xAxis.scaleDown(cx) - (viewport.getWidth() / 2);
        int screenY = yAxis.scaleDown(cy) - (viewport.getHeight() / 2);

        viewport.setPosition(screenX, screenY);
    }

    protected void drawTile(Graphics g, int tx, int ty, int sx, int sy) {
        // Tiles of kind 0 are left undrawn; every other kind is filled in a single colour.
        if (target.tileAt(tx, ty) != 0) {
            g.setColor(0x5143B8);
            g.fillRect(sx, sy, cellWidth, cellHeight);
        }
    }

    // sprite positioning

    private int getScreenX(Actor actor) {
        int raw = xAxis.scaleDown(actor.getX());
        return viewport.toScreenX(raw);
    }

    private int getScreenY(Actor actor) {
        int raw = yAxis.scaleDown(actor.getY());
        return viewport.toScreenY(raw);
    }

    public void paintSprite(Graphics g, Actor actor) {
        actor.paintOn(g, this, getScreenX(actor), getScreenY(actor));
    }

    public void paintSprites(Graphics g, Vector actors) {
        for (int idx = 0; idx < actors.size(); idx++) {
            paintSprite(g, (Actor) actors.elementAt(idx));
        }
    }

    // zoom detection

    public boolean isFarZoom() {
        return getPixelWidth() >= 4;
    }

    public boolean isMidZoom() {
        return getPixelWidth() >= 4;
    }

    public boolean isCloseZoom() {
        return getPixelWidth() >= 4;
    }

    public void centerOn(Actor actor) {
        int wx = actor.getX();
        int wy = actor.getY();

        // The actor position is scaled down first, then half the viewport is subtracted so the
        // actor lands in the middle of the view.
        int sx = xAxis.scaleDown(wx) - (viewport.getWidth() / 2);
        int sy = yAxis.scaleDown(wy) - (viewport.getHeight() / 2);

        viewport.setPosition(sx, sy);
    }
}
