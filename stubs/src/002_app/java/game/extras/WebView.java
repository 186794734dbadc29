// Stand-in for the carrier portal's web view (outside code talking to a remote portal, not to be had):
// it shows its area and the address it would open, makes no network call, and the cancel key
// leaves it for the main menu. show, which main-menu item 8 calls without leaving the main menu,
// brings the view up in the game's portal state (33).
package game.extras;

import app.ui.GameCanvas;
import app.ui.Rect;
import game.GameScreen;

import javax.microedition.lcdui.Graphics;

public class WebView {
    private final Rect area;
    private final String url;
    private boolean loaded;

    public WebView(Rect area, String url) {
        this.area = area;
        this.url = url;
    }

    public void init(int screenWidth, int screenHeight, boolean useThread, boolean softKeysSwapped) {
    }

    public void load() {
        loaded = true;
    }

    public void show() {
        load();
        GameScreen.getInstance().setState((byte) 33);
    }

    public void update() {
        if (GameCanvas.isPressed(GameCanvas.softRightOrMidBits)) {
            GameScreen.getInstance().returnToMain();
        }
    }

    public void draw(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(area.x, area.y, area.width, area.height);
        g.setColor(0);
        g.drawRect(area.x, area.y, area.width - 1, area.height - 1);
        g.drawString(loaded ? url : "", area.x + 2, area.y + 2, Graphics.LEFT | Graphics.TOP);
        GameScreen.getInstance().drawSoftKeys(g, (byte) 2, (byte) 4);
    }
}
