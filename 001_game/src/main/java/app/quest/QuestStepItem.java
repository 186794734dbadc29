/*
 * Lists one quest in QuestPanel with its title and a status icon whose frame, 1 to 3, follows the
 * quest's state when the item is built; activating it hands the quest to the panel's detail
 * dialog.
 */
package app.quest;

import game.SpriteCache;

import javax.microedition.lcdui.Graphics;

import a.a.c.b.GraphicsUtil;
import app.ui.AnimatedSprite;

/**
 * 任务步骤项（kind=3）。
 * <p>
 * 显示任务标题并带有按任务状态选帧的图标；
 * 激活时把任务交给面板的详情状态机。
 *
 */
class QuestStepItem extends QuestItem {
    /** 关联的任务进度实例。 */
    QuestProgress progress;
    /** 状态图标（按任务状态 1/2/3 选帧）。 */
    private AnimatedSprite icon;

    /**
     * 构造任务步骤项。
     * 
     * @param progress 任务进度
     */
    QuestStepItem(QuestProgress progress) {
        this.progress = progress;
        this.text = progress.data.title;
        this.kind = 3;
        this.icon = SpriteCache.getTile(5010001);
        // Any state other than 1 to 3 leaves the icon's frame unchanged.
        switch (this.progress.getState()) {
            case 1: {
                this.icon.setFrame(1);
                break;
            }
            case 2: {
                this.icon.setFrame(2);
                break;
            }
            case 3: {
                this.icon.setFrame(3);
                break;
            }
        }
    }

    /** 绘制任务步骤项及其状态图标。 */
    void draw(Graphics g, int centerX, int centerY) {
        QuestPanel.drawFrame(g, centerX, centerY, 0xF2DA92);
        g.setColor(0x0000E9);
        // Anchor 17 is TOP|HCENTER; starting half a font height above the center centers the text
        // vertically.
        g.drawString(this.text, centerX, centerY - GraphicsUtil.fontHeight / 2, 17); // 水平居中 | 上
        this.icon.draw(g, centerX - 60, centerY + 6);
    }

    /** 执行任务步骤：交给详情状态机并切换到模式 3。 */
    void act() {
        QuestPanel.panel.setSlots((byte) 1, (byte) 2);
        // dialog receives the quest before the mode switch, so the first update and draw in mode 3
        // already see it.
        QuestPanel.getInstance().dialog.show(this.progress);
        QuestPanel.getInstance().setMode((byte) 3);
    }
}
