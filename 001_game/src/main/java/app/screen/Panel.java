/*
 * Draws the 176 by 204 framed panel behind each menu page and handles its two soft-key arrows.
 * Static setup places the arrows' draw x and touch rects, swapping sides when ScreenConfig reports
 * swapped soft keys; initPositions and initArrows set these values, so they need to run before
 * drawing or calling canGoLeft and canGoRight. Instances hold only the frame and the two slot
 * values that choose which arrows appear.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;

import a.a.c.b.GameCanvas;
import a.a.c.b.ScreenConfig;
import a.a.c.c.ActionIds;
import app.ui.Rect;
import app.ui.AnimatedSprite;
import game.MainCanvas;
import game.battle.GridBoard;

public class Panel {
    GridBoard background;
    byte selectedSlot;
    byte hoverSlot;

    /**
     * Both tables are indexed by the index passed to draw, so valid indices run from 0 to 9.
     */
    final int[] headerColors = {16762368, 4474623, 16745274, 9883469, 16762368, 9883469, 9883469, 4474623, 2760513, 2760513};
    final int[] bodyColors = {28772, 0, 621713, 2259872, 28772, 2259872, 343638, 3259601, 2760513, 2760513};
    private static int leftX;
    private static int rightX;
    public static Rect leftArrow;
    public static Rect rightArrow;

    public Panel(AnimatedSprite bgSprite) {
        background = GridBoard.createSized(bgSprite, 176, 204, 0, 0, 0, 0);
    }

    public static void initPositions() {
        if (ScreenConfig.softKeysSwapped) {
            leftX = 159;
            rightX = 17;
        } else {
            leftX = 17;
            rightX = 159;
        }
    }

    public void setSlots(byte hoverSlot, byte selectedSlot) {
        this.hoverSlot = hoverSlot;
        this.selectedSlot = selectedSlot;
    }

    /**
     * Fills a header 23 high, a body 154 high and a black footer starting 27 above the bottom,
     * then draws the frame over them.
     */
    public void draw(Graphics g, int x, int y, int index) {
        g.setColor(headerColors[index]);
        g.fillRect(x + 1, y + 1, 174, 23);
        g.setColor(bodyColors[index]);
        g.fillRect(x + 1, y + 24, 174, 154);
        g.setColor(0);
        g.fillRect(x + 1, y + 204 - 27, 174, 26);

        background.moveCursor(x, y);
        background.paintCursor(g, false, 0);

        drawArrows(g, hoverSlot, selectedSlot, x, y);
    }

    public static void drawArrows(Graphics g, int hoverSlot, int selectedSlot, int x, int y) {
        // hoverSlot 1 shows frame 0 on the left; selectedSlot 2 or 4 shows frame 1 or 2 on the
        // right; other values show nothing on that side.
        if (hoverSlot == 1) {
            MainCanvas.sharedSprite.drawFrame(g, 0, 0, leftX + x, 204 + y - 3);
        }
        switch (selectedSlot) {
            case 2:
                MainCanvas.sharedSprite.drawFrame(g, 1, 0, rightX + x, 204 + y - 3);
                break;
            case 4:
                MainCanvas.sharedSprite.drawFrame(g, 2, 0, rightX + x, 204 + y - 3);
                break;
            default:
                break;
        }
    }

    public static void initArrows() {
        int h = 30;
        // Centres the panel on screen and places 30-pixel touch squares in its bottom corners; a
        // 240 by 320 screen gives x 32 and y 58 + 204 - 30 = 232.
        int x = (ScreenConfig.screenWidth - 176) / 2;
        int y = (ScreenConfig.screenHeight - 204) / 2 + 204 - h;
        Rect r1 = new Rect(x, y, h, h);
        Rect r2 = new Rect(x + 176 - h, y, h, h);

        if (ScreenConfig.softKeysSwapped) {
            leftArrow = r2;
            rightArrow = r1;
        } else {
            leftArrow = r1;
            rightArrow = r2;
        }
    }

    /**
     * A soft key press or a touch inside the matching arrow rect both count, so both input styles
     * share one check.
     */
    public static boolean canGoLeft() {
        return GameCanvas.inputHandler.isPressed(ActionIds.SOFT_LEFT)
                || MainCanvas.getInstance().isTouchIn(leftArrow, 0);
    }

    public static boolean canGoRight() {
        return GameCanvas.inputHandler.isPressed(ActionIds.SOFT_RIGHT)
                || MainCanvas.getInstance().isTouchIn(rightArrow, 0);
    }
}
