/*
 * Keeps the quest catalogue and the player's quest state in one singleton. loadQuestData fills the
 * catalogue from the resource pack, and reload rebuilds the list of quests that can be taken.
 * Accepted quests move through activate and complete as QuestProgress calls back into this class.
 * onTalk feeds matching quests into QuestPanel, onEvent hands game events to each accepted quest,
 * and draw paints one QuestMarker per accepted quest. save and load write and read the accepted
 * list and then the set of completed ids, in that order.
 */
package app.quest;

import game.GameScreen;
import game.Level;
import game.actor.Walker;
import game.actor2.Actor;
import game.actor2.BattleScene;
import game.actor2.EventObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import a.a.c.b.ScreenConfig;
import lib.engine.core.util.IntMap;
import lib.engine.core.io.PackEntry;
import lib.engine.core.io.PackFile;
import app.ui.AnimatedSprite;
import app.screen.InventoryMenu;

/**
 * 任务管理器：负责读取任务配置、判定可接任务、跟踪已接任务的状态、
 * 发放奖励，以及存档/读档。
 * <p>
 * 配置记录的读取由 {@link QuestData#readFrom} 完成；
 * 单个任务的状态见 {@link QuestProgress}。
 *
 */
public class QuestManager {
    /** 全部任务配置。 */
    private Vector allQuests = new Vector();
    /** 当前可接的任务列表。 */
    private Vector activeQuests;
    /** 已接任务列表（随存档保存）。 */
    private Vector acceptedQuests;
    /** 已完成任务（questId -> Integer）。 */
    private IntMap progressStore;
    /** 已接任务的箭头指示器。 */
    private Vector markers;
    /** 任务箭头方向精灵（旋转帧组）。 */
    public static AnimatedSprite arrowSprite;

    /** 是否绘制任务指示器。 */
    public static boolean enabled = true;

    private static QuestManager instance;

    /**
     * 单例入口。
     * 
     * @return 任务管理器单例
     */
    public static QuestManager getInstance() {
        // Created on first call and never replaced; clear() is how its quest state is emptied.
        if (instance == null) {
            instance = new QuestManager();
        }
        return instance;
    }

    /**
     * 构造函数。
     */
    private QuestManager() {
        this.activeQuests = new Vector();
        this.progressStore = new IntMap();
        this.acceptedQuests = new Vector();
    }

    /**
     * 返回已接任务列表。
     * 
     * @return 已接取任务列表
     */
    public Vector getAcceptedQuests() {
        return this.acceptedQuests;
    }

    /**
     * 对已接任务逐个执行 tickSteps。
     */
    public void refreshAll() {
        this.updateAll(this.acceptedQuests);
    }

    /**
     * 遍历任务列表执行 tickSteps。
     * 
     * @param v 任务进度列表
     */
    private void updateAll(Vector v) {
        // Only QuestProgress.tickSteps acts on the count, and it leaves quests that are not in
        // state 2 untouched.
        for (int i = 0; i < v.size(); ++i) {
            QuestProgress questProgress = (QuestProgress)v.elementAt(i);
            questProgress.tickSteps();
        }
    }

    /**
     * 从资源包 /r15 的 TaskData.std 读取任务配置。
     *
     */
    public void loadQuestData() {
        try {
            // The entry holds a short record count followed by that many QuestData records back to
            // back, so each readFrom must consume exactly one record's bytes for the next record
            // to line up.
            PackEntry resource = new PackFile("/r15").getEntry("TaskData.std");
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(resource.getData()));
            short count = ds.readShort();
            for (int i = 0; i < count; ++i) {
                QuestData questData = new QuestData();
                questData.readFrom(ds);
                // The catalogue is not cleared first, so a second call appends a second copy;
                // findQuest then returns the first match by id.
                this.allQuests.addElement(questData);
            }
            ds.close();
            ds = null;
        } catch (Exception ex) {
            // On a read failure the records already added stay in the catalogue and the rest are
            // skipped.
            ex.printStackTrace();
        }
    }

    /**
     * 重建可接任务列表，并刷新各任务的状态显示。
     */
    public void reload() {
        GameScreen.level.updateAll();
        // Every call replaces the available list with new QuestProgress objects, so nothing from
        // the previous list survives.
        this.activeQuests.removeAllElements();
        for (int i = 0; i < this.allQuests.size(); ++i) {
            QuestData questData = (QuestData)this.allQuests.elementAt(i);
            if (this.isAvailable(questData)) {
                QuestProgress questProgress = new QuestProgress(questData);
                // start puts the new entry in state 1, so showStateMessage marks the publishing
                // NPC.
                questProgress.start();
                questProgress.showStateMessage();
                this.activeQuests.addElement(questProgress);
            }
        }
        // 刷新已接任务的状态显示
        for (int j = 0; j < this.acceptedQuests.size(); ++j) {
            QuestProgress questProgress = (QuestProgress)this.acceptedQuests.elementAt(j);
            questProgress.refresh();
            questProgress.showStateMessage();
        }
    }

    /**
     * 根据 ID 查找任务配置。
     * 
     * @param id 任务 ID
     * @return 任务配置，未找到返回 null
     */
    private QuestData findQuest(int id) {
        for (int i = 0; i < this.allQuests.size(); ++i) {
            QuestData questData = (QuestData)this.allQuests.elementAt(i);
            // Linear search that returns the first record with the id, or null.
            if (questData.id == id) {
                return questData;
            }
        }
        return null;
    }

    /**
     * 判定任务当前是否可接。
     * 
     * @param questData 任务配置
     * @return true 表示可接
     */
    private boolean isAvailable(QuestData questData) {
        // The checks run in order: level range (inclusive at both ends), completion for
        // non-repeatable quests, the prerequisite, then whether the quest is already accepted.
        // Example: at level 5, a quest with range 3..8, prerequisite -1, never completed and not
        // accepted passes; at level 9 it fails the first test.
        short world = BattleScene.getInstance().world.level;
        if (world > questData.maxLevel || world < questData.minLevel) {
            return false;
        }
        if (!questData.repeatable && this.hasCompleted(questData.id)) {
            return false;
        }
        if (questData.prerequisite != -1 && !this.hasCompleted(questData.prerequisite)) {
            return false;
        }
        for (int i = 0; i < this.acceptedQuests.size(); ++i) {
            QuestProgress questProgress = (QuestProgress)this.acceptedQuests.elementAt(i);
            if (questProgress.data.id == questData.id) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查任务是否已完成。
     * 
     * @param id 任务 ID
     * @return true 表示已完成
     */
    public boolean hasCompleted(int id) {
        // Returns true only when the id is a key of progressStore; with an empty store the loop
        // body never runs and the result is false.
        for (int i = 0; i < this.progressStore.size(); ++i) {
            if (this.progressStore.get(id) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 与 NPC 对话时，把该 NPC 发布的可接任务和由其交付的已接任务加入任务面板。
     * 
     * @param npc 对话目标
     */
    public void onTalk(Walker npc) {
        for (int i = 0; i < this.activeQuests.size(); ++i) {
            QuestProgress questProgress = (QuestProgress)this.activeQuests.elementAt(i);
            // Available quests match on their publishing NPC (npcId); the accepted quests below
            // match on their hand-in NPC (giverNpc), whatever their state.
            if (questProgress.data.npcId == npc.data.index) {
                QuestPanel.getInstance().addStepItem(questProgress);
            }
        }
        for (int j = 0; j < this.acceptedQuests.size(); ++j) {
            QuestProgress questProgress = (QuestProgress)this.acceptedQuests.elementAt(j);
            if (questProgress.data.giverNpc == npc.data.index) {
                QuestPanel.getInstance().addStepItem(questProgress);
            }
        }
    }

    /**
     * 把事件交给每个已接任务检查目标。
     * 
     * @param eventActor 事件对象
     */
    public void onEvent(Actor eventActor) {
        // Counts down from the last index to 0, so each accepted quest sees the event once.
        int i = this.acceptedQuests.size();
        while (--i >= 0) {
            ((QuestProgress)this.acceptedQuests.elementAt(i)).onEvent(eventActor);
        }
    }

    /**
     * 接收任务：从可接列表移至已接列表。
     * 
     * @param quest 要接取的任务进度
     */
    void activate(QuestProgress quest) {
        // Called from QuestProgress.accept after the new state is set; the marker rebuild gives
        // the quest its arrow, which reads that state when it is built.
        this.activeQuests.removeElement(quest);
        this.acceptedQuests.addElement(quest);
        this.rebuildMarkers();
    }

    /**
     * 完成任务：记录已完成标记，发放奖励，从已接列表移除。
     * 
     * @param q 完成的任务进度
     */
    void complete(QuestProgress q) {
        // The id is stored as both key and value; only the key is read back by hasCompleted and
        // save. Rewards are paid before the quest leaves the accepted list, and the marker rebuild
        // afterward drops its arrow.
        this.progressStore.put(q.data.id, new Integer(q.data.id));
        this.giveRewards(q);
        this.acceptedQuests.removeElement(q);
        this.rebuildMarkers();
    }

    /**
     * 发放任务完成奖励：物品、金币、装备。
     * 
     * @param q 任务进度
     */
    private void giveRewards(QuestProgress q) {
        // itemIds and itemCounts are paired by index; each pair becomes one event object added to
        // the inventory in that amount.
        short[] rewardIds = q.data.itemIds;
        short[] rewardAmounts = q.data.itemCounts;
        // 发放奖励物品
        for (int i = 0; i < rewardIds.length; ++i) {
            EventObject eventObj = Level.createEvent(rewardIds[i]);
            InventoryMenu.getInstance().tryAdd(eventObj, rewardAmounts[i]);
        }
        // 发放金币
        BattleScene.getInstance().damageMeter.addExperience(q.data.rewardExperience, -1);
        // 发放装备
        BattleScene.getInstance().gold += q.data.rewardGold;
    }

    /**
     * 将已接任务的进度和已完成任务写入档案流。
     * 
     * @param dos 数据输出流
     */
    public void save(DataOutputStream dos) throws Exception {
        // Layout: a short count, then for each quest its short id followed by QuestProgress.save
        // data; then a short count of completed ids and each id as a short.
        int count = this.acceptedQuests.size();
        dos.writeShort(count);
        for (int i = 0; i < count; ++i) {
            QuestProgress questProgress = (QuestProgress)this.acceptedQuests.elementAt(i);
            dos.writeShort(questProgress.data.id);
            questProgress.save(dos);
        }
        dos.writeShort(this.progressStore.size());
        Object e = this.progressStore.keys();
        while (((Enumeration)e).hasMoreElements()) {
            dos.writeShort(((Integer)((Enumeration)e).nextElement()).intValue());
        }
    }

    /**
     * 从档案流读取任务进度。
     * 
     * @param dis 数据输入流
     */
    public void load(DataInputStream dis) throws Exception {
        // The accepted list is replaced, but completed ids are added to whatever progressStore
        // already holds (clear empties it). Markers are not rebuilt here.
        this.acceptedQuests.removeAllElements();
        short count = dis.readShort();
        for (int i = 0; i < count; ++i) {
            int id = dis.readShort();
            QuestData questData = this.findQuest(id);
            // QuestProgress.load reads one short per target of the catalogue record, so the
            // catalogue must already be loaded and must match the one the save was written with.
            QuestProgress questProgress = new QuestProgress(questData);
            questProgress.load(dis);
            this.acceptedQuests.addElement(questProgress);
        }
        count = dis.readShort();
        for (int i = 0; i < count; ++i) {
            int key = dis.readShort();
            this.progressStore.put(key, new Integer(key));
        }
    }

    /** 为每个已接任务重建箭头指示器。 */
    public void rebuildMarkers() {
        // Builds a new list on each call, with one marker per accepted quest in list order; each
        // marker fixes its target from the quest's state at this moment.
        this.markers = new Vector();
        for (int i = 0; i < this.acceptedQuests.size(); ++i) {
            QuestProgress q = (QuestProgress)this.acceptedQuests.elementAt(i);
            QuestMarker questMarker = new QuestMarker(QuestManager.arrowSprite, q);
            this.markers.addElement(questMarker);
        }
    }

    /**
     * 每帧绘制箭头指示器（屏幕右侧，自上而下排列）。
     * 
     * @param g 图形上下文
     */
    public void draw(Graphics g) {
        if (!enabled) {
            return;
        }
        // Markers stack at x = 110 pixels left of the right edge, starting at y 50 and 30 pixels
        // apart, so the third marker is drawn at y 110.
        int x = ScreenConfig.screenWidth - 110;
        int y = 50;
        for (int i = 0; i < this.markers.size(); ++i) {
            QuestMarker questMarker = (QuestMarker)this.markers.elementAt(i);
            questMarker.draw(g, x, y);
            y += 30;
        }
    }

    /** 清空所有任务数据。 */
    public void clear() {
        // Markers and the catalogue are left as they are.
        this.acceptedQuests.removeAllElements();
        this.activeQuests.removeAllElements();
        this.progressStore.clear();
    }
}
