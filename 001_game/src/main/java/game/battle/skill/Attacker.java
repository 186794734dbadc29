/*
 * Resolves one Hit against its actor. The actor may refuse the hit or dodge it; otherwise damage
 * is rolled, reduced by defense, possibly doubled, applied and shown in a popup. A second damage
 * roll can follow as a pulse. The hit may then move the actor and turn it around. The critical
 * field carries the crit result from computeDamage back to attack for the popup.
 */
package game.battle.skill;

import app.shape.Geometry;
import game.GameScreen;
import game.actor2.Actor;
import game.effects.popup.EffectManager;
import game.hud.TextPanel;

public class Attacker {
    private Actor actor;
    private boolean critical;

    public Attacker(Actor actor) {
        this.actor = actor;
    }

    /**
     * If the actor cannot be hit, the hit is ignored. A dodge stops everything before any damage
     * is dealt.
     */
    public void attack(Hit hit) {
        if (!actor.canBeHit(hit)) {
            return;
        }
        if (actor.world != null) {
            // Stat 6 is the dodge chance; with no world the actor never dodges and also gets no
            // defense reduction.
            if (TextPanel.chance(actor.world.getStat(6))) {
                EffectManager.getInstance().addFloatingText("闪避", actor.getX(), actor.getY() - actor.getBounds().height,
                        16776960, 0, 2);
                return;
            }
        }
        critical = false;
        boolean showDamage = false;
        boolean showPulse = false;
        int i = computeDamage(hit);
        if (i > 0) {
            showDamage = true;
        }
        if (TextPanel.chance(hit.stunChance)) {
            // A stun roll sets the actor's timer to 16.
            actor.setTimer(16);
        }
        // Damage is computed a second time here, so damage side effects and the crit roll happen
        // again. The pulse popup shows this second amount; the first popup keeps its own crit.
        int pulse = 0;
        if (TextPanel.chance(hit.pulseChance)) {
            boolean firstCritical = critical;
            pulse = computeDamage(hit);
            critical = firstCritical;
            if (pulse > 0) {
                showPulse = true;
            }
        }
        // A zero targetY asks canStand and any other value asks canPass before jumpTo runs.
        if (hit.targetY == 0) {
            if (actor.canStand(hit)) {
                actor.jumpTo(hit.targetX, hit.targetY, hit.type);
            }
        } else if (actor.canPass(hit)) {
            actor.jumpTo(hit.targetX, hit.targetY, hit.type);
        }
        actor.setFacing(Actor.oppositeFacing(hit.type));
        // Only the first damage amount goes to the hit's listener, so lifesteal ignores the pulse.
        hit.reportDamage(i);
        if ((showDamage) && (actor.canEnter(hit))) {
            EffectManager.getInstance().addFlyingIcon(i, actor.getX(),
                    actor.getY() - actor.getBoundsUpdated().height, critical);
        }
        if ((showPulse) && (actor.canEnter(hit))) {
            EffectManager.getInstance().addPulse(pulse, actor.getX(),
                    actor.getY() - actor.getBoundsUpdated().height, GameScreen.level.hero.getFacing() == 4);
        }
    }

    private int computeDamage(Hit hit) {
        int i = baseDamage(hit.attack, hit.maxAttack);
        if (actor.world != null) {
            int j = actor.world.getStat(5);
            j -= hit.pierce;
            int k = Creature.damageReduction(j);

            // Example: defense 400 minus pierce 80 is 320, and 320 >> 4 gives a 20% reduction, so
            // 50 becomes 40.
            i = i * (100 - k) / 100;
        }
        if (TextPanel.chance(hit.critChance)) {
            critical = true;
            // A crit doubles the amount after the reduction.
            i <<= 1;
        }
        i = actor.adjustDamage(i, hit);
        // Damage is applied as soon as it is computed, so every call to computeDamage hurts the
        // actor.
        actor.takeDamage(i);
        return i;
    }

    private int baseDamage(int attack, int level) {
        // The roll passes maxAttack + 1 as the second bound of randomInt.
        return Geometry.randomInt(attack, level + 1);
    }
}
