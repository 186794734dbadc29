package game.data;

import java.io.DataInputStream;

public class EnemyData extends DataRecord
{
    public EnemyType enemyType;
    public short hp;
    public short attack;
    public short defense;
    public short speed;
    public short dropId;
    public short dropRate;
    public short expReward;
    public short goldReward;
    public boolean isBoss;
    public short size;
    public short moveRange;
    public boolean canFly;
    public boolean isRanged;
    public short skillId;
    
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        // Resolves the type through DataManager while loading. This needs the enemy type table
        // loaded first, otherwise the type comes out as whatever the lookup returns for a missing
        // id.
        this.enemyType = DataManager.getEnemyType(dis.readShort());
        this.hp = dis.readShort();
        this.attack = dis.readShort();
        this.defense = dis.readShort();
        this.speed = dis.readShort();
        this.dropId = dis.readShort();
        this.dropRate = dis.readShort();
        this.expReward = dis.readShort();
        this.goldReward = dis.readShort();
        // In the stream, size and moveRange come before the three flags, even though isBoss is
        // declared earlier.
        this.size = dis.readShort();
        this.moveRange = dis.readShort();
        this.isBoss = dis.readBoolean();
        this.canFly = dis.readBoolean();
        this.isRanged = dis.readBoolean();
        // skillId is the last field. The record has a fixed length of 26 bytes.
        this.skillId = dis.readShort();
    }
    
    public DataRecord newInstance() {
        return new EnemyData();
    }
}
