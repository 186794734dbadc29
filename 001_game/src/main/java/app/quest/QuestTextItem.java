package app.quest;

import script.ScriptEngine;

import javax.microedition.lcdui.Graphics;

import a.a.c.b.GraphicsUtil;

/**
 * 对话选项文本项（kind=1）。
 * <p>
 * 激活时把对话节点号 stepId 交给当前地图（GameMap.setPendingStep）。
 *
 */
class QuestTextItem extends QuestItem {
    /** 对话节点号。 */
    byte stepId;

    /**
     * 构造一个文本项。
     * 
     * @param text   显示文本
     * @param stepId 对话节点号
     */
    QuestTextItem(String text, int stepId) {
        // kind 1 identifies this as a dialogue text item; QuestStepItem uses 3 for quest steps.
        this.kind = 1;
        // The node number is narrowed to a byte, so only values in -128..127 survive unchanged;
        // 200 would be stored as -56.
        this.stepId = (byte) stepId;
        this.text = text;
    }

    /** 绘制文本项。 */
    void draw(Graphics g, int centerX, int centerY) {
        QuestPanel.drawFrame(g, centerX, centerY, 0xDD5563);
        g.setColor(0xFFFFFF);
        g.drawString(this.text, centerX, centerY - GraphicsUtil.fontHeight / 2, 17); // 水平居中 | 上
    }

    /** 激活：将节点号交给当前地图。 */
    void act() {
        // The item only hands the node number to the current map; what happens next is decided
        // there.
        ScriptEngine.runBranch(this.stepId);
    }
}
