/*
 * Receives the damage amount a Hit dealt; Creature uses it for lifesteal.
 */
package game.battle.skill;

public interface Listener {
    void onValue(int value);
}
