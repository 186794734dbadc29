/*
 * Tests an attack rectangle against actors, hands each overlapping actor the hit, and tells the
 * attacker of each contact.
 */
package game.battle.skill;

import app.ui.Rect;
import game.actor2.Actor;

import java.util.Vector;

public class AttackHelper {
    /**
     * On overlap, the target's hitHandler runs attack, which applies the hit.
     */
    private static boolean tryHit(Actor hitter, Rect bounds, Hit hit) {
        if (bounds.intersects(hitter.getBounds())) {
            hitter.hitHandler.attack(hit);
            return true;
        }
        return false;
    }

    public static boolean tryHitTarget(Actor attacker, Actor target, Rect bounds, Hit hit) {
        boolean result = tryHit(target, bounds, hit);
        if (result) {
            // Called only after the target has already run the hit.
            attacker.onCollideWith(target);
        }
        return result;
    }

    // hits at most one target when single, otherwise up to five
    public static boolean tryHitAll(Actor attacker, Vector vector,
                                    Rect bounds, Hit hit, boolean single) {
        int i = vector.size();
        if (i == 0) {
            return false;
        }
        // Only successful hits use up this budget, so actors that miss are skipped even in single
        // mode; with five allowed and three overlapping actors, all three are hit.
        int j = single ? 1 : 5;
        boolean flag = false;
        for (int k = 0; k < i; k++) {
            if (tryHitTarget(attacker, (Actor) vector.elementAt(k), bounds, hit)) {
                flag = true;
                j--;
                if (j <= 0) {
                    break;
                }
            }
        }
        return flag;
    }
}
