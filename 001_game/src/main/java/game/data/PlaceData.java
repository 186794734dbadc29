package game.data;

import java.io.DataInputStream;

public class PlaceData extends DataRecord
{
    public short rewardId;
    public short spawnLimit;
    public short[] waves;
    
    @Override
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        // Fixed fields come before the wave list. Reordering them would break the stream
        // alignment.
        this.rewardId = dis.readShort();
        this.spawnLimit = dis.readShort();
        // The wave count is a signed byte, so at most 127 waves. A value at or above 128 reads as
        // negative and fails the allocation.
        final byte length = dis.readByte();
        this.waves = new short[length];
        for (int i = 0; i < length; ++i) {
            this.waves[i] = dis.readShort();
        }
    }
    
    @Override
    public DataRecord newInstance() {
        return new PlaceData();
    }
}
