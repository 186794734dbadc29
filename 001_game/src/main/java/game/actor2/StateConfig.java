/*
 * Per-entry settings built by the scenes' createRules methods. The constructor fixes the state id
 * and leaves enabled true until setEnabled changes it.
 */
package game.actor2;

import game.battle.ItemList;

public class StateConfig {
    public int stateId;
    public ItemList nextAnim;
    public boolean loop;
    public short delay;
    public byte priority;
    public byte layer;

    public boolean enabled;

    public StateConfig(int stateId) {
        enabled = true;
        this.stateId = stateId;
    }
}
