/*
 * Holds one buff record read from a fixed 8-byte layout: short id, byte type, short ticks, short
 * argument, byte level.
 */
package game.data;

import java.io.DataInputStream;

public class BuffData extends DataRecord
{
    public short buffType;
    public short buffTicks;
    public short buffArgument;
    public byte buffLevel;
    
    @Override
    public DataRecord newInstance() {
        return new BuffData();
    }
    
    @Override
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        // The type byte is signed, so a stream byte of 0xFF widens to -1.
        this.buffType = (short)dis.readByte();
        this.buffTicks = dis.readShort();
        this.buffArgument = dis.readShort();
        this.buffLevel = dis.readByte();
    }
}
