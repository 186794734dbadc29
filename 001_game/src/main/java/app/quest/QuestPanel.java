/*
 * Shows the NPC interaction list. Callers queue text, quest-step and choice items, then open
 * starts a short delay before the list appears. On entering mode 2, the three queues are merged
 * into allItems (text, then steps, then choices) and a SlotGrid list view is built over them.
 * update routes input to the list or, in mode 3, to the detail dialog, and draw paints the
 * matching view. close empties every list and makes QuestManager rebuild its available quests.
 */
package app.quest;

import game.SpriteCache;
import game.battle.GridBoard;
import game.battle.RingSelector;
import game.battle.SlotGrid;
import game.hud.ButtonBank;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import a.a.c.b.GameCanvas;
import a.a.c.b.ScreenConfig;
import app.ui.Rect;
import a.a.c.c.ActionIds;
import app.ui.AnimatedSprite;
import app.screen.Panel;

/**
 * 游戏内任务面板（单例）。
 * <ul>
 *   <li>模式 1：打开后的短暂延时，结束后进入模式 2；</li>
 *   <li>模式 2：列表交互（上下移动、激活当前项、关闭）；</li>
 *   <li>模式 3：详情子状态（由 {@link #dialog} 驱动）。</li>
 * </ul>
 * <p>
 * 列表项按文本项、任务步骤项、动作按钮项的顺序合并；
 * {@link #menu} 为列表光标，{@link #listView} 为列表视图。
 *
 */
public class QuestPanel {
    /** 合并后的全部项。 */
    private Vector allItems;

    private static QuestPanel instance;
    /** 列表项背景框。 */
    static GridBoard frameSprite;
    /** 面板底图。 */
    static Panel panel;
    /** 当前项的光标图标（5004014）。 */
    private AnimatedSprite cursorIcon;
    /** 模式 3 的详情状态机。 */
    DialogPanel dialog = new DialogPanel(false);

    /**
     * 单例入口。
     * 
     * @return 任务面板单例
     */
    public static QuestPanel getInstance() {
        if (instance == null) {
            instance = new QuestPanel();
        }
        return instance;
    }

    /**
     * 构造函数。
     */
    private QuestPanel() {
        this.allItems = new Vector();
        this.open = false;
    }

    /**
     * 加载资源（列表项背景框 + 面板底图）。
     */
    public void loadResources() {
        // Must run before any item is drawn, since drawFrame and the mode 2 draw use these static
        // sprites.
        frameSprite = GridBoard.createSized(SpriteCache.getTile(5004010), 134, 28, 1, 1, 3, 3);
        panel = new Panel(SpriteCache.getTile(5004001));
    }

    /**
     * 以给定中心绘制列表项背景框。
     * 
     * @param g     图形上下文
     * @param cx    中心 X
     * @param cy    中心 Y
     * @param color 填充背景颜色
     */
    public static void drawFrame(Graphics g, int cx, int cy, int color) {
        // Moves the frame cursor so its middle lands on (cx, cy). For a 134 by 28 cursor,
        // centering on (100, 60) puts its corner at (33, 46).
        int hw = frameSprite.getCursorWidth() / 2;
        int hh = frameSprite.getCursorHeight() / 2;
        frameSprite.moveCursor(cx - hw, cy - hh);
        frameSprite.paintCursor(g, true, color);
    }

    /** 当前模式。 */
    private byte mode;

    /**
     * 切换模式。
     * 模式 1 设置延时帧数；模式 2 重新排列列表。
     * 
     * @param b 目标模式
     */
    void setMode(byte b) {
        // Mode 3 has no setup here; the caller prepares dialog first, as QuestStepItem.act does.
        this.mode = b;
        switch (b) {
            case 1: {
                // update decrements before testing, so a value of 2 gives three frames in mode 1:
                // 2 to 1, 1 to 0, and 0 to -1, with the third frame switching to mode 2.
                this.slideOffset = 2;
                break;
            }
            case 2: {
                QuestPanel.panel.setSlots((byte) 1, (byte) 4);
                // Items must be queued before the delay ends; items added later wait in their
                // queue until the next layout.
                this.layoutItems();
                break;
            }
        }
    }

    /**
     * 添加一个文本项（对话节点）。
     * 
     * @param text   显示文本
     * @param stepId 对话节点号
     */
    public void addTextItem(String text, int stepId) {
        QuestTextItem questTextItem = new QuestTextItem(text, stepId);
        this.textItems.addElement(questTextItem);
    }

    /**
     * 添加一个动作按钮项。
     * 
     * @param text     显示文本
     * @param actionId 动作 ID
     */
    public void addChoiceItem(String text, int actionId) {
        ActionButton actionButton = new ActionButton(text, actionId);
        this.choiceItems.addElement(actionButton);
    }

    /**
     * 添加一个任务步骤项。
     * 
     * @param progress 任务进度
     */
    void addStepItem(QuestProgress progress) {
        QuestStepItem questStepItem = new QuestStepItem(progress);
        this.stepItems.addElement(questStepItem);
    }

    /**
     * 打开任务面板。
     */
    public void open() {
        // Nothing is drawn until mode 2, because draw ignores mode 1.
        this.cursorIcon = SpriteCache.getTile(5004014);
        this.open = true;
        this.setMode((byte) 1);
    }

    /** 合并各项列表并建立列表视图。 */
    private void layoutItems() {
        // The append order fixes the list order and the cursor indices. allItems is not cleared
        // here, only in close.
        this.appendAll(this.textItems);
        this.appendAll(this.stepItems);
        this.appendAll(this.choiceItems);
        this.textItems.removeAllElements();
        this.stepItems.removeAllElements();
        this.choiceItems.removeAllElements();
        // The panel is 176 by 204 and centered on screen; the list area starts 25 pixels below its
        // top and is 154 tall. Example: on a 240 by 320 screen the panel corner is (32, 58) and
        // the list starts at y 83.
        int panelX = (ScreenConfig.screenWidth - 176) / 2;
        int panelY = (ScreenConfig.screenHeight - 204) / 2;
        // 列表区域
        Rect rect = new Rect(panelX, panelY + 25, 176, 154);
        int count = this.allItems.size();
        int itemH = frameSprite.getCursorHeight();
        this.listView = new SlotGrid(rect, count, itemH, 10);
        // menu is the list view's selector; drawItems reads the same selector back from listView.
        this.menu = this.listView.getSlots();
    }

    /** 把给定列表的项追加到全部项中。 */
    private void appendAll(Vector vector) {
        for (int i = 0; i < vector.size(); ++i) {
            this.allItems.addElement(vector.elementAt(i));
        }
    }

    /** 列表光标。 */
    private RingSelector menu;
    /** 列表视图。 */
    private SlotGrid listView;
    /** 模式 1 的剩余延时帧数。 */
    private int slideOffset;

    /**
     * 每帧更新。
     * 模式 1：延时递减，小于 0 时进入模式 2；模式 2：处理输入；模式 3：委托 dialog。
     */
    public void update() {
        switch (this.mode) {
            case 1: {
                --this.slideOffset;
                if (this.slideOffset < 0) {
                    this.setMode((byte) 2);
                    break;
                }
                break;
            }
            case 2: {
                this.handleInput();
                break;
            }
            case 3: {
                // In mode 3 the list receives no input.
                this.dialog.handleInput();
                break;
            }
        }
    }

    /**
     * 每帧绘制（仅在打开时）。
     * 模式 2 绘制面板底图与列表；模式 3 委托 dialog。
     * 
     * @param g 图形上下文
     */
    public void draw(Graphics g) {
        if (!this.open) {
            return;
        }
        switch (this.mode) {
            case 2: {
                int panelX = (ScreenConfig.screenWidth - 176) / 2;
                int panelY = (ScreenConfig.screenHeight - 204) / 2;
                // Uses the same centered origin as layoutItems, so the list sits inside the drawn
                // panel.
                QuestPanel.panel.draw(g, panelX, panelY, 8);
                this.drawItems(g);
                break;
            }
            case 3: {
                this.dialog.paint(g);
                break;
            }
        }
    }

    /** 文本项列表。 */
    private Vector textItems = new Vector();

    /** 动作按钮项列表。 */
    private Vector choiceItems = new Vector();

    /** 任务步骤项列表。 */
    private Vector stepItems = new Vector();

    /**
     * 关闭任务面板，清空所有项列表并通知 QuestManager 重载。
     */
    public void close() {
        // All queues and the merged list are emptied so the next open starts from an empty list;
        // reload then rebuilds the available quests and their map badges.
        this.textItems.removeAllElements();
        this.choiceItems.removeAllElements();
        this.stepItems.removeAllElements();
        this.allItems.removeAllElements();
        this.open = false;
        QuestManager.getInstance().reload();
        ButtonBank.resetAll();
    }

    /**
     * 面板是否打开。
     * 
     * @return true 表示打开中
     */
    public boolean isOpen() {
        return this.open;
    }

    private boolean open;

    /**
     * 列表交互：上下移动光标、关闭面板或激活当前项。
     */
    private void handleInput() {
        // 列表上下移动
        if (GameCanvas.inputHandler.isPressed(ActionIds.UP)) {
            // UP moves back one item and DOWN forward one; only one of them is handled per frame.
            this.menu.retreat(1);
        } else if (GameCanvas.inputHandler.isPressed(ActionIds.DOWN)) {
            this.menu.advance(1);
        }
        // 关闭面板
        if (Panel.canGoRight()) {
            // Closing is checked before activation, so when both are possible the panel closes and
            // no item acts.
            ButtonBank.resetAll();
            this.close();
        }
        // 激活当前项
        else if (Panel.canGoLeft()) {
            ButtonBank.resetAll();
            // Acts on the item under the cursor: a step item switches the panel to mode 3, and a
            // text item runs a script branch.
            this.getItem(this.menu.getCursor()).act();
        }
    }

    /**
     * 绘制可见项，并在当前项上方绘制光标图标。
     * 
     * @param g  图形上下文
     */
    private void drawItems(Graphics g) {
        RingSelector menu = this.listView.getSlots();
        // Only indices from the window start to the window end, inclusive, are drawn; the cursor
        // icon goes 16 pixels above the current item's center.
        int start = menu.getWindowStart();
        int end = menu.getWindowEnd();
        int cy = menu.getCursor();
        int cx = this.listView.getCenterX();
        for (int i = start; i <= end; ++i) {
            QuestItem item = this.getItem(i);
            int y = this.listView.slotCenterY(i);
            item.draw(g, cx, y);
            if (i == cy) {
                this.cursorIcon.draw(g, cx, y - 16);
            }
        }
    }

    /**
     * 根据索引获取项。
     * 
     * @param i 项索引
     * @return 项实例
     */
    private QuestItem getItem(int i) {
        return (QuestItem)this.allItems.elementAt(i);
    }
}
