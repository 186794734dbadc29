/*
 * Battle with only idle entry 6 and finish entry 14 beyond the base rules. onReady, in states 1,
 * 3, 6 and 14, picks finish entry 14 once frameCount reaches 100 and otherwise idle entry 6. Entry
 * 4 is left unchanged. The finish entry reads phase config index 1 and is registered disabled.
 */
package game.actor2;

import app.quest.QuestManager;
import game.battle.ActionData;

public class ShopScene extends Battle {
    public void onReady() {
        switch (currentEntry.stateId) {
            case 1:
            case 3:
            case 6:
            case 14:
                // E.g. frameCount 100 selects 14 and restarts the count at 0, while 99 selects 6.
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
        setActions(config, new ActionData[]{waitRule, followRule, idleRule, turnRule});
        configure(config, true, info.phaseIds[0], info.phaseCounts[0], info.phaseDelays[0]);
        addEntry(config);
    }

    private void buildFinishState() {
        StateConfig config = new StateConfig(14);
        setActions(config, new ActionData[]{waitRule, healRule, aimRule});
        configure(config, true, info.phaseIds[1], info.phaseCounts[1], info.phaseDelays[1]);
        setEnabled(config, false);
        addEntry(config);
    }

    public void onCompleted() {
        QuestManager.getInstance().onEvent(this);
    }

    public int getPortraitFrame() {
        return 0x28;
    }
}
