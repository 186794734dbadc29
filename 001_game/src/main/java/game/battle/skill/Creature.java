/*
 * Holds an actor's 14 stats and rebuilds them on demand: table values at the current level, plus
 * the bonus sums from the actor's scene when one exists, then derived bonuses from stats 0, 1 and
 * 2. recalculate must run after any level or bonus change, because getStat only reads the cached
 * array. As a Listener it receives the damage a hit dealt and heals the actor by the stat-10
 * percentage.
 */
package game.battle.skill;

import game.actor2.Actor;
import game.effects.popup.EffectManager;

public class Creature
        extends Component
        implements Listener {
    private Actor actor;
    private StatTable table;
    private int[] stats;
    private int[] bases;

    public Creature(Actor actor, StatTable table) {
        this.actor = actor;
        this.table = table;
        stats = new int[14];
        bases = new int[14];
    }

    public int getStat(int index) {
        return stats[index];
    }

    public int[] getStats() {
        // Returns the live array, so any write by the caller changes the stats until the next
        // recalculate.
        return stats;
    }

    public void recalculate() {
        computeBaseStats();
        applyBonuses();
        applyDerivedStats();
        actor.onStatsRecalculated();
    }

    private void computeBaseStats() {
        for (int i = 0; i < bases.length; i++) {
            bases[i] = table.valueAt(level, i);
        }
    }

    private void applyBonuses() {
        if (actor.scene != null) {
            // All 14 entries of the bonus array are read.
            int[] bonuses = actor.scene.sumStats();
            for (int i = 0; i < stats.length; i++) {
                stats[i] = (bases[i] + bonuses[i]);
            }
        } else {
            for (int j = 0; j < stats.length; j++) {
                stats[j] = bases[j];
            }
        }
    }

    private void applyDerivedStats() {
        applyPrimaryBonuses();
        applyEvasionCap();
        applySecondaryBonuses();
    }

    private final void applyPrimaryBonuses() {
        // Example: a stat 0 of 30 adds 30 to stat 3 and 15 to stat 4.
        int i = stats[0] / 1;
        int j = stats[0] / 2;
        stats[3] += i;
        stats[4] += j;
    }

    private final void applyEvasionCap() {
        // Stat 6 gains a tenth of stat 1, and the total is capped at 75.
        int i = stats[1] / 10 + stats[6];
        if (i > 75) {
            i = 75;
        }
        stats[6] = i;
    }

    private final void applySecondaryBonuses() {
        int i = stats[2] * 10;
        int j = stats[2] * 5;
        stats[8] += i;
        stats[9] += j;
    }

    // one percent per 16 points, capped at 75
    public static final int damageReduction(int value) {
        // Zero or negative values give no reduction; 200 gives 12.
        int i = 0;
        if (value > 0) {
            i = value >> 4;
            if (i > 75) {
                i = 75;
            }
        }
        return i;
    }

    public void onValue(int damageValue) {
        applyLifesteal(damageValue);
    }

    private void applyLifesteal(int dealt) {
        int i = getStat(10);
        if (i != 0) {
            // Example: 37 dealt at 10% heals 3; amounts that round down to 0 show no popup.
            int amount = dealt * i / 100;
            if (amount <= 0) {
                return;
            }
            EffectManager.getInstance().addPulseAlt(amount, actor.getX(), actor.getTopY(),
                    actor.getFacing() == 4);
            actor.heal(amount);
        }
    }

    public void onLevelUp() {
        actor.onLevelUp();
    }
}
