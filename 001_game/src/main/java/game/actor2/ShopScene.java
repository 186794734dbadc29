package game.actor2;

import app.quest.QuestManager;
import game.battle.ActionData;

/**
 * Battle actor with just idle state 6 and finish state 14, switching to 14 every 100 frames.
 */
public class ShopScene extends Battle {
    public void onReady() {
        switch (currentEntry.stateId) {
            case 1:
            case 3:
            case 6:
            case 14:
                // frameCount resets on each switch to 14.
                if (frameCount >= 100) {
                    frameCount = 0;
                    selectEntry(14);
                } else {
                    selectEntry(6);
                }
                break;

            case 4:
                return;
        }
    }

    protected void createRules() {
        super.createRules();
        buildIdleState();
        buildFinishState();
    }

    private void buildIdleState() {
        StateConfig config = new StateConfig(6);
        assignActions(config, new ActionData[]{waitRule, followRule, idleRule, turnRule});
        setTiming(config, true, info.stateDelays[0], info.statePriorities[0], info.stateLayers[0]);
        addState(config);
    }

    private void buildFinishState() {
        StateConfig config = new StateConfig(14);
        assignActions(config, new ActionData[]{waitRule, healRule, aimRule});
        setTiming(config, true, info.stateDelays[1], info.statePriorities[1], info.stateLayers[1]);
        setEnabled(config, false);
        addState(config);
    }

    public void onCompleted() {
        QuestManager.getInstance().onEvent(this);
    }

    public int getTrackedValue() {
        return 0x28;
    }
}
