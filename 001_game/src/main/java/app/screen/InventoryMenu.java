/*
 * Runs a three-bag item inventory screen as a state machine driven by the byte field mode. setMode
 * enters a state and sets its menu slots and tips, update reads keys for the current state once
 * per frame, and paint draws the header, bag tabs, gold, the selected bag's grid and a
 * state-specific overlay. init must run before anything that touches bags or selected, and
 * loadResources before paint, since both fill fields the other methods use without null checks.
 * Items enter through tryAdd or tryPlace, which route each cell to the first bag whose filter
 * accepts it. The action menu calls back through handleAction to start use, move, upgrade, sell,
 * drop, bind or slot-assignment flows.
 */
package app.screen;

import game.MainCanvas;
import game.SpriteCache;
import game.actor2.BattleScene;
import game.actor2.EventObject;
import game.battle.GridBoard;
import game.battle.RingSelector;
import game.data.BuffData;
import game.data.DataManager;
import game.data.PropType;
import game.hud.TextPanel;
import app.shape.Geometry;
import app.quest.QuestManager;
import a.a.c.b.GraphicsUtil;
import app.ui.Rect;
import app.ui.AnimatedSprite;
import app.ui.TileSheet;
import a.a.c.g.SpriteImage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class InventoryMenu implements ActionHandler {

    /**
     * Lazily created single instance; the constructor is private, so getInstance is the only way
     * to obtain the menu.
     */
    private static InventoryMenu instance;

    public static InventoryMenu getInstance() {
        if (instance == null) {
            instance = new InventoryMenu();
        }

        return instance;
    }

    /**
     * Popup of item actions; its enabled entries decide which handleAction indices can arrive.
     */
    private ChoiceList actionMenu;
    /**
     * The bag shown and navigated; kept in step with selectedIndex and the ring selector by
     * selectBag.
     */
    private CellGrid selected;
    private int selectedIndex;
    private AnimatedSprite panel;
    private AnimatedSprite cursorSprite;
    public static TileSheet numberSprite;
    private AnimatedSprite slotFrames;

    private TileSheet gridSprite;
    private TileSheet frameSprite;
    private static SpriteImage coinIcon;
    private static TileSheet coinFont;
    private boolean loaded;
    public static GridBoard mainPanel;
    public static GridBoard sidePanel;
    GridBoard headerPanel;

    /**
     * Bag index doubles as the filter index in matchesFilter, so order matters for placement.
     */
    public CellGrid[] bags;
    private static int gridRows = 3;
    private static int gridCols = 8;

    /**
     * Shop mode enables only entries 0 and 5, which handleAction maps to inspect and sell;
     * otherwise eight entries are enabled covering inspect, upgrade, move, drop, use, bind and
     * slot assignment.
     */
    public void setupActions(boolean shopMode) {
        if (shopMode) {
            actionMenu = new ChoiceList(this);
            actionMenu.setFlag((byte) 0);
            actionMenu.setFlag((byte) 5);
        } else {
            actionMenu = new ChoiceList(this);
            actionMenu.setFlag((byte) 0);
            actionMenu.setFlag((byte) 3);
            actionMenu.setFlag((byte) 2);
            actionMenu.setFlag((byte) 6);
            actionMenu.setFlag((byte) 1);
            actionMenu.setFlag((byte) 7);
            actionMenu.setFlag((byte) 8);
            actionMenu.setFlag((byte) 9);
        }
    }

    /**
     * The loaded flag makes this one-shot per instance, though it also fills static sprites and
     * panels that other code reads.
     */
    public void loadResources() {
        if (loaded) {
            return;
        }

        SpriteCache.loadKind("/r16", new int[] { 310003, 310004, 310005, 310010 }, null, (byte) 2, true);
        SpriteCache.loadKind("/r16", new int[] { 310003, 310007, 310010, 310011, 310012, 5004012 }, null, (byte) 1, true);

        AnimatedSprite gridBgTile = SpriteCache.getTile(310001);
        panel = SpriteCache.getTile(310002);
        cursorSprite = SpriteCache.getTile(310003);
        // Each TileSheet is cut from the first frame of a cached sprite with the grid arguments
        // given, then indexed by drawCells.
        numberSprite = TileSheet.fromGridSize(SpriteCache.getFirstFrame(310007).getImage(), 1, 10);
        slotFrames = SpriteCache.getTile(5004004);
        gridSprite = TileSheet.fromGridSize(SpriteCache.getFirstFrame(310011).getImage(), 1, 11);
        frameSprite = TileSheet.fromGridSize(SpriteCache.getFirstFrame(310012).getImage(), 1, 11);
        coinFont = TileSheet.fromGridSize(SpriteCache.getFirstFrame(310013).getImage(), 1, 10);
        coinIcon = SpriteCache.getFirstFrame(5004012);

        // The main grid panel uses the same row and column counts as the bags, so one bag fills it
        // exactly.
        mainPanel = GridBoard.create(gridBgTile, gridRows, gridCols,-1,-1, 0, 0, 0, 0, false);
        headerPanel = GridBoard.createSized(SpriteCache.getTile(5004010), 173,23,1,1,2,2);
        // 边界
        sidePanel = GridBoard.createSized(SpriteCache.getTile(310010), 156, 160, 5, 5, 5, 5);

        loaded = true;
    }

    /**
     * Matches by identity, so a bag not in the array changes selected but leaves selectedIndex and
     * the ring selector where they were.
     */
    void selectBag(CellGrid bag) {
        selected = bag;
        for (int i = 0; i < bags.length; i++) {
            if (bags[i] == selected) {
                selectedIndex = i;
                selectionGrid.seek(selectedIndex);
                break;
            }
        }
    }

    /**
     * Arrow handling inside a bag: each press first refreshes the current cell, then either leaves
     * the bag edge or steps a cursor and calls moveUp to re-target the current cell. Returns true
     * when an arrow was consumed, false otherwise.
     */
    public boolean handleKeys() {
        if (MainCanvas.isUpPressed()) {
            selected.refreshCurrent();

            // Pressing up at the top edge leaves the grid for bag-switching mode instead of
            // moving.
            if (selected.isUpEnd()) {
                setMode(NORTH_BAG_MOVE);
                return true;
            } else {
                selected.up.retreat(1);
                selected.moveUp();
            }
            return true;
        } else if (MainCanvas.isDownPressed()) {
            selected.refreshCurrent();

            if (selected.isDownEnd()) {
                // At an edge, swapWith with the neighbouring cursor decides whether control passes
                // to it; if it returns false the normal step below runs instead.
                if (selected.swapWith(selected.right)) {
                    selected.right.moveUp();
                    return true;
                }
            }

            selected.up.advance(1);
            selected.moveUp();
            return true;
        } else if (MainCanvas.isLeftPressed()) {
            selected.refreshCurrent();

            if (selected.isLeftEnd()) {
                if (selected.swapWith(selected.above)) {
                    selected.above.moveUp();
                    return true;
                }
            }

            selected.down.retreat(1);
            selected.moveUp();
            return true;
        } else if (MainCanvas.isRightPressed()) {
            selected.refreshCurrent();

            if (selected.isRightEnd()) {
                if (selected.swapWith(selected.below)) {
                    selected.below.moveUp();
                    return true;
                }
            }

            selected.down.advance(1);
            selected.moveUp();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called after each non-empty cell is drawn; it currently does nothing.
     */
    private static void onCellDrawn(GridCell cell) {
    }

    private void clearState() {
    }

    /**
     * Current state code, one of the constants below; update and paint both switch on it, and
     * setMode is the only method here that assigns it.
     */
    public byte mode;

    /**
     * Returns to plain browsing: clears the info panel and any picked cell, then re-enters
     * STORAGE_READONLY so the menu slots are reset too.
     */
    private void resetSelection() {
        ItemInfoPanel.getInstance().reset();
        ItemInfoPanel.getInstance().hideTip();
        pickedCell = null;
        pickedBag = null;
        clearState();
        setMode(STORAGE_READONLY);
    }

    private void drawCurrentCell(Graphics g) {
        GridCell selectedCell = selected.currentCell();

        drawPanel(g, selectedCell.getX(), selectedCell.getY());
    }

    /**
     * Advances the panel animation one frame per call, so it animates only while painted every
     * frame.
     */
    public void drawPanel(Graphics g, int x, int y) {
        panel.draw(g, x, y);
        panel.nextFrame();
    }

    /**
     * Draws only the visible window of the bag. Each cell's centre is the panel's inner-rect
     * origin plus the per-index offset, shifted right by half a cell width and down a full cell
     * height; the row value is then lifted one pixel. With an inner rect at (10, 20), offsets 0
     * and a 24x24 cell, the first cell is drawn at (22, 43).
     */
    public void drawBags(Graphics g, CellGrid target, GridBoard panel, boolean drawStorage) {
        int startRow = target.firstVisibleRow();
        int endRow = target.lastVisibleRow();
        int startCol = target.firstVisibleColumn();
        int endCol = target.lastVisibleColumn();
        int[] offsetX = panel.getRowOffsets();
        int[] offsetY = panel.getColumnOffsets();

        Rect innerRect = panel.getInnerRect();
        int cellWidth = panel.getCellWidth() >> 1;
        int cellHeight = panel.getCellHeight();

        for (int y = startRow; y <= endRow; y++) {
            int rowY = offsetY[y - startRow] + innerRect.y + cellHeight;

            for (int x = startCol; x <= endCol; x++) {
                int colX = offsetX[x - startCol] + innerRect.x + cellWidth;

                GridCell cell = target.cellAt(y, x);
                drawCell(g, cell, colX, rowY - 1, drawStorage);
            }
        }
    }

    private void drawCell(Graphics g, GridCell cell, int x, int y, boolean drawStorage) {
        // The position is set before the empty check so empty cells still have coordinates for the
        // highlight and tooltip drawn at the current cell.
        cell.setPosition(x, y);

        if (cell.isEmpty()) {
            return;
        }

        cell.draw(g);
        onCellDrawn(cell);

        // The count is drawn just above the cell's anchor, centred, from the values Geometry.pack
        // returns for the count.
        if (drawStorage && numberSprite != null && cell.getCount() > 0) {
            numberSprite.drawCells(g, Geometry.pack(cell.getCount()), x, y - 2, 0, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private void drawPanelAt(Graphics g, GridBoard board, int x, int y) {
        // Offsets the board four pixels right, matching the tab strip's starting offset.
        board.moveCursor(x + 2 + 2, y);
        board.paintCursor(g, false, 0);
    }

    public boolean tryAdd(EventObject item, int count) {
        // Wraps the item in a detached cell; nothing is added if no bag accepts it.
        return tryPlace(createCell(item, count));
    }

    /**
     * Places the cell into the first bag whose filter accepts it and whose cannotFit call returns
     * false; returns false when no bag qualifies.
     */
    public boolean tryPlace(GridCell cell) {

        for (int i = 0; i < bags.length; i++) {
            if (matchesFilter(i, cell) && !bags[i].cannotFit(cell)) {
                bags[i].fillFrom(cell);
                return true;
            }
        }
        return false;
    }

    /**
     * Cells that fit nowhere stay where they were; the result is true regardless of how many were
     * placed.
     */
    public boolean tryPlaceAll(GridCell[] cells) {
        for (int i = 0; i < cells.length; i++) {
            tryPlace(cells[i]);
        }
        return true;
    }

    /**
     * Filter index equals bag index: bag 0 takes special kinds, bag 1 the others, bag 2 items
     * without arm data. Since tryPlace stops at the first acceptable bag, bag 2 is reached only
     * when the earlier filters reject the item or those bags cannot fit it.
     */
    private boolean matchesFilter(int filter, GridCell cell) {
        PropType item = cell.getItem().definition;
        switch (filter) {
            case 0:
                return item.isSpecialKind();
            case 1:
                return item.isNotSpecialKind();
            case 2:
                return !item.hasArmData();
        }
        return false;
    }

    /**
     * Creates three bags of gridRows by gridCols, resets their cursors, then selects bag 0. The
     * bag count must stay 3 to match the filters and the RingSelector size.
     */
    public void init() {
        bags = new CellGrid[3];

        for (int i = 0; i < 3; i++) {
            bags[i] = new CellGrid();
            bags[i].init(gridRows, gridCols, gridRows, gridCols);
        }

        resetBagCursors();

        selectBag(bags[0]);

        // Sets the current cell from the freshly reset cursors before the first paint reads it.
        selected.moveUp();
    }

    /**
     * Picked state is cleared before the switch, so STORAGE_MOVE can record a new pick in
     * beginPick and every other state starts with no pick.
     */
    public void setMode(byte mode) {
        pickedBag = null;
        pickedCell = null;
        this.mode = mode;

        switch (this.mode) {
            case NORTH_BAG_MOVE:
                GameScreen.getInstance().menu.setSlots((byte) -1, (byte) 4);
                break;
            case STORAGE_READONLY:
                ItemInfoPanel.getInstance().hideTip();
                GameScreen.getInstance().menu.setSlots((byte) 1, (byte) 4);
                break;
            case BAG_USE_CONFIRM:
                // useSelected may immediately switch again to BAG_USE_RESULT when the item cannot
                // be used.
                useSelected();
                break;
            case STORAGE_MOVE:
                beginPick();
                break;
            case BAG_UPGRADE_CONFIRM:
                ItemInfoPanel.getInstance().showTip("您是否要升级这件装备？");
                break;
            case BAG_DROP_CONFIRM:
                ItemInfoPanel.getInstance().showTip("您确定要丢弃这些物品吗？");
                break;
            case BAG_ACTIVE:
                ItemInfoPanel.getInstance().reset();
                ItemInfoPanel.getInstance().hideTip();
                GridCell cell = selected.currentCell();
                // Opens the action menu next to the current cell's screen position, which drawCell
                // stored.
                actionMenu.layout(cell.getItem(), cell.getX(), cell.getY());
                GameScreen.getInstance().menu.setSlots((byte) 1, (byte) 4);
                break;
            case BAG_BIND_CONFIRM:
                EventObject bagItem = selected.currentCell().getItem();
                // The item's arm tier index selects which scene object is shown beside it for
                // comparison.
                int armId = bagItem.definition.armData.getTierIndex();
                EventObject armItem = BattleScene.getInstance().scene.get(armId);
                ItemInfoPanel.getInstance().setItemPair(armItem, bagItem);
                break;
            case BAG_DRAG_ADJUST:
                GameScreen.getInstance().menu.setSlots((byte) 1, (byte) 4);
                break;
            case BAG_SELL_CONFIRM:
                GameScreen.getInstance().menu.setSlots((byte) 1, (byte) 4);
                break;
        }
    }

    /**
     * Per-frame input step for the current state; most confirm states treat left as yes and right
     * as no, and all of them end in resetSelection. Quest status is refreshed after every call
     * whatever the state.
     */
    void update() {
        switch (mode) {
            case NORTH_BAG_MOVE:
                handleMoveMode();
                break;
            case STORAGE_READONLY:
                handleActionKey();
                break;
            case BAG_USE_CONFIRM:
                // 左键确认
                if (Panel.canGoLeft()) {
                    useItem(selected.currentCell());
                    resetSelection();
                } else if (Panel.canGoRight()) {
                    resetSelection();
                }
                break;
            case BAG_INSPECT:
                if (Panel.canGoLeft() || Panel.canGoRight()) {
                    resetSelection();
                }
                break;
            case STORAGE_MOVE:
                dropOrSwap();
                break;
            case BAG_UPGRADE_CONFIRM:
                if (Panel.canGoLeft()) {
                    upgradeItem(selected.currentCell().getItem());

                    setMode(BAG_USE_RESULT);
                    // A save is prepared only after an upgrade attempt, since it changes the
                    // item's variant or consumes a gem.
                    game.GameScreen.getInstance().prepareSave();
                } else if (Panel.canGoRight()) {
                    resetSelection();
                }
                break;
            case BAG_USE_RESULT:
                if (Panel.canGoLeft() || Panel.canGoRight()) {
                    resetSelection();
                }
                break;
            case BAG_DROP_CONFIRM:
                if (Panel.canGoLeft()) {
                    // Dropping zeroes the count; the cell keeps its item object.
                    selected.currentCell().setCount(0);
                    resetSelection();
                } else if (Panel.canGoRight()) {
                    resetSelection();
                }
                break;
            case BAG_ACTIVE:
                actionMenu.handleKeys();
                if (Panel.canGoRight()) {
                    setMode(STORAGE_READONLY);
                }
                break;
            case BAG_BIND_CONFIRM:
                if (Panel.canGoRight() || Panel.canGoLeft()) {
                    resetSelection();
                }
                break;
            case BAG_DRAG_ADJUST:
                // Lets the stepper read keys to change the quantity before the confirm keys are
                // checked.
                dragItem.step();
                if (Panel.canGoLeft()) {
                    ItemInfoPanel.getInstance().showTip("是否要出售这个物品？");
                    setMode(BAG_SELL_CONFIRM);
                } else if (Panel.canGoRight()) {
                    resetSelection();
                }
                break;
            case BAG_SELL_CONFIRM:
                if (Panel.canGoLeft()) {
                    // Removes the chosen quantity from the cell and credits the stepper's value
                    // to the gold.
                    selected.currentCell().consume(dragItem.getCurrent());
                    BattleScene.getInstance().gold += dragItem.getValue();
                    ItemInfoPanel.getInstance().hideTip();
                    resetSelection();
                } else if (Panel.canGoRight()) {
                    ItemInfoPanel.getInstance().hideTip();
                    resetSelection();
                }
                break;
        }

        QuestManager.getInstance().refreshAll();
    }

    /**
     * Uses the first cell found with type 512 as the upgrade material; its definition's duration
     * is passed to TextPanel.chance as the odds. Success raises the item's variant by one, failure
     * resets it to 0, and one unit of the material is consumed either way. With no such cell only
     * a tip is shown.
     */
    public void upgradeItem(EventObject item) {
        Vector cells = findCells(512);
        if (cells.size() > 0) {
            GridCell bindMedia = (GridCell) cells.elementAt(0);
            if (TextPanel.chance(bindMedia.getItem().definition.duration)) {
                ItemInfoPanel.getInstance().showTip("太好了！升级成功了！恭喜您！");
                item.variant++;
            } else {
                item.variant = 0;
                ItemInfoPanel.getInstance().showTip("升级失败了，但是不要灰心，继续努力啊！");
            }
            bindMedia.consume(1);
        } else {
            ItemInfoPanel.getInstance().showTip("您的宝石不够了，再去找一些吧！");
        }
    }

    /**
     * Arrow movement runs first, then right leaves the inventory and left opens the action menu,
     * but only on a non-empty cell.
     */
    private void handleActionKey() {
        handleKeys();

        if (Panel.canGoRight()) {
            cancel();
        } else if (Panel.canGoLeft() && !selected.isCurrentEmpty()) {
            setMode(BAG_ACTIVE);
        }
    }

    /**
     * Painting order sets layering: header and its fill, bag tabs, gold, main panel, the bag's
     * cells, the pick cursor, then a state overlay on top. The gold is drawn at x + 34, y + 85.
     */
    public void paint(Graphics g, int x, int y) {
        headerPanel.moveCursor(x+2, y-24);
        headerPanel.paintCursor(g, true, 0x132354);
        g.setColor(0x4446FF);
        GraphicsUtil.fillClipRect(g, headerPanel.getInnerRect());
        drawSlotFrames(g, x, y);
        drawCoin(g, Geometry.pack(BattleScene.getInstance().gold), x + 2 + 2 + 30, y + 80 + 5);
        drawPanelAt(g, mainPanel, x, y);
        drawBags(g, selected, mainPanel, true);
        drawCursor(g);

        switch (mode) {
            case STORAGE_READONLY:
            case STORAGE_MOVE:
                drawCurrentCell(g);
                GridCell cell = selected.currentCell();
                ItemInfoPanel.drawItemTooltip(g, cell.getItem(), cell.getX(), cell.getY());
                break;
            case BAG_ACTIVE:
                actionMenu.paint(g);
                break;
            case BAG_DRAG_ADJUST:
                dragItem.paint(g, x + 44 + 44, y + 15 + 15);
                break;
        }
    }

    /**
     * The icon is drawn first so the digit cells can start at its right edge on the same bottom
     * line.
     */
    public static void drawCoin(Graphics g, int[] coinsStr, int x, int y) {
        GraphicsUtil.drawSprite(g, coinIcon, x, y, Graphics.LEFT | Graphics.BOTTOM);
        coinFont.drawCells(g, coinsStr, x + coinIcon.getWidth(), y, 0, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Only resets each bag's cursors; counts and items are left as
     * they are.
     */
    private void resetBagCursors() {
        for (int i = 0; i < bags.length; i++) {
            CellGrid grid = bags[i];
            grid.resetCursors();
        }
    }

    /**
     * Bags are written in index order; restore reads them back in that same order, so both need
     * the same three bags created by init.
     */
    public void save(DataOutputStream out) throws Exception {
        for (int i = 0; i < bags.length; i++) {
            bags[i].writeState(out);
        }
    }

    public void restore(DataInputStream in) throws Exception {
        for (int i = 0; i < bags.length; i++) {
            bags[i].readState(in);
        }
    }

    /**
     * One unit is consumed before the item's interact runs; empty cells are ignored.
     */
    static void useItem(GridCell cell) {
        if (cell.isEmpty()) {
            return;
        }

        EventObject item = cell.getItem();

        cell.consume(1);
        item.interact();
    }

    // 判断能不能用
    static String getUseError(EventObject item) {
        PropType nature = item.definition;

        if (nature.kind == 3 && BattleScene.getInstance().health.isFull()) {
            return "生命值已满";
        }

        if (nature.kind == 5 && BattleScene.getInstance().energy.isFull()) {
            return "体力值已满";
        }

        if (nature.kind == 9) {
            BuffData preset = DataManager.getBuffData(nature.duration);
            if (BattleScene.getInstance().actionQueue.findByType(preset.buffType) != null) {
                return "您已经使用过这个道具了";
            }
        }

        if (nature.kind == 12) {
            if (game.GameScreen.getInstance().chapter == 1
                    || game.GameScreen.getInstance().chapter == 2) {
                return "您已经在影视基地了";
            }
        }

        return null;
    }

    /**
     * The new cell belongs to no bag until tryPlace copies it in with fillFrom.
     */
    public static GridCell createCell(EventObject item, int count) {
        GridCell temp = new GridCell();
        temp.setItem(item);
        temp.setCount(count);
        return temp;
    }

    /**
     * State codes used by setMode, update and paint; they must stay distinct. HEADER_ITEMS has no
     * case in update, so the inventory takes no input while in it.
     */
    public final static byte HEADER_ITEMS = 0;
    public final static byte NORTH_BAG_MOVE = 1;
    final static byte STORAGE_READONLY = 2;
    public final static byte BAG_USE_CONFIRM = 3;
    public final static byte BAG_INSPECT = 4;
    public final static byte STORAGE_MOVE = 5;
    public final static byte BAG_UPGRADE_CONFIRM = 6;
    public final static byte BAG_USE_RESULT = 9;
    public final static byte BAG_DROP_CONFIRM = 10;
    public final static byte BAG_ACTIVE = 15;
    public final static byte BAG_BIND_CONFIRM = 16;
    public final static byte BAG_DRAG_ADJUST = 17;
    public final static byte BAG_SELL_CONFIRM = 18;

    /**
     * Bag-switch mode: left and right step the ring selector and reselect, down goes back into the
     * bag, up leaves for the owner screen chosen by sourceKind.
     */
    private void handleMoveMode() {
        if (MainCanvas.isLeftPressed()) {
            selectionGrid.retreat(1);
            selectCursorBag();
        } else if (MainCanvas.isRightPressed()) {
            selectionGrid.advance(1);
            selectCursorBag();
        } else if (MainCanvas.isDownPressed()) {
            setMode(STORAGE_READONLY);
        } else if (MainCanvas.isUpPressed()) {
            // Control goes back to the screen that opened the inventory: value 1 means the shop,
            // anything else the skill tree panel.
            setMode(HEADER_ITEMS);

            if (sourceKind == 1) {
                ShopScene.getInstance().reset();
            } else {
                SkillTreePanel.getInstance().openDetail();
            }
        } else if (Panel.canGoRight()) {
            cancel();
        }
    }

    /**
     * The ring selector's cursor is used directly as the bag index, which stays valid because both
     * hold three entries.
     */
    private void selectCursorBag() {
        int position = selectionGrid.getCursor();
        selectBag(bags[position]);
    }

    /**
     * Base tab frame per bag index. The selected tab uses base plus blinkPhase, the others base
     * minus one; selected bag 1 at phase 2 uses frame 23, while bag 0 beside it uses 16.
     */
    final int[] tabFrames = new int[] {
            17, 21, 25
    };
    int blinkPhase = 0;

    private void drawSlotFrames(Graphics g, int x, int y) {

        int fromIndex = selectionGrid.getWindowStart();
        int toIndex = selectionGrid.getWindowEnd();
        int selectedIndex = selectionGrid.getCursor();
        int tmpX = x + 2 + 2;

        for (int i = fromIndex; i <= toIndex; i++) {
            int se;

            if (i == selectedIndex) {
                se = tabFrames[i] + blinkPhase;
            } else {
                se = tabFrames[i] - 1;
            }

            slotFrames.drawFrame(g, se, 0, tmpX, y);
            // Tabs are laid out left to right every 39 pixels (SLOT_W plus zero spacing), starting
            // four pixels in.
            tmpX = tmpX + SLOT_W + SLOT_SPACING;
        }

        if (mode == NORTH_BAG_MOVE) {
            // The phase advances once per paint only in bag-switch mode, giving the selected tab a
            // 0, 1, 2 cycle; any other mode holds it at 0.
            blinkPhase++;
        } else {
            blinkPhase = 0;
        }

        if (blinkPhase > 2) {
            blinkPhase = 0;
        }

    }

    private GridCell pickedCell;
    private CellGrid pickedBag;

    /**
     * Records which cell and which bag were picked so dropOrSwap can act on them after the cursor
     * moves.
     */
    private void beginPick() {
        pickedCell = selected.currentCell();
        pickedBag = selected;

        GameScreen.getInstance().menu.setSlots((byte) 1, (byte) 4);
    }

    /**
     * Moving state: the cursor moves, then left drops onto the current cell and right cancels.
     * Dropping on the picked cell itself just cancels.
     */
    private void dropOrSwap() {
        selected.handleMove();

        if (Panel.canGoLeft()) {
            GridCell otherCell = selected.currentCell();

            if (pickedCell == otherCell) {
                InventoryMenu.getInstance().resetSelection();
                return;
            }

            // 背包里的格子大小，不是物品本身
            int cellWeight = otherCell.getStackSize();

            if (pickedCell.getItemType() != otherCell.getItemType()) {
                // Different item types trade full contents through a temporary copy.
                GridCell temp = new GridCell();
                temp.copyFrom(pickedCell);
                pickedCell.copyFrom(otherCell);
                otherCell.copyFrom(temp);
            } else {
                int total = pickedCell.getCount() + otherCell.getCount();

                // Same type merges up to the limit. With a limit of 10, picked 7 and target 6 give
                // a total of 13, so the target becomes 10 and the picked cell keeps 3; with picked
                // 2 and target 6 the target becomes 8 and the picked cell 0.
                if (total > cellWeight) {
                    otherCell.setCount(cellWeight);
                    pickedCell.setCount(total - cellWeight);
                } else {
                    pickedCell.setCount(0);
                    otherCell.setCount(total);
                }
            }

            InventoryMenu.getInstance().resetSelection();
        } else if (Panel.canGoRight()) {
            InventoryMenu.getInstance().resetSelection();
        }
    }

    private void drawCursor(Graphics g) {
        // The pick cursor is drawn only while viewing the bag the pick came from, since
        // pickedCell's position is that of a cell in the pickedBag.
        if (pickedBag != selected) {
            return;
        }

        if (pickedCell != null) {
            cursorSprite.draw(g, pickedCell.getX() + 1, pickedCell.getY() + 2);
            cursorSprite.nextFrame();
        }
    }

    /**
     * Shows a confirm tip worded for equipping or using; when getUseError reports a reason, it
     * shows that instead and goes to the result state with only the confirm slot active.
     */
    private void useSelected() {
        GridCell cell = selected.currentCell();

        if (cell.isEmpty()) {
            setMode(STORAGE_READONLY);
        }

        String error = getUseError(cell.getItem());
        if (error == null) {
            if (cell.getItem().definition.hasArmData()) {
                ItemInfoPanel.getInstance().showTip("是否装备这件物品？");
            } else {
                ItemInfoPanel.getInstance().showTip("是否要使用这个物品？");
            }
            GameScreen.getInstance().menu.setSlots((byte) 1, (byte) 4);
        } else {
            ItemInfoPanel.getInstance().showTip(error);
            GameScreen.getInstance().menu.setSlots((byte) 1, (byte) -1);
            setMode(BAG_USE_RESULT);
        }
    }

    public byte sourceKind;
    /**
     * Quantity stepper created for a sale in handleAction and read when the sale is confirmed.
     */
    private Stepper dragItem;

    /**
     * Entry point when another screen opens the inventory; kind 1 marks the shop, which cancel and
     * the up key use to choose where to return.
     */
    public void setSourceKind(byte kind) {
        setMode(NORTH_BAG_MOVE);
        this.sourceKind = kind;
    }

    public void cancel() {
        setMode(HEADER_ITEMS);

        if (sourceKind == 1) {
            ShopScene.getInstance().quit();
        } else {
            SkillTreePanel.getInstance().exit();
        }
    }

    /**
     * Action indices come from the action menu entries enabled in setupActions; 1 and 9 both lead
     * to the use confirmation.
     */
    public void handleAction(int index) {
        switch (index) {
            case 0:
                setMode(BAG_INSPECT);
                ItemInfoPanel.getInstance().setItem(selected.currentCell().getItem(), false);
                break;
            case 1:
            case 9:
                setMode(BAG_USE_CONFIRM);
                break;
            case 2:
                setMode(STORAGE_MOVE);
                break;
            case 3:
                setMode(BAG_UPGRADE_CONFIRM);
                break;
            case 5:
                GridCell cell = selected.currentCell();

                // The stepper is bounded by the stack count and priced by the item's sell price;
                // it supplies the quantity and gold total for BAG_SELL_CONFIRM.
                dragItem = Stepper.create(cell.getCount(), cell.getItem().definition.sellPrice);
                setMode(BAG_DRAG_ADJUST);
                break;
            case 6:
                setMode(BAG_DROP_CONFIRM);
                break;
            case 7:
                setMode(BAG_BIND_CONFIRM);
                break;
            case 8:
                GridCell target = selected.currentCell();
                // Kind-3 items go to slotItemA and every other kind to slotItemB.
                if (target.getItem().definition.kind == 3) {
                    game.GameScreen.slotItemA = selected.currentCell().getItem();
                } else {
                    game.GameScreen.slotItemB = selected.currentCell().getItem();
                }
                resetSelection();
                break;
        }
    }

    /**
     * Uses one unit from the first cell holding this item's definition id. Returns false when
     * there is none, or when that was the only cell and it is now empty, so callers know no
     * further use is possible. With a single cell holding one unit, the unit is used and false is
     * returned. If getUseError blocks use, nothing is consumed but true can still be returned.
     */
    public boolean tryUse(EventObject fire) {
        Vector healthBag = findCells(fire.definition.id);

        if (healthBag.size() == 0) {
            return false;
        }

        GridCell willUse = (GridCell) healthBag.elementAt(0);

        if (getUseError(willUse.getItem()) == null) {
            useItem(willUse);
        }

        if (healthBag.size() == 1 && willUse.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Collects matching cells from bag 0, then 1, then 2, so element 0 is always from the
     * lowest-indexed bag holding that id.
     */
    public Vector findCells(int id) {
        Vector result = new Vector();

        for (int i = 0; i < bags.length; i++) {
            bags[i].collectByType(result, id);
        }

        return result;
    }

    /**
     * Resets the ring selector and the selection to bag 0, then resets that bag's cursors.
     */
    public void selectFirst() {
        selectionGrid.reset();
        selectBag(bags[0]);
        selected.resetCursors();
    }

    private InventoryMenu() {
    }

    private static final int SLOT_W = 39;
    private static final int SLOT_SPACING = 0;
    /**
     * Ring selector over the three bags; its cursor and visible window drive bag switching and tab
     * drawing.
     */
    private RingSelector selectionGrid = new RingSelector(3, 3);
}
