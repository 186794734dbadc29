/*
 * Runs one modal sub-menu in one of three modes picked by its factory. Mode 1 edits a vibration
 * toggle and a six-step volume level, mode 2 pages through text with left and right, and mode 3
 * scrolls a single text layout. update() handles input for the current mode each frame, and
 * paint() draws the title and then that mode's body. Options start from SaveManager in init() and
 * are written back only by commit(). The tertiary button closes the menu through
 * MainCanvas.closeSubMenu().
 */
package game.hud;

import game.GameMidlet;
import game.GameConfig;
import game.GameScreen;
import game.MainCanvas;
import game.SaveManager;
import game.battle.RingSelector;
import game.battle.SlotGrid;

import a.a.c.b.ScreenConfig;
import app.ui.Rect;
import app.ui.TileSheet;
import engine.core.lib.text.TextLayout;

import javax.microedition.lcdui.Graphics;

public class MenuScreen {
    /**
     * Selects the update and paint branch: 1 options, 2 paged, 3 list; any other value draws only
     * the title.
     */
    private byte mode;

    private TextLayout panel;
    private Widget titleLabel;
    private byte pageIndex;
    private String[][] pages;
    private TileSheet footer;

    private Widget leftItem;
    private Widget toggleItem;
    private Widget rightItem;
    private Widget levelItem;
    private SlotGrid navigator;
    private RingSelector cursor;
    // 0 = toggle row, 1 = level row
    private byte[] actions;
    /**
     * Vibration choice being edited; it reaches SaveManager only when commit() runs.
     */
    private boolean enabled;
    /**
     * Volume step kept in 0..5 by setLevel.
     */
    private byte level;
    /**
     * Horizontal distance from the row centre to each side arrow beside the selected value; being
     * static, it is shared by every instance.
     */
    public static int arrowOffset = 50;
    private Rect bounds = new Rect();

    private MenuScreen() {
    }

    private void setBounds(Rect bounds) {
        this.bounds.copyFrom(bounds);
        if (this.titleLabel != null) {
        }
    }

    public void update() {
        switch (this.mode) {
            case 1:
                handleInput();
                return;
            case 2:
                handlePagedInput();
                return;
            case 3:
                confirm();
                return;
            default:
                return;
        }
    }

    /**
     * The title is centred on the bounds and placed 20 px below offsetY.
     */
    public void paint(Graphics g, int offsetX, int offsetY) {
        int y = offsetY + 20;
        int x = this.bounds.centerX();
        this.titleLabel.setPosition(x, y);
        this.titleLabel.draw(g);
        switch (this.mode) {
            case 1:
                paintOptions(g, offsetX, offsetY);
                return;
            case 2:
                paintPaged(g, offsetX, offsetY);
                return;
            case 3:
                paintList(g, offsetX, offsetY);
                return;
            default:
                return;
        }
    }

    /**
     * Builds the layout once, with no page navigation; confirm() then drives it in mode 3.
     */
    public static MenuScreen createFromLines(String[] lines, Widget title, Rect bounds) {
        MenuScreen screen = new MenuScreen();
        screen.panel = TextPanel.buildLayoutLines(lines,
                bounds, (byte) 2);
        screen.titleLabel = title;
        screen.setBounds(bounds);
        screen.mode = 3;
        return screen;
    }

    /**
     * Shifts the layout by -2 on every update until the tertiary button finishes, then resets the
     * buttons and closes.
     */
    private void confirm() {
        TextPanel.applyShift(panel, -2);
        if (ButtonBank.tertiary.isFinished()) {
            ButtonBank.resetAll();
            MainCanvas.getInstance().closeSubMenu();
        }

    }

    /**
     * Rebuilds the layout from the current page and replaces the previous one; it runs on each
     * page change.
     */
    private void loadPage() {
        this.panel = TextPanel.buildLayoutLines(this.pages[this.pageIndex], bounds, (byte) 1);
    }

    /**
     * Side arrows appear only where another page exists in that direction, and up and down arrows
     * only when text is hidden above or below. The footer gets a 1-based index, so the first of
     * three pages passes 1 and 3.
     */
    private void paintPaged(Graphics g, int offsetX, int offsetY) {
        TextPanel.drawLayout(g, panel, bounds.x, bounds.y);
        if (this.pageIndex > 0) {
            ButtonBank.drawNav(g, (byte) 3, this.bounds.x, this.bounds.centerY());
        }

        if (this.pageIndex < this.pages.length - 1) {
            ButtonBank.drawNav(g, (byte) 4, this.bounds.x + this.bounds.width, this.bounds.centerY());
        }

        if (TextPanel.isOverflowing(panel)) {
            if (TextPanel.hasTextAbove(panel)) {
                ButtonBank.drawNav(g, (byte) 1, this.bounds.centerX(), this.bounds.y - 2);
            }

            if (TextPanel.hasTextBelow(panel)) {
                ButtonBank.drawNav(g, (byte) 2, this.bounds.centerX(), this.bounds.y + this.bounds.height);
            }
        }

        TextPanel.drawPages(g, footer, this.pageIndex + 1, this.pages.length, this.bounds.centerX(), this.bounds.y + this.bounds.height + 10);
    }

    /**
     * Widgets are assigned before init(), which reads their frames and sets their animations.
     */
    public static MenuScreen createOptions(Rect bounds, Widget title, Widget rightItem,
                                           Widget leftItem, Widget levelItem, Widget toggleItem) {
        MenuScreen screen = new MenuScreen();
        screen.titleLabel = title;
        screen.rightItem = rightItem;
        screen.leftItem = leftItem;
        screen.levelItem = levelItem;
        screen.toggleItem = toggleItem;
        screen.mode = 1;
        screen.init(bounds);
        return screen;
    }

    /**
     * loadPage() reads pages[0] right away, so pages needs at least one entry.
     */
    public static MenuScreen createPaged(String[][] pages, Widget title,
                                         Rect bounds, TileSheet footer) {
        MenuScreen screen = new MenuScreen();
        screen.pages = pages;
        screen.titleLabel = title;
        screen.setBounds(bounds);
        screen.pageIndex = 0;
        screen.loadPage();
        screen.footer = footer;
        screen.mode = 2;
        return screen;
    }

    /**
     * Left and right stop at the first and last page; they do not wrap.
     */
    private void handlePagedInput() {
        TextPanel.applyCentering(panel);
        if (MainCanvas.isLeftPressed()) {
            if (this.pageIndex > 0) {
                --this.pageIndex;
                this.loadPage();
            }
        } else if (MainCanvas.isRightPressed() && this.pageIndex < this.pages.length - 1) {
            ++this.pageIndex;
            this.loadPage();
        }

        if (ButtonBank.tertiary.isFinished()) {
            ButtonBank.resetAll();
            MainCanvas.getInstance().closeSubMenu();
        }

    }

    /**
     * Only slots inside the cursor's visible window are drawn. Each label sits 5 px above its slot
     * centre, and its value sits one frame height plus 5 px below it.
     */
    private void paintOptions(Graphics g, int offsetX, int offsetY) {
        int x = this.bounds.centerX();
        int first = this.cursor.getWindowStart();
        int last = this.cursor.getWindowEnd();

        for (int i = first; i <= last; ++i) {
            int slotY = this.navigator.slotCenterY(i);

            // The action code picks the widget pair: toggle row or level row.
            if (this.actions[i] == 0) {
                this.leftItem.setPosition(x, slotY - 5);
                this.leftItem.draw(g);
                int valueY = slotY + this.toggleItem.getFrame().height + 5;
                this.toggleItem.setPosition(x, valueY);
                this.toggleItem.draw(g);
                if (this.cursor.getCursor() == i) {
                    ButtonBank.drawNav(g, (byte) 3, x - arrowOffset, valueY - this.toggleItem.getFrame().height / 2);
                    ButtonBank.drawNav(g, (byte) 4, x + arrowOffset, valueY - this.toggleItem.getFrame().height / 2);
                }
            } else {
                this.rightItem.setPosition(x, slotY - 5);
                this.rightItem.draw(g);
                int valueY = slotY + this.levelItem.getFrame().height + 5;
                this.levelItem.setPosition(x, valueY);
                this.levelItem.draw(g);
                if (this.cursor.getCursor() == i) {
                    ButtonBank.drawNav(g, (byte) 3, x - arrowOffset, valueY - this.levelItem.getFrame().height / 2);
                    ButtonBank.drawNav(g, (byte) 4, x + arrowOffset, valueY - this.levelItem.getFrame().height / 2);
                }
            }
        }

    }

    private void paintList(Graphics g, int offsetX, int offsetY) {
        TextPanel.drawLayout(g, panel, this.bounds.x, this.bounds.y);
    }

    /**
     * The else-if chain applies at most one button action per frame. All four widgets update every
     * frame, so every row keeps animating.
     */
    private void handleInput() {
        if (MainCanvas.isUpPressed()) {
            this.cursor.retreat(1);
        } else if (MainCanvas.isDownPressed()) {
            this.cursor.advance(1);
        }

        if (ButtonBank.navRight.isFinished()) {
            this.stepUpAction();
        } else if (ButtonBank.navLeft.isFinished()) {
            this.stepDownAction();
        } else if (ButtonBank.tertiary.isFinished()) {
            ButtonBank.resetAll();
            this.commit();
        }

        this.leftItem.update();
        this.toggleItem.update();
        this.levelItem.update();
        this.rightItem.update();
    }

    // wraps around between 0 and 5
    private void setLevel(int value) {

        // The byte is range-checked after the cast, so stepping wraps: 6 becomes 0 and -1 becomes
        // 5. Volume is applied at once as a preview, although nothing is saved yet.
        this.level = (byte) value;
        if (this.level < 0) {
            this.level = 5;
        } else if (this.level > 5) {
            this.level = 0;
        }

        // Steps 0..5 select animations 2..7.
        this.levelItem.setAnimation(this.level + 2);

        GameScreen.setVolume(indexToLevel(this.level));
    }

    // stored range 0..80 to steps 0..5
    private int levelToIndex(int value) {
        // Integer division truncates: 40 gives 200/80 = 2, 79 gives 4, 80 gives 5. It is not an
        // exact inverse, because step 2 is saved as 32, not 40.
        return 5 * value / 80;
    }

    /**
     * Maps steps 0..5 to 0, 16, 32 … 80.
     */
    private static int indexToLevel(int level) {
        return level * 80 / 5;
    }

    /**
     * setBounds must come first because SlotGrid is built from this.bounds. Loading an enabled
     * setting calls applyEnabled(true), which vibrates.
     */
    private void init(Rect bounds) {
        this.setBounds(bounds);
        this.applyEnabled(SaveManager.vibrationEnabled);

        this.setLevel(this.levelToIndex(SaveManager.volume));

        // Rows are created only for the features this device supports.
        if (ScreenConfig.vibrationSupported && GameConfig.musicSupported) {
            this.actions = new byte[]{0, 1};
        } else if (ScreenConfig.vibrationSupported && !GameConfig.musicSupported) {
            this.actions = new byte[]{0};
        } else if (!ScreenConfig.vibrationSupported && GameConfig.musicSupported) {
            this.actions = new byte[]{1};
        }

        // Each slot is tall enough for a label frame plus a value frame.
        int rowHeight = this.levelItem.getFrame().height + this.rightItem.getFrame().height;
        this.navigator = new SlotGrid(this.bounds, this.actions.length, rowHeight, 20);
        this.cursor = this.navigator.getSlots();
    }

    /**
     * Volume is set from the saved value, which is the quantized step, so it matches what was
     * stored.
     */
    private void commit() {
        this.saveSettings();
        GameScreen.setVolume(SaveManager.volume);
        MainCanvas.getInstance().closeSubMenu();
    }

    /**
     * The toggle flips on either direction; the level rises and wraps from 5 to 0.
     */
    protected void stepUpAction() {
        switch (this.actions[this.cursor.getCursor()]) {
            case 0:
                this.applyEnabled(!this.enabled);
                return;
            case 1:
                this.setLevel(level + 1);
                return;
            default:
        }
    }

    /**
     * Mirror of stepUpAction; the level falls and wraps from 0 to 5.
     */
    protected void stepDownAction() {
        switch (this.actions[this.cursor.getCursor()]) {
            case 0:
                this.applyEnabled(!this.enabled);
                return;
            case 1:
                this.setLevel(level - 1);
                return;
            default:
        }
    }

    /**
     * Writes to SaveManager's static fields; the level goes back through indexToLevel.
     */
    private void saveSettings() {
        SaveManager.vibrationEnabled = this.enabled;

        SaveManager.volume = (byte) indexToLevel(level);
    }

    /**
     * Animation 0 shows on and 1 shows off. Switching on calls vibrate(500) as feedback.
     */
    private void applyEnabled(boolean value) {
        if (value) {
            this.toggleItem.setAnimation(0);
            GameMidlet.getInstance().vibrate(500);
        } else {
            this.toggleItem.setAnimation(1);
        }

        this.enabled = value;
    }
}
