package game.data;

import game.hud.TextPanel;

import java.io.DataInputStream;
import java.util.Vector;

public class PackageData extends DataRecord
{
    private byte maxCount;
    public short[] propIds;
    public byte[] dropChances;
    
    @Override
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        // maxCount caps how many entries one roll may pick. It is read before the entry list.
        this.maxCount = dis.readByte();
        // The count is a signed byte (at most 127). Ids and chances are parallel arrays of that
        // length.
        final byte length = dis.readByte();
        this.propIds = new short[length];
        this.dropChances = new byte[length];
        for (int i = 0; i < length; ++i) {
            this.propIds[i] = dis.readShort();
            this.dropChances[i] = dis.readByte();
        }
    }
    
    /**
     * Rolls each entry in order, using its drop chance, and stops once maxCount
     * entries have passed. For example, with maxCount 2 and four passing entries, only the first
     * two are returned. The count check runs after an add, so maxCount 0 or less still allows one
     * entry. The result may be empty.
     */
    public int[] getActiveIds() {
        int count = 0;
        final Vector ids = new Vector();
        for (int i = 0; i < this.propIds.length; ++i) {
            if (TextPanel.chance(this.dropChances[i])) {
                ++count;
                this.addId(this.propIds[i], ids);
                if (count >= this.maxCount) {
                    break;
                }
            }
        }
        return this.toIntArray(ids);
    }
    
    private void addId(final int id, final Vector ids) {
        ids.addElement(new Integer(id));
    }
    
    /**
     * Unboxes the collected Integer values into a plain array, keeping insertion order.
     */
    private int[] toIntArray(final Vector v) {
        final int[] res = new int[v.size()];
        for (int i = 0; i < res.length; ++i) {
            res[i] = (Integer)v.elementAt(i);
        }
        return res;
    }
    
    public DataRecord newInstance() {
        return new PackageData();
    }
}
