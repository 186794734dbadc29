/*
 * Reads one player type record: eight leading shorts, a counted frame table, then seven trailing
 * shorts. Its size is 34 bytes plus 6 per frame, so three frames take 52 bytes.
 */
package game.data;

import java.io.DataInputStream;

public class PlayerType extends DataRecord
{
    public short startIndex;
    public short unitWidth;
    public short unitHeight;
    public short hpBase;
    public short walkSpeed;
    public short dashSpeed;
    public short runSpeed;
    public short dashAttackSlide;
    public int frameCount;
    public short[] frameX;
    public short[] frameY;
    public short[] frameSize;
    public short reserved1;
    public short reserved2;
    public short reserved3;
    public short reserved4;
    public short expCurveA;
    public short expCurveB;
    public short expCurveC;
    
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();

        // Stored one below the stream value, so a stored 1 becomes 0.
        this.startIndex = (short)(dis.readShort() - 1);
        this.unitWidth = dis.readShort();
        this.unitHeight = dis.readShort();
        this.hpBase = dis.readShort();
        this.walkSpeed = dis.readShort();
        this.dashSpeed = dis.readShort();
        this.runSpeed = dis.readShort();
        this.dashAttackSlide = dis.readShort();
        // The short widens to int with its sign, so a negative count fails the allocation below
        // and stops the table load.
        this.frameCount = dis.readShort();
        // frameX, frameY and frameSize are parallel arrays, and each entry is read as x, y, size
        // in turn.
        this.frameX = new short[this.frameCount];
        this.frameY = new short[this.frameCount];
        this.frameSize = new short[this.frameCount];
        for (int i = 0; i < this.frameCount; ++i) {
            this.frameX[i] = dis.readShort();
            this.frameY[i] = dis.readShort();
            this.frameSize[i] = dis.readShort();
        }
        // The four reserved shorts must still be read so that the three curve values stay aligned.
        this.reserved1 = dis.readShort();
        this.reserved2 = dis.readShort();
        this.reserved3 = dis.readShort();
        this.reserved4 = dis.readShort();
        this.expCurveA = dis.readShort();
        this.expCurveB = dis.readShort();
        this.expCurveC = dis.readShort();
    }
    
    public DataRecord newInstance() {
        return new PlayerType();
    }
}
