/*
 * Tracks one quest for one player: a state byte, a countdown started from the record's stepCount,
 * and one counter per target. accept and complete move the quest between QuestManager's lists.
 * onEvent counts matching events while in state 2 and moves to state 3 once every target is met.
 * save and load write and read the same fields in the same order.
 */
package app.quest;

import game.GameScreen;
import game.actor2.Actor;
import game.effects.popup.EffectManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 单个任务的进度与状态。
 * <p>
 * 状态：1=可接取 | 2=进行中 | 3=待交付 | 4=已完成。
 * <ul>
 *   <li>{@link #accept()}：kind 为 2 时进入状态 2，否则进入状态 3；</li>
 *   <li>{@link #onEvent}：状态 2 下按目标统计事件，全部达成后进入状态 3；</li>
 *   <li>{@link #complete()}：进入状态 4，记录完成并发放奖励。</li>
 * </ul>
 *
 */
public class QuestProgress {
    /** 当前状态码。 */
    private byte state;
    /**
     * 状态 2 下逐次递减的计数。
     */
    int remaining;
    /** 各目标的当前计数。 */
    public short[] progress;
    /** 任务配置记录。 */
    public QuestData data;

    /**
     * 构造任务进度。
     * 
     * @param data 任务配置
     */
    QuestProgress(QuestData data) {
        // The state stays 0 until start, accept or load sets it; progress holds one counter per
        // target, each starting at 0.
        this.data = data;
        this.remaining = data.stepCount;
        this.progress = new short[this.data.targetCounts.length];
    }

    /**
     * 设置状态码。
     * 
     * @param state 状态码
     */
    void setState(byte state) {
        this.state = state;
    }

    /**
     * 按当前状态在地图上标出对应的 NPC。
     *
     */
    public void showStateMessage() {
        // State 1 marks the publisher, and states 2 and 3 mark the hand-in NPC with the state as
        // the last argument; states 0 and 4 show nothing.
        switch (state) {
            case 1: {
                // 可接取：标出发布者
                GameScreen.getInstance().showBadge(12, 0, data.npcId, 1);
                break;
            }
            case 2: {
                // 进行中：标出交付者
                GameScreen.getInstance().showBadge(12, 0, data.giverNpc, 2);
                break;
            }
            case 3: {
                // 待交付：标出交付者
                GameScreen.getInstance().showBadge(12, 0, data.giverNpc, 3);
                break;
            }
        }
    }

    /**
     * 获取状态码。
     * 
     * @return 状态码
     */
    byte getState() {
        return this.state;
    }

    /**
     * 进入可接取状态。
     */
    void start() {
        this.setState((byte)1);
    }
    /** 以当前状态重新设置状态。 */
    void refresh() {
        this.setState(this.state);
    }

    /**
     * 状态 2 下计数递减。
     */
    void tickSteps() {
        // The count stops at 0 and never goes negative; other states leave it alone.
        if (this.state == 2 && this.remaining > 0) {
            --this.remaining;
            if (this.remaining == 0) {
            }
        }
    }

    /**
     * 完成任务：进入状态 4，交给 QuestManager 记录并发放奖励，再更新交付者的地图事件。
     *
     */
    void complete() {
        // State 4 is set before QuestManager records the id and pays the rewards; the badge on the
        // hand-in NPC is hidden afterwards.
        this.setState((byte)4);
        QuestManager.getInstance().complete(this);
        GameScreen.getInstance().hideBadge(12, 0, this.data.giverNpc);
    }

    /**
     * 接受任务，按任务类型进入状态 2 或 3。
     */
    void accept() {
        // The state is set before activate because activate rebuilds the markers, and each
        // QuestMarker picks its target from the state it reads when built.
        if (data.kind == 2) {
            this.setState((byte)2);
        } else {
            this.setState((byte)3);
        }
        QuestManager.getInstance().activate(this);
    }

    /**
     * 将任务进度写入档案流。
     */
    void save(DataOutputStream stream) throws Exception {
        // Layout: byte state, int remaining, then one short per target.
        stream.writeByte(this.state);
        stream.writeInt(this.remaining);
        for (int i = 0; i < this.progress.length; ++i) {
            stream.writeShort(this.progress[i]);
        }
    }

    /**
     * 从档案流读取任务进度。
     * 
     * @param dis 数据输入流
     */
    void load(DataInputStream dis) throws Exception {
        this.state = dis.readByte();
        this.remaining = dis.readInt();
        // The number of shorts read comes from the catalogue record, not from the stream.
        for (int i = 0; i < this.progress.length; ++i) {
            this.progress[i] = dis.readShort();
        }
    }

    /**
     * 状态 2 下把事件与各目标比对，匹配的目标计数加一，再检查是否全部达成。
     * 
     * @param event 事件对象
     */
    void onEvent(Actor event) {
        if (this.state != 2) {
            return;
        }
        if (this.data.kind == 1) {
            return;
        }
        // A target matches when its type and id equal the event's mode and level, and its extra
        // value is -1 or equals the event's index. Example: a target with type 3, id 7, extra -1
        // and count 5 gains one per matching event and is met at 5; counters are not capped.
        for (int i = 0; i < this.data.targetTypes.length; ++i) {
            if (event.data.mode != this.data.targetTypes[i]) {
                continue;
            }
            if (event.data.level != this.data.targetIds[i]) {
                continue;
            }
            // extra 为 -1 时匹配任意值
            if (this.data.targetExtra[i] == -1 || this.data.targetExtra[i] == event.data.index) {
                // 进度+1
                this.progress[i]++;
            }
        }
        // Runs after every event in state 2, even without a match, so a quest with no targets
        // reaches state 3 on its first event.
        this.checkAllDone();
    }

    /**
     * 所有目标均达成时进入待交付，并显示任务完成文字。
     *
     */
    private void checkAllDone() {
        int i;
        for (i = 0; i < this.progress.length; ++i) {
            if (this.progress[i] < this.data.targetCounts[i]) {
                return;
            }
        }
        Actor hero = GameScreen.level.hero;
        EffectManager.getInstance().addFloatingText("任务完成", hero.getX(), hero.getY() - hero.getBounds().height, 0xFFFF00, 0, 2);
        this.setState((byte)3);
    }
}
