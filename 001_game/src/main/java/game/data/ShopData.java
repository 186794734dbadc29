/*
 * Reads a shop record as a short id and a short-counted list of item ids; the loop bound uses the
 * allocated array length.
 */
package game.data;

import java.io.DataInputStream;

public class ShopData extends DataRecord
{
    public short[] items;
    
    @Override
    public DataRecord newInstance() {
        return new ShopData();
    }
    
    @Override
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        final short length = dis.readShort();
        this.items = new short[length];
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i] = dis.readShort();
        }
    }
}
