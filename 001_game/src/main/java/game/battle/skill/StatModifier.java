/*
 * A Modifier that adds two fixed offsets to a hit's position and scales both attack values by one
 * percentage.
 */
package game.battle.skill;

public class StatModifier
        implements Modifier {
    private byte offsetA = 0;
    private byte offsetB = 0;
    private short scale = 100;

    public void setOffsets(int a, int b) {
        // Offsets are narrowed to bytes, so only values from -128 to 127 survive.
        offsetA = ((byte) a);
        offsetB = ((byte) b);
    }

    public void setScale(int scale) {
        this.scale = ((short) scale);
    }

    public int applyThird(int value) {
        return value + offsetA;
    }

    public int applyFourth(int value) {
        return value + offsetB;
    }

    public int applySecond(int value) {
        // A scale of 150 turns 20 into 30; the default of 100 leaves values unchanged.
        return value * scale / 100;
    }

    public int applyFirst(int value) {
        return value * scale / 100;
    }
}
