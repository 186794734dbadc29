/*
 * Snapshots an attacker's combat stats into a packet that Attacker consumes: attack, maxAttack,
 * chances, pierce, a target position and a type. Modifiers can reshape a copy of it. After the hit
 * is resolved, the first damage amount goes back to the originating Creature through its Listener.
 */
package game.battle.skill;

import java.util.Vector;

public class Hit {
    private Listener listener;
    public int targetX;
    public int targetY;
    int attack;
    public int maxAttack;
    int critChance;
    int stunChance;
    int pierce;
    int pulseChance;
    byte type;

    public Hit(Creature creature, int targetX, int targetY, byte type) {
        // attack comes from stat 4 and maxAttack from stat 3, matching the bounds of Attacker's
        // damage roll.
        this.attack = creature.getStat(4);
        this.maxAttack = creature.getStat(3);
        this.critChance = creature.getStat(7);
        this.stunChance = creature.getStat(11);
        this.pierce = creature.getStat(12);
        this.pulseChance = creature.getStat(13);
        this.listener = creature;
        this.targetX = targetX;
        this.targetY = targetY;
        this.type = type;
    }

    /**
     * A field-by-field copy that shares the listener, so modifying the copy leaves the original
     * untouched.
     */
    public Hit(Hit other) {
        this.listener = other.listener;
        this.targetX = other.targetX;
        this.targetY = other.targetY;
        this.attack = other.attack;
        this.maxAttack = other.maxAttack;
        this.critChance = other.critChance;
        this.stunChance = other.stunChance;
        this.pierce = other.pierce;
        this.type = other.type;
        this.pulseChance = other.pulseChance;
    }

    void reportDamage(int value) {
        if (this.listener != null) {
            this.listener.onValue(value);
        }
    }

    public void applyModifiers(Vector vector) {
        if (vector == null) {
            return;
        }
        for (int i = 0; i < vector.size(); i++) {
            // Modifiers apply in order and compound: two 150% scales turn 20 into 30 and then into
            // 45.
            applyModifier((Modifier) vector.elementAt(i));
        }
    }

    /**
     * The attack and maxAttack fields are scaled by a percentage, and the x and y offsets are added to
     * them.
     */
    private void applyModifier(Modifier modifier) {
        // Null entries are skipped.
        if (modifier == null) {
            return;
        }
        targetX = (modifier.applyThird(targetX));
        targetY = (modifier.applyFourth(targetY));
        attack = (modifier.applyFirst(attack));
        maxAttack = (modifier.applySecond(maxAttack));
    }
}
