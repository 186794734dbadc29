package game.data;

import java.io.DataInputStream;

public class PlaceData extends DataRecord
{
    public short heroLineId;
    public short bossLineId;
    public short[] memberLineIds;
    
    @Override
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        // Fixed fields come before the member line list. Reordering them would break the stream
        // alignment.
        this.heroLineId = dis.readShort();
        this.bossLineId = dis.readShort();
        // The member line count is a signed byte, so at most 127 lines. A value at or above 128 reads as
        // negative and fails the allocation.
        final byte length = dis.readByte();
        this.memberLineIds = new short[length];
        for (int i = 0; i < length; ++i) {
            this.memberLineIds[i] = dis.readShort();
        }
    }
    
    @Override
    public DataRecord newInstance() {
        return new PlaceData();
    }
}
