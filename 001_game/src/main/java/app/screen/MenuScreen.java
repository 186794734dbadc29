/*
 * Shows the player's accepted quests as a scrolling list of up to five title rows and opens a
 * DialogPanel with the chosen quest's details. init copies the accepted quests and builds the
 * selector, so it must run before update or paint. mode drives input and the arrow indicators: 0
 * is idle, 1 browses the list, 2 hands input to the dialog. setMode also sets the slot values that
 * Panel uses to draw soft-key arrows, and leaving the list sets mode 0 and resets GameScreen.
 */
package app.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import a.a.c.b.GameCanvas;
import a.a.c.b.GraphicsUtil;
import a.a.c.b.ScreenConfig;
import a.a.c.c.ActionIds;
import app.ui.AnimatedSprite;
import app.quest.DialogPanel;
import app.quest.QuestManager;
import app.quest.QuestProgress;
import game.MainCanvas;
import game.SpriteCache;
import game.battle.GridBoard;
import game.battle.RingSelector;

public class MenuScreen extends Widget {

    private final byte ACTION_NONE;
    private final byte ACTION_ADVANCE;
    private final byte ACTION_BACK;
    private byte mode;

    private RingSelector grid;
    private GridBoard background;
    private AnimatedSprite cursorIcon;
    private int[] rowOffsets;
    private int columnOffset;
    private DialogPanel list;
    private boolean hasItems;
    private QuestProgress[] entries;

    public MenuScreen() {
        ACTION_NONE = 0;
        ACTION_ADVANCE = 1;
        ACTION_BACK = 2;
        buildLayout();
        list = new DialogPanel(true);
    }

    @Override
    void enter() {
        setMode((byte) 1);
        GameScreen.getInstance().menu.setSlots((byte) 1, (byte) 4);
    }

    /**
     * Slots are passed as hover then selected; per Panel.drawArrows, hover 1 draws the left arrow,
     * selected 4 draws arrow frame 2 on the right, and -1 draws nothing on that side.
     */
    void setMode(byte type) {
        mode = type;
        switch (mode) {
            case 0:
                GameScreen.getInstance().menu.setSlots((byte) -1, (byte) -1);
                break;
            case 1:
                GameScreen.getInstance().menu.setSlots((byte) 1, (byte) 4);
                break;
            case 2:
                GameScreen.getInstance().menu.setSlots((byte) -1, (byte) 4);
                break;
            default:
                break;
        }
    }

    /**
     * Row tops sit 30 pixels apart starting at 1, giving 1, 31, 61, 91 and 121, and the column is
     * centred in the 176-wide panel.
     */
    void buildLayout() {
        background = GridBoard.createSized(SpriteCache.getTile(5004010), 134, 28, 0, 0, 0, 0);
        cursorIcon = SpriteCache.getTile(5004014);
        rowOffsets = new int[5];
        columnOffset = (176 - background.getCursorWidth()) / 2;
        int offset = 1;
        for (int i = 0; i < rowOffsets.length; i++) {
            rowOffsets[i] = offset;
            offset += 30;
        }
    }

    @Override
    void update() {
        switch (mode) {
            case 0:
                break;
            case 1:
                // Pressing up on the first row leaves the list instead of moving the cursor; down
                // has no such exit.
                if (MainCanvas.isUpPressed()) {
                    if (grid.getCursor() == 0) {
                        goBack();
                        break;
                    }
                    grid.retreat(1);
                } else if (MainCanvas.isDownPressed()) {
                    grid.advance(1);
                } else {
                    // The right soft input is checked first, so if both soft inputs register in
                    // one frame the list closes rather than opening an entry.
                    if (Panel.canGoRight()) {
                        goBack();
                        break;
                    }
                    
                    if (Panel.canGoLeft()) {
                        selectEntry();
                    }
                }
                break;
            case 2:
                // The dialog's own state decides input: in state 1 either soft input closes it and
                // returns to browsing, in state 2 the right soft input or OK sends it back to
                // state 1, and state 0 ignores input.
                switch (list.getState()) {
                    case 0:
                        break;
                    case 1:
                        list.checkChoice();
                        if (Panel.canGoRight() || Panel.canGoLeft()) {
                            ItemInfoPanel.getInstance().reset();
                            setMode((byte) 1);
                        }
                        break;
                    case 2:
                        if (Panel.canGoRight() || GameCanvas.inputHandler.isPressed(ActionIds.OK)) {
                            ItemInfoPanel.getInstance().reset();
                            list.setState((byte) 1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    void selectEntry() {
        int index = grid.getCursor();
        list.show(entries[index]);
        setMode((byte) 2);
    }

    void goBack() {
        setMode((byte) 0);
        GameScreen.getInstance().reset();
    }

    /**
     * With zero quests hasItems is false, which makes isVisible return false and stops paint after
     * the background rows.
     */
    public void init() {
        hasItems = true;
        Vector accepted = QuestManager.getInstance().getAcceptedQuests();
        int size = accepted.size();
        if (size == 0) {
            hasItems = false;
        }
        entries = new QuestProgress[size];
        for (int i = 0; i < size; i++) {
            entries[i] = (QuestProgress) accepted.elementAt(i);
        }
        // A window of 5 matches the five rowOffsets, which paint indexes with i - start.
        grid = new RingSelector(entries.length, 5);
    }

    @Override
    void paint(Graphics g, int x, int y) {
        // All five backing rows are drawn even when fewer quests exist.
        for (int i = 0; i < 5; i++) {
            background.moveCursor(x + columnOffset, y + rowOffsets[i]);
            background.paintCursor(g, true, 1254228);
        }

        if (!hasItems) {
            return;
        }

        int start = grid.getWindowStart();
        int end = grid.getWindowEnd();
        int cursor = grid.getCursor();
        // Centres the font vertically within one background row.
        int top = (background.getCursorHeight() / 2) - (GraphicsUtil.fontHeight / 2) + y;

        for (int i = start; i <= end; i++) {
            int rowY = rowOffsets[i - start] + top;
            g.setColor(16776911);
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so titles are centred on the screen's
            // midline.
            g.drawString(entries[i].data.title, ScreenConfig.halfScreenWidth, rowY, 17);
            if ((mode == 1) && i == cursor) {
                cursorIcon.draw(g, ScreenConfig.halfScreenWidth, rowY - 7);
                // The cursor animation only advances while it is drawn in browse mode.
                cursorIcon.nextFrame();
            }
        }

        if (mode == 2) {
            list.paint(g);
        }
    }

    @Override
    boolean isVisible() {
        return hasItems;
    }
}
