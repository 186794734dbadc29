/*
 * Tracks experience toward the next level of a Component and raises that component's level field.
 * The threshold for level L is quadA·L² + quadB·L + quadC, and the count restarts at 0 on every
 * level-up. After a gain that crossed one or more thresholds, the owner's recalculate and then
 * onLevelUp run once. Only the count is saved; load rebuilds the threshold from the owner's level,
 * so the level must be restored first.
 */
package game.battle.skill;

import lib.engine.core.stat.Resource;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Progression {
    private int maxLevel;
    private Component owner;
    private Resource experience;
    private int quadA = 1;
    private int quadB = 1;
    private int quadC = 1;

    public void setMaxLevel(int levelValue) {
        this.maxLevel = levelValue;
    }

    public Progression(Component component) {
        this.owner = component;
        this.experience = new Resource();
        refreshThreshold();
    }

    public int getThreshold() {
        return experience.getMax();
    }

    public int getCurrentCount() {
        return experience.getValue();
    }

    public void addExperience(int amount, int targetLevel) {
        if (targetLevel != -1) {
            // A targetLevel of -1 skips the level-gap scaling.
            amount = scaleByLevelGap(amount, targetLevel, owner.level);
        }
        applyExperience(amount);
    }

    private void applyExperience(int amount) {
        // Any gain is dropped at or above maxLevel.
        if (owner.level >= maxLevel) {
            return;
        }
        boolean changed = false;
        int remaining = amount;
        while (remaining > 0) {
            int gap = getThreshold() - getCurrentCount();
            // Example: threshold 10, count 7, gain 8: the gap of 3 levels up, and the 5 left over
            // go into the new level's count. A gain exactly equal to the gap levels up with
            // nothing left.
            if (gap > remaining) {
                experience.add(remaining);
                remaining = 0;
            } else {
                changed = true;
                remaining -= gap;
                levelUp();
            }
        }
        if (changed) {
            owner.recalculate();
            owner.onLevelUp();
        }
    }

    private void levelUp() {
        owner.level++;
        refreshThreshold();
    }

    private void refreshThreshold() {
        int threshold = computeThreshold(owner.level);
        experience.setMax(threshold);
        experience.setValue(0);
    }

    // +10% per level above, -10% per level below; 10 or more levels below gives 1
    public static final int scaleByLevelGap(int value, int targetLevel, int myLevel) {
        int levelDiff = targetLevel - myLevel;
        if (levelDiff <= -10) {
            return 1;
        }
        if (levelDiff >= 10) {
            levelDiff = 10;
        }
        // Example: 100 at 3 levels above gives 130, and at 5 below gives 50; the gap is capped at
        // +10, so the result is 200% at most.
        return value * (100 + levelDiff * 10) / 100;
    }

    public void setCurve(int quadA, int quadB, int quadC) {
        this.quadA = quadA;
        this.quadB = quadB;
        this.quadC = quadC;
        int i = computeThreshold(owner.level);
        // Unlike refreshThreshold, this keeps the current count.
        experience.setMax(i);
    }

    private final int computeThreshold(int level) {
        // With the default curve 1, 1, 1, level 2 gives 4 + 2 + 1 = 7.
        return quadA * level * level + quadB * level + quadC;
    }

    public void save(DataOutputStream stream)
            throws Exception {
        stream.writeInt(experience.getValue());
    }

    public void load(DataInputStream stream) throws Exception {
        refreshThreshold();
        int i = stream.readInt();
        experience.setValue(i);
    }
}
