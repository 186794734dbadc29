/*
 * Scales every value by a level-based percentage into a new array.
 */
package game.battle.skill;

public class StatScaler {
    public static int[] scaleAll(int level, int[] values) {
        int i = scaleFactor(level);
        int[] scaled = new int[values.length];
        for (int j = 0; j < values.length; j++) {
            // Example: level 2 gives 126%, so 50 becomes 63.
            scaled[j] = (values[j] * i / 100);
        }
        return scaled;
    }

    // percentage growing by 13 per level
    private static final int scaleFactor(int level) {
        return 100 + level * 13;
    }
}
