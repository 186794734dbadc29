/*
 * Reads an item record, which includes a UTF name, a counted UTF description list and a link to
 * its ArmData by id, and answers questions about the item. The link is resolved while reading, so
 * the ArmData table must be loaded first.
 */
package game.data;

import game.actor2.BattleScene;

import java.io.DataInputStream;

public class PropType extends DataRecord
{
    public short kind;
    public int spriteId;
    public short targetX;
    public short targetY;
    public int duration;
    public short stackSize;
    public String name;
    public String[] descriptions;
    public int value;
    public int sellPrice;
    public short requiredLevel;
    public ArmData armData;
    
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        // readUTF expects a two-byte length prefix followed by modified UTF-8 data.
        this.name = dis.readUTF();
        this.kind = dis.readShort();
        this.requiredLevel = dis.readShort();
        this.spriteId = dis.readInt();
        // Both target coordinates are stored one below the stream value.
        this.targetX = (short)(dis.readShort() - 1);
        this.targetY = (short)(dis.readShort() - 1);
        this.stackSize = dis.readShort();
        final short descCount = dis.readShort();
        this.descriptions = new String[descCount];
        for (int i = 0; i < descCount; ++i) {
            this.descriptions[i] = dis.readUTF();
        }
        this.duration = dis.readInt();
        this.value = dis.readInt();
        this.sellPrice = dis.readInt();
        this.armData = DataManager.getArmData(dis.readShort());
    }
    
    public boolean hasArmData() {
        return this.armData != null;
    }
    
    public boolean isSpecialKind() {
        // Tiers 1 and 2 are the ones ArmData.getTierIndex maps to index 0.
        return this.hasArmData() && (this.armData.tier == 1 || this.armData.tier == 2);
    }
    
    /**
     * Returns false both when there is no arm data and when the tier is 1 or 2.
     */
    public boolean isNotSpecialKind() {
        return this.hasArmData() && !this.isSpecialKind();
    }
    
    public int getValue() {
        return this.value;
    }
    
    public boolean isAvailable() {
        // Kinds 13, 2 and 4 are never available; any other kind needs the current world level to
        // reach requiredLevel.
        return this.kind != 13 && this.kind != 2 && this.kind != 4 && BattleScene.getInstance().world.level >= this.requiredLevel;
    }
    
    public boolean isTargeted() {
        return this.kind == 3 || this.kind == 5 || this.kind == 9;
    }
    
    public boolean canUse() {
        return true;
    }
    
    public boolean canEquip() {
        return true;
    }
    
    public boolean isDefined() {
        return this.hasArmData();
    }
    
    public DataRecord newInstance() {
        return new PropType();
    }
}
