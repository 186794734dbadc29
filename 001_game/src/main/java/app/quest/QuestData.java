package app.quest;

import game.data.DataRecord;

import java.io.DataInputStream;

/**
 * 任务配置记录（从资源包 /r15 的 TaskData.std 中逐条读取）。
 * <p>
 * 部分坐标字段在读取时左移 4 位。
 *
 */
public class QuestData extends DataRecord {
    /**
     * 进行中状态下逐次递减的计数初值。
     */
    public int stepCount;
    /**
     * 任务类型：为 2 时接受后进入进行中，否则直接进入待交付；为 1 时不统计目标事件。
     */
    public byte kind;
    public short priority;
    /**
     * 任务标题（列表与指示器中显示）。
     */
    public String title;
    /**
     * 任务描述。
     */
    public String description;
    /**
     * 完成后是否仍可再次接取。
     */
    public boolean repeatable;
    /**
     * 完成奖励金币数。
     */
    public short rewardGold;
    /**
     * 完成奖励经验值。
     */
    public short rewardExperience;
    /**
     * 完成时发放的物品 ID 列表。
     */
    public short[] itemIds;
    /**
     * 完成时发放的物品数量列表（与 itemIds 同长）。
     */
    public short[] itemCounts;
    public boolean hidden;
    /**
     * 各目标需匹配的 ID。
     */
    public short[] targetIds;
    /**
     * 各目标的名称（与 targetIds 同长）。
     */
    public String[] targetNames;
    /**
     * 各目标的需求数量（与 targetIds 同长）。
     */
    public short[] targetCounts;
    /**
     * 可接取的下限（与 BattleScene 的 world.id 比较）。
     */
    public short minLevel;
    /**
     * 前置任务 ID（-1 表示无）。
     */
    public short prerequisite;
    /**
     * 发布任务的 NPC ID。
     */
    public short npcId;
    public short mapId;
    public String startText;
    public String endText;
    /**
     * 进行中（状态 2）时指示器目标所在的区域 X。
     */
    public short stepAX;
    /**
     * 进行中（状态 2）时指示器目标所在的区域 Y。
     */
    public short stepAY;
    /**
     * 交付任务的 NPC ID。
     */
    public short giverNpc;
    public short sceneId;
    /**
     * 待交付（状态 3）时指示器目标所在的区域 X。
     */
    public short stepBX;
    public short targetNpc;
    public String hintText;
    /**
     * 待交付（状态 3）时指示器目标的像素 X（读取时左移 4 位）。
     */
    public short pixelX;
    /**
     * 待交付（状态 3）时指示器目标的像素 Y（读取时左移 4 位）。
     */
    public short pixelY;
    /**
     * 进行中（状态 2）时指示器目标的像素 X（读取时左移 4 位）。
     */
    public short stepAPixelX;
    /**
     * 进行中（状态 2）时指示器目标的像素 Y（读取时左移 4 位）。
     */
    public short stepAPixelY;
    /**
     * 待交付（状态 3）时指示器目标所在的区域 Y。
     */
    public short stepBY;

    /**
     * 创建新的空记录。
     * 
     * @return 任务配置实例
     */
    public DataRecord newInstance() {
        return new QuestData();
    }

    /**
     * 从数据流读取字段。
     * 
     * @param in 数据输入流
     * @throws Exception 读取失败
     */
    public void readFrom(DataInputStream in) throws Exception {
        // Each of the three list lengths is read as a signed byte, so a list can hold at most 127
        // entries; a negative length makes the array allocation throw.
        int n;
        // Fields are read in a fixed stream order that differs from the declaration order; any
        // reordering here breaks parsing of every record after this one.
        this.id = in.readShort();
        this.kind = in.readByte();
        this.priority = in.readShort();
        this.stepCount = in.readInt();
        this.title = in.readUTF();
        this.description = in.readUTF();
        this.repeatable = in.readBoolean();
        this.rewardGold = in.readShort();
        this.rewardExperience = in.readShort();
        this.itemIds = new short[n = in.readByte()];
        // itemIds and itemCounts share one length, read once, so giveRewards can index both with
        // the same i.
        this.itemCounts = new short[n];
        int i = 0;
        while (i < this.itemIds.length) {
            this.itemIds[i] = in.readShort();
            this.itemCounts[i] = in.readShort();
            ++i;
        }
        this.hidden = in.readBoolean();
        this.maxLevel = in.readShort();
        this.minLevel = in.readShort();
        this.prerequisite = in.readShort();
        this.startText = in.readUTF();
        this.npcId = in.readShort();
        this.mapId = in.readShort();
        this.endText = in.readUTF();
        this.stepAX = in.readShort();
        this.stepAY = in.readShort();
        // Shifting left by 4 multiplies by 16, turning a tile value into pixels, e.g. 10 becomes
        // 160; the cast back to short keeps only 16 bits, so inputs of 2048 and above wrap to
        // negative values.
        this.stepAPixelX = (short) (in.readShort() << 4);
        this.stepAPixelY = (short) (in.readShort() << 4);
        this.hintText = in.readUTF();
        this.targetNpc = in.readShort();
        this.giverNpc = in.readShort();
        this.sceneId = in.readShort();
        // stepBX and stepBY hold the area X and Y used by QuestMarker while the quest waits
        // for hand-in.
        this.stepBX = in.readShort();
        this.stepBY = in.readShort();
        // Same shift by 16 as the in-progress coordinates; 5 becomes 80.
        this.pixelX = (short) (in.readShort() << 4);
        this.pixelY = (short) (in.readShort() << 4);
        // All five target arrays get the same length n, so QuestProgress can index them in
        // parallel with targetTypes.length as the bound.
        this.targetTypes = new byte[n = in.readByte()];
        this.targetIds = new short[n];
        this.targetExtra = new short[n];
        this.targetCounts = new short[n];
        this.targetNames = new String[n];
        i = 0;
        while (i < this.targetTypes.length) {
            this.targetTypes[i] = in.readByte();
            this.targetIds[i] = in.readShort();
            this.targetExtra[i] = in.readShort();
            this.targetCounts[i] = in.readShort();
            this.targetNames[i] = in.readUTF();
            ++i;
        }
        // rewardIds and rewardCounts are read into the record but are not used by the reward code
        // in QuestManager.
        this.rewardIds = new short[n = in.readByte()];
        this.rewardCounts = new short[n];
        i = 0;
        while (i < this.rewardIds.length) {
            this.rewardIds[i] = in.readShort();
            this.rewardCounts[i] = in.readShort();
            ++i;
        }
    }

    /**
     * 各目标需匹配的类型（与 targetIds / targetNames 索引一致）。
     */
    public byte[] targetTypes;
    /**
     * 各目标的附加匹配值（-1 表示任意）。
     */
    public short[] targetExtra;
    /**
     * 附加 ID 列表（与 rewardCounts 同长）。
     */
    public short[] rewardIds;
    /**
     * 附加数量列表（与 rewardIds 同长）。
     */
    public short[] rewardCounts;
    /**
     * 可接取的上限（与 BattleScene 的 world.id 比较）。
     */
    public short maxLevel;

}
