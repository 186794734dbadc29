package game.hud;

import app.ui.AnimatedSprite;
import a.a.c.c.ActionIds;
import a.a.c.b.ScreenConfig;

import javax.microedition.lcdui.Graphics;

/**
 * Shared button widget bank.
 * Holds the six standard HUD buttons and the four navigation cluster buttons.
 * `initButtons` chooses the left/right placement at runtime from the screen configuration flags.
 */
public class ButtonBank {
    public static ButtonWidget primary;
    public static ButtonWidget secondary;
    public static ButtonWidget tertiary;
    public static ButtonWidget first;
    public static ButtonWidget fifth;
    public static ButtonWidget sixth;
    public static ButtonWidget navUp;
    public static ButtonWidget navDown;
    public static ButtonWidget navLeft;
    public static ButtonWidget navRight;

    /**
     * Initialize the standard HUD buttons.
     * Flow: create the widgets, bind their keys, then place them on the left or right screen edge depending on the configuration flags.
     */
    public static void initButtons(AnimatedSprite drawable) {
        // With swapped soft keys, first and secondary are mirrored, since they then sit on the
        // right edge.
        if (ScreenConfig.softKeysSwapped) {
            first = new ButtonWidget(drawable, 0, 1, true);
            tertiary = new ButtonWidget(drawable, 2, 3, false);
            secondary = new ButtonWidget(drawable, 4, 5, true);
            primary = new ButtonWidget(drawable, 6, 7, false);
        } else {
            first = new ButtonWidget(drawable, 0, 1, false);
            tertiary = new ButtonWidget(drawable, 2, 3, false);
            secondary = new ButtonWidget(drawable, 4, 5, false);
            primary = new ButtonWidget(drawable, 6, 7, false);
        }
        fifth = new ButtonWidget(drawable, 8, 9, false);
        sixth = new ButtonWidget(drawable, 10, 11, false);
        // Two widgets share each soft key, so one key press triggers both widgets in the pair.
        first.setKey(ActionIds.SOFT_LEFT);
        tertiary.setKey(ActionIds.SOFT_RIGHT);
        secondary.setKey(ActionIds.SOFT_LEFT);
        primary.setKey(ActionIds.SOFT_RIGHT);
        fifth.setKey(ActionIds.STAR);
        sixth.setKey(ActionIds.POUND);
        int n;
        int n2;
        if (ScreenConfig.softKeysSwapped) {
            n = 15;
            n2 = ScreenConfig.screenWidth - 15;
        } else {
            n2 = 15;
            n = ScreenConfig.screenWidth - 15;
        }
        // Buttons are anchored at the bottom screen edge.
        int n3 = ScreenConfig.screenHeight - 0;
        first.setPosition(n2, n3);
        secondary.setPosition(n2, n3);
        tertiary.setPosition(n, n3);
        primary.setPosition(n, n3);
        if (ScreenConfig.newFlag) {
            fifth.setPosition(n, n3);
            sixth.setPosition(n2, n3);
        } else {
            fifth.setPosition(n2, n3);
            sixth.setPosition(n, n3);
        }
    }

    /**
     * Draw one of the four standard HUD buttons.
     * Flow: resolve the requested button identifier to one widget instance and delegate drawing.
     */
    public static void drawButton(Graphics graphics, byte b) {
        ButtonWidget button;
        switch (b) {
            case 1: {
                button = first;
                break;
            }
            case 2: {
                button = tertiary;
                break;
            }
            case 3: {
                button = secondary;
                break;
            }
            case 4: {
                button = primary;
                break;
            }
            // Unknown ids draw nothing; fifth and sixth cannot be drawn through this method.
            default: {
                return;
            }
        }
        button.draw(graphics);
    }

    /** Return the widget instance associated with one standard HUD button identifier. */
    public static ButtonWidget getButton(byte b) {
        ButtonWidget button = null;
        // Returns null for any id outside 1 to 4.
        switch (b) {
            case 1: {
                button = first;
                break;
            }
            case 2: {
                button = tertiary;
                break;
            }
            case 3: {
                button = secondary;
                break;
            }
            case 4: {
                button = primary;
                break;
            }
            default: {
                break;
            }
        }
        return button;
    }

    /**
     * Initialize the four navigation cluster widgets.
     * Flow: create the four widget slots and bind their keys.
     */
    public static void initNav(AnimatedSprite drawable) {
        navUp = new ButtonWidget(drawable, 0, 0, false);
        navDown = new ButtonWidget(drawable, 1, 1, false);
        navLeft = new ButtonWidget(drawable, 2, 2, false);
        navRight = new ButtonWidget(drawable, 3, 3, false);
        // Up and down are bound crosswise: navUp answers DOWN and navDown answers UP.
        navUp.setKey(ActionIds.DOWN);
        navDown.setKey(ActionIds.UP);
        navLeft.setKey(ActionIds.LEFT);
        navRight.setKey(ActionIds.RIGHT);
    }

    /**
     * Draw one navigation cluster button.
     * Flow: resolve the requested nav slot, place it at the supplied coordinates, and draw it if that slot exists.
     */
    public static void drawNav(Graphics graphics, byte b, int n, int n2) {
        ButtonWidget button = null;
        switch (b) {
            case 1:
                button = navUp;
                break;
            case 2:
                button = navDown;
                break;
            case 3:
                button = navLeft;
                break;
            case 4:
                button = navRight;
                break;
            default:
                break;
        }
        if (button == null) {
            return;
        }
        button.setPosition(n, n2);
        button.draw(graphics);
    }

    public static void updateAll() {
        // initButtons must have run first or this throws; the nav cluster is optional and checked
        // for null.
        primary.update();
        secondary.update();
        tertiary.update();
        first.update();
        fifth.update();
        sixth.update();
        if (navUp != null) {
            navUp.update();
            navDown.update();
            navLeft.update();
            navRight.update();
        }
    }

    /**
     * Nav widgets are not reset here, only the six standard buttons.
     */
    public static void resetAll() {
        primary.reset();
        secondary.reset();
        tertiary.reset();
        first.reset();
        fifth.reset();
        sixth.reset();
    }
}
