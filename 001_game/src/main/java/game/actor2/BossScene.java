/*
 * Boss battle whose entries cycle between idle entry 6, guard entry 31 and summon entry 32, with a
 * phase counter that advances as the pool drops. onEntryChanged turns the pool into a remaining
 * percentage; when it crosses the next threshold, it raises phase and sets phaseChanged instead of
 * selecting an entry. On the next ready state, onReady sees the flag and selects entry 32. Entry
 * 32 clears the flag, spawns the summon group for the new phase and moves to entry 10. createRules
 * registers the three extra entries after the base rules.
 */
package game.actor2;

import app.quest.QuestManager;
import game.GameScreen;
import game.battle.ActionData;
import game.data.DataManager;
import game.data.EnemyGroup;
import app.shape.Geometry;

public class BossScene extends Battle {
    private int phase;
    private boolean phaseChanged;

    public void onReady() {
        switch (currentEntry.stateId) {
            case 1:
            case 3:
            case 6:
            case 10:
                // phaseChanged is checked before the idle/guard choice, so the summon entry runs
                // at the first ready state after a phase step.
                if (phaseChanged) {
                    selectEntry(32);
                    return;
                }
                if (!GameScreen.level.hasNoActors())
                    selectEntry(6);
                else
                    selectEntry(31);
                // This check runs after entry 6 or 31 has been picked, so more than five turns
                // (e.g. 6) overrides that pick with guard entry 31 and restarts the count.
                if (turnCount > 5) {
                    turnCount = 0;
                    selectEntry(31);
                }
                return;

            case 4:
                return;

            case 31:
                selectEntry(10);
                return;

            case 32:
                phaseChanged = false;
                spawnMinions();
                selectEntry(10);
                return;
        }
    }

    protected void createRules() {
        super.createRules();
        buildIdleState();
        buildWaitState();
        buildSummonState();
    }

    private void buildIdleState() {
        StateConfig config = new StateConfig(6);
        setActions(config, new ActionData[]{waitRule, followRule, idleRule});
        configure(config, true, info.phaseIds[0], info.phaseCounts[0], info.phaseDelays[0]);
        addEntry(config);
    }

    private void buildWaitState() {
        StateConfig config = new StateConfig(31);
        setActions(config, new ActionData[]{guardRule});
        setEnabled(config, true);
        addEntry(config);
    }

    private void buildSummonState() {
        StateConfig config = new StateConfig(32);
        setActions(config, new ActionData[]{healRule, guardRule, rotateRule});
        setEnabled(config, false);
        addEntry(config);
    }

    private void spawnMinions() {
        // phaseChanged is only set together with a phase of 1 to 4, so reaching here through entry
        // 32 indexes summonGroupIds 0 to 3.
        EnemyGroup group = DataManager.getEnemyGroup(info.summonGroupIds[phase - 1]);
        for (int i = 0; i < group.groupIds.length; i++) {
            // Each summoned actor plays its own event line, drawn per actor from randomInt over 1
            // to 3.
            int lineId = Geometry.randomInt(1, 3);
            GameScreen.level.spawnActor(group.groupIds[i], world.level).playEvent(lineId);
        }

    }

    // Advances the boss phase as its remaining share drops below each threshold.
    protected void onEntryChanged() {
        // Integer percentage, e.g. value 45 of max 100 gives 45, which moves phase 2 to 3. Each
        // branch needs the phase just below it, so one call advances at most one phase: a drop
        // from 100% to 20% at phase 0 only reaches phase 1, and later calls advance the rest.
        int per = (pool.getValue() * 100) / pool.getMax();
        if (per <= 30 && phase == 3) {
            phaseChanged = true;
            phase = 4;
            return;
        } else if (per <= 50 && phase == 2) {
            phaseChanged = true;
            phase = 3;
            return;
        } else if (per <= 70 && phase == 1) {
            phaseChanged = true;
            phase = 2;
            return;
        } else if (per <= 90 && phase == 0) {
            phaseChanged = true;
            phase = 1;
            return;
        } else if (getCurrentId() == 31)
            return;
        selectEntry(3);
    }

    public void onCompleted() {
        QuestManager.getInstance().onEvent(this);
    }

    public int getPortraitFrame() {
        return 0x2a;
    }

}
