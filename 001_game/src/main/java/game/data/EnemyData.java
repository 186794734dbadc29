package game.data;

import java.io.DataInputStream;

public class EnemyData extends DataRecord
{
    public EnemyType enemyType;
    public short growthId;
    public short kind;
    public short cooldownTime;
    public short moveStep;
    public short aiType;
    public short trackedValue;
    public short attackHalfWidth;
    public short attackExtra;
    public boolean elite;
    public short bodyHalfWidth;
    public short halfHeight;
    public boolean canBlock;
    public boolean isRanged;
    public short heightExtra;
    
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        // Resolves the type through DataManager while loading. This needs the enemy type table
        // loaded first, otherwise the type comes out as whatever the lookup returns for a missing
        // id.
        this.enemyType = DataManager.getEnemyType(dis.readShort());
        this.growthId = dis.readShort();
        this.kind = dis.readShort();
        this.cooldownTime = dis.readShort();
        this.moveStep = dis.readShort();
        this.aiType = dis.readShort();
        this.trackedValue = dis.readShort();
        this.attackHalfWidth = dis.readShort();
        this.attackExtra = dis.readShort();
        // In the stream, bodyHalfWidth and halfHeight come before the three flags, even though elite is
        // declared earlier.
        this.bodyHalfWidth = dis.readShort();
        this.halfHeight = dis.readShort();
        this.elite = dis.readBoolean();
        this.canBlock = dis.readBoolean();
        this.isRanged = dis.readBoolean();
        // heightExtra is the last field. The record has a fixed length of 29 bytes.
        this.heightExtra = dis.readShort();
    }
    
    public DataRecord newInstance() {
        return new EnemyData();
    }
}
