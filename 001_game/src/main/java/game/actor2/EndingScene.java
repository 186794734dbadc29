package game.actor2;

import app.quest.QuestManager;
import game.battle.ActionData;

/**
 * Battle actor that cycles idle and finish states and sends run state 12 every sixth turn.
 */
public class EndingScene extends Battle {
    public void initHandles() {
        super.initHandles();
    }

    public void onReady() {
        switch (currentEntry.stateId) {
            case 1:
            case 3:

            case 6:
            case 13:
            case 14:
                // State 14 is entered only after at least 100 frames, resetting the frame counter;
                // earlier checks return to 6.
                if (frameCount >= 100) {
                    frameCount = 0;
                    selectEntry(14);
                } else {
                    selectEntry(6);
                }
                break;

            case 4:
                return;

            // Run state 12 always leads into jump state 13.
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
        assignActions(config, new ActionData[]{waitRule, followRule, idleRule, turnRule});
        setTiming(config, true, info.stateDelays[0], info.statePriorities[0], info.stateLayers[0]);
        addState(config);
    }

    private void buildRunState() {
        StateConfig config = new StateConfig(12);
        assignActions(config, new ActionData[]{waitRule, healRule, patrolRule, pauseRule});
        setTiming(config, true, info.stateDelays[1], info.statePriorities[1], info.stateLayers[1]);
        setEnabled(config, false);
        addState(config);
    }

    private void buildJumpState() {
        StateConfig config = new StateConfig(13);
        assignActions(config, new ActionData[]{stopRule});
        setTiming(config, true, info.stateDelays[2], info.statePriorities[2], info.stateLayers[2]);
        setEnabled(config, false);
        addState(config);
    }

    private void buildFinishState() {
        StateConfig config = new StateConfig(14);
        assignActions(config, new ActionData[]{waitRule, healRule, aimRule});
        setTiming(config, true, info.stateDelays[3], info.statePriorities[3], info.stateLayers[3]);
        setEnabled(config, false);
        addState(config);
    }

    public void onCompleted() {
        QuestManager.getInstance().onEvent(this);
    }

    protected void onEntryChanged() {
        // Every sixth turn goes to state 12, otherwise to 3.
        if (turnCount > 5){
            System.out.println(1111);
            turnCount = 0;
            selectEntry(12);
        }
        else{
            selectEntry(3);
        }
    }


    public int getTrackedValue() {
        return 0x29;
    }
}
