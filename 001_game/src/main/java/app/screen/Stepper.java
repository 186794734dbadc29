/*
 * Lets the player pick a quantity from 1 to steps with left and right presses, keeping value equal
 * to unitPrice times the chosen quantity. The factories set unitPrice and steps and compute the
 * first value for quantity 1; step handles input and paint draws the quantity and the total as
 * digit tiles.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;

import app.shape.Geometry;
import app.ui.AnimatedSprite;
import app.ui.TileSheet;
import game.MainCanvas;
import game.SpriteCache;

public class Stepper {
    private int unitPrice;
    private int value;
    private int steps;
    private int current;
    private TileSheet iconOn;
    private TileSheet iconOff;
    
    private AnimatedSprite font;
    
    private Stepper() {
        font = SpriteCache.getTile(5004021);
        iconOff = TileSheet.fromGridSize(SpriteCache.getFirstFrame(310013).getImage(), 1, 10);
        iconOn = TileSheet.fromGridSize(SpriteCache.getFirstFrame(5004008).getImage(), 1, 11);
        current = 1;
    }

    /**
     * steps = total / unitPrice with integer division, e.g. 25 and 10 give 2 steps. Returns null
     * when total < unitPrice. A unitPrice of 0 throws ArithmeticException.
     */
    public static Stepper createBounded(int total, int unitPrice) {
        Stepper stepper = new Stepper();
        stepper.unitPrice = unitPrice;
        stepper.steps = total / unitPrice;
        if (stepper.steps < 1) {
            return null;
        }
        stepper.recompute();
        return stepper;
    }

    /**
     * Unlike createBounded, steps is taken as given with no check against 1.
     */
    public static Stepper create(int steps, int unitPrice) {
        Stepper stepper = new Stepper();
        stepper.unitPrice = unitPrice;
        stepper.steps = steps;
        stepper.recompute();
        return stepper;
    }

    public void step() {
        // Both directions wrap: with 3 steps, right from 3 goes to 1 and left from 1 goes to 3.
        if (MainCanvas.isRightPressed()) {
            current++;
            if (current > steps) {
                current = 1;
            }
            recompute();
        } else if (MainCanvas.isLeftPressed()) {
            current--;
            if (current < 1) {
                current = steps;
            }
            recompute();
        }
    }

    private void recompute() {
        // Example: unitPrice 10, current 3 gives value 30.
        value = unitPrice * (current);
    }

    public void paint(Graphics g, int x, int y) {
        font.draw(g, x, y);
        // The quantity is drawn from iconOn and the total from iconOff, each offset from the font
        // sprite's position.
        iconOn.drawCells(g, Geometry.pack(current), x + 14, y - 25, 0, 33);
        iconOff.drawCells(g, Geometry.pack(value), x + 10, y - 7, 0, 33);
    }

    public int getValue() {
        return value;
    }

    public int getCurrent() {
        return current;
    }
}
