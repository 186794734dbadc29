package app.quest;

import javax.microedition.lcdui.Graphics;

/**
 * 任务面板项（抽象）。
 * <p>
 * 由 {@link QuestPanel} 维护，具体实现：
 * <ul>
 *   <li>{@link QuestTextItem}：对话文本选项（kind=1）；</li>
 *   <li>{@link ActionButton}：动作按钮；</li>
 *   <li>{@link QuestStepItem}：任务步骤（kind=3）。</li>
 * </ul>
 *
 */
abstract class QuestItem {
    /** 文本内容。 */
    String text;
    /** 项种类。 */
    byte kind;

    /**
     * 绘制项。
     * 
     * @param g       图形上下文
     * @param centerX 中心 X
     * @param centerY 中心 Y
     */
    abstract void draw(Graphics g, int centerX, int centerY);

    /** 激活项。 */
    abstract void act();
}
