/*
 * Ending battle that cycles idle entry 6 with run entry 12, jump entry 13 and finish entry 14.
 * Each call to onEntryChanged selects entry 3, or run entry 12 once turnCount exceeds 5. onReady
 * moves entry 12 on to 13. From the grouped states it picks finish entry 14 once frameCount
 * reaches 100, and otherwise idle entry 6. The three extra entries are registered disabled and
 * read phase config indexes 1 to 3.
 */
package game.actor2;

import app.quest.QuestManager;
import game.battle.ActionData;

public class EndingScene extends Battle {
    public void initHandles() {
        super.initHandles();
    }

    public void onReady() {
        switch (currentEntry.stateId) {
            case 1:
            // Cases 1 and 3 fall through into the same handling as 6, 13 and 14.
            case 3:

            case 6:
            case 13:
            case 14:
                // Resetting frameCount means finish entry 14 is chosen at most once per 100
                // frames, e.g. at 100 it picks 14 and starts over at 0.
                if (frameCount >= 100) {
                    frameCount = 0;
                    selectEntry(14);
                } else {
                    selectEntry(6);
                }
                break;

            case 4:
                return;

            case 12:
                selectEntry(13);
                return;

        }
    }

    protected void createRules() {
        super.createRules();
        buildIdleState();
        buildRunState();
        buildJumpState();

        buildFinishState();

    }

    private void buildIdleState() {
        StateConfig config = new StateConfig(6);
        setActions(config, new ActionData[]{waitRule, followRule, idleRule, turnRule});
        configure(config, true, info.phaseIds[0], info.phaseCounts[0], info.phaseDelays[0]);
        addEntry(config);
    }

    private void buildRunState() {
        StateConfig config = new StateConfig(12);
        setActions(config, new ActionData[]{waitRule, healRule, patrolRule, pauseRule});
        configure(config, true, info.phaseIds[1], info.phaseCounts[1], info.phaseDelays[1]);
        setEnabled(config, false);
        addEntry(config);
    }

    private void buildJumpState() {
        StateConfig config = new StateConfig(13);
        setActions(config, new ActionData[]{stopRule});
        configure(config, true, info.phaseIds[2], info.phaseCounts[2], info.phaseDelays[2]);
        setEnabled(config, false);
        addEntry(config);
    }

    private void buildFinishState() {
        StateConfig config = new StateConfig(14);
        setActions(config, new ActionData[]{waitRule, healRule, aimRule});
        configure(config, true, info.phaseIds[3], info.phaseCounts[3], info.phaseDelays[3]);
        setEnabled(config, false);
        addEntry(config);
    }

    public void onCompleted() {
        QuestManager.getInstance().onEvent(this);
    }

    protected void onEntryChanged() {
        // More than five turns, e.g. 6, resets the count and selects run entry 12; otherwise entry
        // 3.
        if (turnCount > 5){
            System.out.println(1111);
            turnCount = 0;
            selectEntry(12);
        }
        else{
            selectEntry(3);
        }
    }


    public int getPortraitFrame() {
        return 0x29;
    }
}
