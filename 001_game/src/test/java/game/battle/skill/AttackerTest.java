/*
 * Tests the hit handler's damage path between actors built from hand-made stat tables. The first
 * test covers armour reduction, a guaranteed crit, lifesteal and facing; the second forces a dodge
 * by reseeding the shared random generator. Target records the damage and healing that reach it,
 * and table writes stats in the stream layout that StatTable reads.
 */
package game.battle.skill;

import static org.junit.Assert.assertEquals;

import app.shape.Geometry;
import game.actor2.Actor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

public class AttackerTest {

    /** An actor that can be hit and records what reaches it. */
    static class Target extends Actor {
        /**
         * -1 means takeDamage was never called, which is what the dodge test checks.
         */
        int damage = -1;
        int healed;

        /**
         * stats are pairs of stat index and base value, passed straight to table.
         */
        Target(int... stats) throws Exception {
            world = new Creature(this, table(stats));
            world.recalculate();
        }

        public boolean canBeHit(Hit hit) { return true; }
        public void takeDamage(int t) { damage = t; }
        public void heal(int s) { healed += s; }
        protected void applyState(byte state, byte facing) {}
        public void update() {}
    }

    /** A stat table read the way the game reads it: pairs of (stat index, base value). */
    static StatTable table(int... stats) throws Exception {
        // There are 14 stats, and any index not named in the pairs stays 0.
        int[] base = new int[14];
        for (int i = 0; i < stats.length; i += 2) {
            base[stats[i]] = stats[i + 1];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The reader's layout is a leading short of 1, then for each stat its base value followed
        // by a zero short.
        out.writeShort(1);
        for (int i = 0; i < 14; i++) {
            out.writeShort(base[i]);
            out.writeShort(0);
        }
        StatTable table = new StatTable();
        table.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return table;
    }

    @Test
    public void armourCutsTheRolledDamageCritDoublesItAndLifestealFeedsTheAttackerBack() throws Exception {
        // attack 20..20, crit 100 %, lifesteal 50 %; the target has 160 armour (10 % cut)
        Target attacker = new Target(4, 20, 3, 20, 7, 100, 10, 50);
        Target target = new Target(5, 160);

        target.hitHandler = new Attacker(target);
        target.hitHandler.attack(new Hit(attacker.world, 0, 0, (byte) 4));

        // Worked: the roll is 20, the 10 % armour cut leaves 18, and the crit doubles it to 36;
        // half of 36 heals the attacker by 18.
        assertEquals(36, target.damage);
        assertEquals(18, attacker.healed);
        assertEquals(3, target.getFacing());
    }

    @Test
    public void aDodgedHitDealsNothing() throws Exception {
        Target attacker = new Target(4, 20, 3, 20);
        Target target = new Target(6, 100);
        // evasion is capped at 75 %, so the roll is fixed to one below it (seed 0 rolls 60)
        Field random = Geometry.class.getDeclaredField("random");
        random.setAccessible(true);
        ((Random) random.get(null)).setSeed(0);

        new Attacker(target).attack(new Hit(attacker.world, 0, 0, (byte) 4));

        // damage is still -1, so takeDamage was never reached.
        assertEquals(-1, target.damage);
    }
}
