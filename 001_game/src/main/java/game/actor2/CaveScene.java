/*
 * Cave battle in which the first drop of the pool to zero is not fatal. takeDamage holds the pool
 * at 1 and sets resetPending. On the next ready state, onReady queues a scripted sequence through
 * prepareItems and sets rewardReady. The script moves the actor past the tracker bounds, issues a
 * 520 packet and moves it back; runCommand routes that packet to handleResponse, which reloads the
 * sprite and refills the pool. Once rewardReady is set, onReady selects entry 41 every 100 frames,
 * and entry 41 leads to entry 13, where performAttack drops modifiers from pathCache instead of
 * attacking.
 */
package game.actor2;

import app.quest.QuestManager;
import game.GameScreen;
import game.SpriteCache;
import game.battle.ActionData;
import game.battle.skill.Modifier;
import game.battle.skill.Tower;

import java.util.Vector;

import app.ui.Rect;
import script.ScriptBuilder;

public class CaveScene extends Battle {
    private Tower pathCache;
    private boolean rewardReady;
    private boolean resetPending;

    public void onEnd() {
        super.onEnd();
        // pathCache is only assigned here, so it stays null until onEnd has run.
        pathCache = new Tower(10);
        rewardReady = false;
        resetPending = false;
    }

    public void onReady() {
        switch (currentEntry.stateId) {
            case 1:
            case 3:
            case 6:
            case 12:
            case 13:
                // Set by takeDamage when the pool first reaches zero; the scripted sequence is queued
                // once and reward becomes possible afterwards.
                if (resetPending) {
                    resetPending = false;
                    prepareItems();
                    selectEntry(6);
                    rewardReady = true;
                    break;
                }
                // Both conditions are needed: before the scripted sequence has run, rewardReady is
                // false and the actor keeps choosing idle entry 6 however many frames pass.
                if (frameCount >= 100 && rewardReady) {
                    frameCount = 0;
                    selectEntry(41);
                }
                else
                    selectEntry(6);
                break;
            case 4:
                return;
            case 11:
                selectEntry(12);
                return;
            case 41:
                // The cache is reset just before entry 13, the entry in which performAttack draws
                // modifiers from it.
                pathCache.resetBuildTicks();
                selectEntry(13);
                return;
        }
    }

    protected void createRules() {
        super.createRules();
        buildIdleState();
        buildHitState();
        buildWalkState();
        buildEndState();
        buildAttackState();
        buildRewardState();
    }
    
    private void buildIdleState() {
        StateConfig config = new StateConfig(6);
        setActions(config, new ActionData[]{waitRule, followRule, idleRule, turnRule});
        configure(config, true, info.phaseIds[0], info.phaseCounts[0], info.phaseDelays[0]);
        addEntry(config);
    }

    private void buildHitState() {
        StateConfig config = new StateConfig(11);
        setActions(config, new ActionData[]{healRule});
        setEnabled(config, false);
        addEntry(config);
    }

    private void buildWalkState() {
        StateConfig config = new StateConfig(12);
        setActions(config, new ActionData[]{waitRule, pauseRule});
        configure(config, true, info.phaseIds[1], info.phaseCounts[1], info.phaseDelays[1]);
        setEnabled(config, false);
        addEntry(config);
    }

    private void buildEndState() {
        StateConfig config = new StateConfig(41);
        setActions(config, new ActionData[]{healRule});
        setEnabled(config, false);
        addEntry(config);
    }

    private void buildAttackState() {
        StateConfig config = new StateConfig(13);
        setActions(config, new ActionData[]{waitRule, patrolRule, stopRule});
        configure(config, true, 0, 0, 0);
        setEnabled(config, false);
        addEntry(config);
    }

    public void runCommand(ActionData packet) {
        // Base handling runs first; only packets of type 520, the kind createTimerPacket builds,
        // trigger the sprite reload.
        super.runCommand(packet);
        if (packet.type == 520)
            handleResponse(packet);
    }

    private ActionData createTimerPacket() {
        ActionData cmd = new ActionData(520);
        // Index 3 matches the index given to the two move commands in the same script.
        cmd.index = 3;
        return cmd;
    }

    // Reloads the tileset and restores the actor after the scripted move.
    private void handleResponse(ActionData packet) {
        SpriteCache.releaseSprite(data.getX(), 0);
        // The view is dropped before the reload and replaced with tile 801 of the freshly loaded
        // sprite, so no old tile is used in between.
        view = null;
        SpriteCache.loadSingle("/r8", info.spriteId, new int[]{801}, (byte) 1, false);
        SpriteCache.loadSingle("/r8", info.spriteId, null, (byte) 2, false);
        view = SpriteCache.getTileAt(info.spriteId, 801);
        moveTo(getX(), getY());
        unfreeze();
        // Clears the pool, which takeDamage had held at 1 while the script ran.
        pool.fill();
    }

    
    private void prepareItems() {
        // The actor stays frozen for the whole script; only handleResponse, reached through the
        // 520 packet, unfreezes it.
        setFrozen(true);
        // The starting x is captured before any command runs, so the last move returns the actor
        // to where it stood.
        int returnX = getX();
        ScriptBuilder.getInstance().begin(10);

        ActionData cmd = GameScreen.getInstance().waitCommand(16, 4);
        ScriptBuilder.getInstance().append(cmd);

        Rect abox2 = Actor.tileMap.getTracker().getBounds();
        // The destination is 30 pixels past the right edge of the tracker bounds, e.g. x 100 and
        // width 200 give 330.
        int destX = abox2.x + abox2.width + 30;
        cmd = createCommandSimple((short) 502, (byte) 2, destX, 10);
        cmd.index = 3;
        ScriptBuilder.getInstance().append(cmd);

        cmd = createTimerPacket();
        ScriptBuilder.getInstance().append(cmd);

        cmd = createCommandSimple((short) 502, (byte) 2, returnX, 10);
        cmd.index = 3;
        ScriptBuilder.getInstance().append(cmd);

        cmd = GameScreen.getInstance().decreaseCommand(0, 4);
        ScriptBuilder.getInstance().append(cmd);

        // Queued order: wait, move out, 520 packet, move back, decrease. The reload therefore
        // happens while the actor is away.
        ScriptBuilder.getInstance().commit();
    }
    
    private void buildRewardState() {
        StateConfig config = new StateConfig(42);
        setActions(config, new ActionData[]{healRule});
        setEnabled(config, false);
        addEntry(config);
    }

    public void onCompleted() {
        QuestManager.getInstance().onEvent(this);
    }

    protected void performAttack(int facing, int x, int y) {
        // Only entry 13 swaps the attack for an item drop; every other entry uses the base attack.
        if (getCurrentId() == 13) {
            dropItemAtSlot();
        } else {
            super.performAttack(facing, x, y);
        }
    }

    private void dropItemAtSlot() {
        // Nothing is entered when frame 0 has no rect. When nextModifier returns null, the entry
        // still happens, with an empty task list.
        Rect rect = view.getFrameRect(0);
        if (rect != null) {
            Vector tasks = new Vector();
            Modifier task = pathCache.nextModifier();
            if (task != null)
                tasks.addElement(task);
            tryEnterWith(BattleScene.getInstance(), rect, createLink(0, 0), tasks);
        }
    }

    public void takeDamage(int reduce) {
        pool.subtract(reduce);
        if (pool.getValue() < 0)
            pool.subtract(0);

        // This only applies before the reward phase. After rewardReady is set, the pool may stay
        // at zero and the zero branch below selects entry 4.
        if (!rewardReady && pool.getValue() <= 0) {
            pool.setValue(1);
            resetPending = true;
        }

        // During the intro the actor cannot die and goes to state 24 instead of running entry
        // logic.
        if (GameScreen.getInstance().isIntroPlaying()) {
            if (pool.getValue() <= 0)
                pool.setValue(1);
            setState((byte) 24);
        } else {
            finished = true;
            // Entry 4 is the one onReady leaves unchanged, so a zero pool ends entry selection
            // here.
            if (pool.getValue() == 0) {
                selectEntry(4);
            } else {
                GameScreen.setFocus(this);
                // Each hit counts as a turn; onEntryChanged uses this count to switch to walk
                // entry 12 after more than five hits.
                turnCount++;
                onEntryChanged();
                updateState();
            }
        }
    }

    protected void onEntryChanged() {
        // E.g. the sixth hit makes turnCount 6, which resets it and selects entry 12. onReady then
        // treats 12 like the idle states.
        if (turnCount > 5) {
            turnCount = 0;
            selectEntry(12);
        } else {
            selectEntry(3);
        }
    }

    public int getPortraitFrame() {
        return 0x2b;
    }

}
