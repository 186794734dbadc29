package game;

/**
 * One talk record of Unit: per line, the portrait sprite id, the side (1 left, 3 right), whether
 * the portrait is mirrored and the portrait frame.
 */
public class UnitData {
   /**
    * Index i of each array is line i.
    */
   public int[] ids;
   public byte[] sides;
   public boolean[] flags;
   public byte[] frames;
}
