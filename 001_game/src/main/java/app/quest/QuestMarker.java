/*
 * Points an arrow from the hero toward the place a quest wants the player to go next. The place is
 * chosen from the quest's state when the marker is built: the working location in state 2 and the
 * hand-in location in state 3. When that location's area differs from the hero's, PathFinder
 * supplies the first step of a path toward it instead. draw turns the direction into one of 16
 * frames and adds a status icon and the quest title.
 */
package app.quest;

import game.GameScreen;
import game.SpriteCache;
import game.actor2.Actor;
import game.battle.PathFinder;

import javax.microedition.lcdui.Graphics;

import a.a.c.b.GraphicsUtil;
import app.evtanex.FixedPoint;
import app.ui.AnimatedSprite;

/**
 * 任务箭头指示器。
 * <p>
 * 指向当前阶段的目标位置；目标不在主角所在区域时，
 * 通过 PathFinder 取得通往目标的下一步位置。
 * 箭头按角度在 16 个方向帧中选择。
 *
 */
class QuestMarker {
    /** 当前阶段目标 X 坐标。 */
    private int targetX;
    /** 当前阶段目标 Y 坐标。 */
    private int targetY;
    /** 箭头方位精灵（旋转帧组）。 */
    private AnimatedSprite arrowSprite;
    /** 箭头图标（5010001，状态指示）。 */
    private AnimatedSprite arrowIcon = SpriteCache.getTile(5010001);
    /** 所属的任务进度。 */
    private QuestProgress progress;

    /**
     * 构造任务标记。
     * 
     * @param arrowSprite 箭头方位精灵
     * @param progress    任务进度
     */
    QuestMarker(AnimatedSprite arrowSprite, QuestProgress progress) {
        this.arrowSprite = new AnimatedSprite(arrowSprite);
        this.progress = progress;
        // The target is computed only here; draw re-reads the quest state for the icon but not for
        // the position.
        this.updateTarget(progress);
    }

    /** 根据任务状态更新目标坐标。 */
    private void updateTarget(QuestProgress progress) {
        // Stays -1 for states other than 2 and 3 unless the path branch overwrites it; draw skips
        // negative targets.
        this.targetX = -1;
        this.targetY = -1;
        short gridX = -1;
        short gridY = -1;
        switch (progress.getState()) {
            case 2: {
                gridX = progress.data.stepAX;
                gridY = progress.data.stepAY;
                this.targetX = progress.data.stepAPixelX;
                this.targetY = progress.data.stepAPixelY;
                break;
            }
            case 3: {
                gridX = progress.data.stepBX;
                gridY = progress.data.stepBY;
                this.targetX = progress.data.pixelX;
                this.targetY = progress.data.pixelY;
                break;
            }
        }
        byte heroGridX = GameScreen.getInstance().chapter;
        byte heroGridY = GameScreen.getInstance().section;
        // The area pair is compared with the hero's chapter and section; on any mismatch the pixel
        // target is replaced by the first step's coordinates.
        if (gridX != heroGridX || gridY != heroGridY) {
            int[] step = PathFinder.firstStepIds(PathFinder.getInstance().findPath(heroGridX, heroGridY, gridX, gridY));
            this.targetX = step[0];
            this.targetY = step[1];
        }
    }

    /**
     * 每帧绘制箭头指示器。
     * 箭头按角度在 16 个方向帧中选择；
     * 状态图标绘制在箭头右侧，其后是任务标题。
     */
    void draw(Graphics g, int arrowScreenX, int arrowScreenY) {
        if (this.targetX < 0 || this.targetY < 0) {
            return;
        }
        Actor hero = GameScreen.level.hero;
        int dx = this.targetX - hero.getX();
        int dy = this.targetY - hero.getY();
        // Both offsets must be under 16 for the arrow to be hidden; one axis at 16 or more still
        // shows it.
        if (Math.abs(dx) < 16 && Math.abs(dy) < 16) {
            // 距离过小不需要显示箭头
            return;
        }
        int angle;
        angle = (int) FixedPoint.toInt(FixedPoint.toDegrees(FixedPoint.atan2(FixedPoint.toFixed(dy), FixedPoint.toFixed(dx))));
        if (angle < 0) {
            angle = 360 + angle;
        }
        // Maps 0..359 degrees to 16 frames of 22.5 degrees each, rounding down: 90 gives 180/45 =
        // 4, and 359 gives 15.
        angle = angle * 2 / 45;
        if (angle != this.arrowSprite.getFrame()) {
            this.arrowSprite.setFrame(angle);
        }
        this.arrowSprite.draw(g, arrowScreenX, arrowScreenY);
        this.arrowSprite.nextFrame();
        // 状态指示图标
        if (this.progress.getState() == 3) {
            // Frame 8 is used for state 3 and frame 12 for any other state.
            this.arrowIcon.drawFrame(g, 8, 0, arrowScreenX + 22, arrowScreenY);
        } else {
            this.arrowIcon.drawFrame(g, 12, 0, arrowScreenX + 22, arrowScreenY);
        }
        int textW = g.getFont().stringWidth(this.progress.data.title);
        g.setColor(0);
        // Anchor 36 is BOTTOM|LEFT, so the title sits above arrowScreenY; the black box extends
        // one pixel past the text on each side.
        g.fillRect(arrowScreenX + 29, arrowScreenY - GraphicsUtil.fontHeight - 1, textW + 2, GraphicsUtil.fontHeight + 2);
        g.setColor(0xFFFF00);
        g.drawString(this.progress.data.title, arrowScreenX + 30, arrowScreenY, 36);
    }
}
