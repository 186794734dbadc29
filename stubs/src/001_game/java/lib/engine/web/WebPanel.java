// Stand-in for the carrier portal's web panel (outside code that browses a remote portal, not to
// be had): it shows its area and the address it would open, makes no network call, and its soft
// keys leave it as the exit item that opens it implies: left ends the game, right goes back to the
// main menu. refresh, which the "more games" item calls from the main menu without leaving it,
// brings the panel up in the game's portal state (33), and there only right leaves it, back to
// the main menu.
package lib.engine.web;

import a.a.c.b.GameCanvas;
import a.a.c.c.ActionIds;
import app.ui.Rect;
import game.MainCanvas;

import javax.microedition.lcdui.Graphics;

public class WebPanel {
    private final Rect area;
    private final String url;
    private boolean loaded;
    private boolean exitItem;

    public WebPanel(Rect area, String url) {
        this.area = area;
        this.url = url;
    }

    public void init(int screenWidth, int screenHeight, boolean useThread, boolean softKeysSwapped) {
    }

    public void show() {
        loaded = true;
        exitItem = true;
    }

    public void refresh() {
        loaded = true;
        exitItem = false;
        MainCanvas.getInstance().setState((byte) 33);
    }

    public void update() {
        if (exitItem && GameCanvas.inputHandler.isPressed(ActionIds.SOFT_LEFT)) {
            MainCanvas.getInstance().exitGame();
        } else if (GameCanvas.inputHandler.isPressed(ActionIds.SOFT_RIGHT)) {
            MainCanvas.getInstance().goToMainMenu();
        }
    }

    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(area.x, area.y, area.width, area.height);
        g.setColor(0);
        g.drawRect(area.x, area.y, area.width - 1, area.height - 1);
        g.drawString(loaded ? url : "", area.x + 2, area.y + 2, Graphics.LEFT | Graphics.TOP);
    }
}
