/*
 * Runs a scripted level on top of Battle: three rule entries are registered, and cutscene scripts
 * are queued at fixed points. onEnd queues the intro script. onEntryChanged watches the pool's
 * percentage, and the first time it falls under 80 it switches to entry 11, whose onReady builds
 * the wave script once and moves on to entry 12. A later drop under 50 queues the bonus script
 * once. waveShown and bonusShown are the only state shared between these paths, and each one keeps
 * its script from being built twice.
 */
package game.actor2;

import a.a.c.b.GraphicsUtil;
import a.a.c.b.ScreenConfig;
import game.SaveManager;
import game.battle.ActionData;
import game.battle.BattleView;
import game.battle.skill.Hit;
import script.ScriptBuilder;

import javax.microedition.lcdui.Graphics;

public class LevelScreen
        extends Battle {
    /**
     * Set in onReady case 11 once the wave script is built; it gates both the switch to entry 11
     * and the bonus.
     */
    private boolean waveShown;
    /**
     * Set at the same moment the bonus script is built, so that script is queued at most once.
     */
    private boolean bonusShown;

    public void onEnd() {
        super.onEnd();
        // The intro script is built only after the base end handling has run.
        buildIntroScript();
    }

    public void onReady() {
        // State ids not listed below leave the entry unchanged.
        switch (currentEntry.stateId) {
            case 1:
            case 3:
            case 6:
            case 12:
                // The wave has started, so after 100 frames the counter is cleared and the
                // flow moves on to entry 11; until then it stays on entry 6.
                if (waveShown) {
                    if (frameCount >= 100) {
                        frameCount = 0;
                        selectEntry(11);
                    } else {
                        selectEntry(6);
                    }
                } else {
                    selectEntry(6);
                }
                return;
            case 4:
                return;
            // Entry 11 is a pass-through: it builds the wave script on the first arrival and then
            // always hands over to entry 12.
            case 11:
                if (!waveShown) {
                    buildWaveScript();
                    waveShown = true;
                }
                selectEntry(12);
                return;
        }
    }

    private void buildIntroScript() {
        // Steps play in the order they are appended between begin and commit.
        ScriptBuilder.getInstance().begin(40);
        ScriptBuilder.getInstance().appendScreenAppear(16, 4);
        ScriptBuilder.getInstance().appendFocusToObj(3, 1, 1, 20);
        ScriptBuilder.getInstance().appendTalk(1);
        ScriptBuilder.getInstance().appendFocusToObj(1, 1, 1, 20);
        ScriptBuilder.getInstance().appendTalk(2);
        ActionData g1 = BattleView.newStateAt(6, null, false, 3, false);
        ScriptBuilder.getInstance().append(g1);
        ScriptBuilder.getInstance().appendType109(29, 19, 10);
        ScriptBuilder.getInstance().appendTalk(6);
        ActionData g2 = BattleView.newStateAt(5, null, false, 7, false);
        ScriptBuilder.getInstance().append(g2);
        ActionData g3 = BattleScene.getInstance().createEndCommand();
        ScriptBuilder.getInstance().append(g3);
        ScriptBuilder.getInstance().appendTalk(8);
        ActionData g4 = BattleView.newStateAt(5, null, false, 9, false);
        ScriptBuilder.getInstance().append(g4);
        ActionData g5 = BattleScene.getInstance().createMoveCommand((byte) 3, false);
        ScriptBuilder.getInstance().append(g5);
        ScriptBuilder.getInstance().appendTalk(10);
        ScriptBuilder.getInstance().appendScreenDisappear(0, 4);
        ScriptBuilder.getInstance().commit();
    }

    private void buildWaveScript() {
        ScriptBuilder.getInstance().begin(10);
        ScriptBuilder.getInstance().appendTalk(11);
        ActionData g1 = BattleView.newStateAt(8, null, false, 12, false);
        ScriptBuilder.getInstance().append(g1);
        ActionData g2 = BattleScene.getInstance().createCommand(130, 1, 1, 1, 34, BattleScene.getInstance().getFacing(), 0);
        ScriptBuilder.getInstance().append(g2);
        ScriptBuilder.getInstance().commit();
    }

    private void buildBonusScript() {
        ScriptBuilder.getInstance().begin(10);
        ScriptBuilder.getInstance().appendTalk(13);
        ActionData g1 = BattleView.newStateAt(7, null, false, 14, false);
        ScriptBuilder.getInstance().append(g1);
        ActionData g2 = BattleScene.getInstance().createSkillCommand(1);
        ScriptBuilder.getInstance().append(g2);
        ScriptBuilder.getInstance().commit();
    }

    protected void createRules() {
        // The base rules are created first, and the three entries below are then added in the
        // order 6, 12, 11.
        super.createRules();
        initFirstRow();
        initSecondRow();
        initThirdRow();
    }

    private void initFirstRow() {
        StateConfig config = new StateConfig(6);
        setActions(config, new ActionData[]{waitRule, followRule, idleRule, turnRule});
        configure(config, true, info.phaseIds[0], info.phaseCounts[0], info.phaseDelays[0]);
        addEntry(config);
    }

    private void initSecondRow() {
        StateConfig config = new StateConfig(12);
        setActions(config, new ActionData[]{aimRule});
        configure(config, true, info.phaseIds[1], info.phaseCounts[1], info.phaseDelays[1]);
        // Entries 12 and 11 are disabled here, and canBeHit returns the current entry's enabled
        // flag.
        setEnabled(config, false);
        addEntry(config);
    }

    private void initThirdRow() {
        StateConfig config = new StateConfig(11);
        setActions(config, new ActionData[]{waitRule, healRule});
        configure(config, true, info.phaseIds[1], info.phaseCounts[1], info.phaseDelays[1]);
        setEnabled(config, false);
        addEntry(config);
    }

    public void onCompleted() {
        SaveManager.playerData.markCleared(2);
    }

    public int getPortraitFrame() {
        return 40;
    }

    protected void onEntryChanged() {
        super.onEntryChanged();
        // Pool value as a truncated whole percentage of its max: 79 of 100 gives 79, and 159 of
        // 200 also gives 79.
        int i = pool.getValue() * 100 / pool.getMax();
        // The bonus branch is reached only after waveShown is true, so the bonus can never come
        // before the wave.
        if ((i < 80) && (!waveShown)) {
            // Example: at 70% before the wave, entry 11 is selected and the next onReady builds
            // the wave script.
            selectEntry(11);
        } else if ((i < 50) && (!bonusShown)) {
            bonusShown = true;
            buildBonusScript();
        }
    }

    /**
     * Hits connect only while the level is running and the actor is alive. Even then, the current
     * entry decides.
     */
    public boolean canBeHit(Hit hit) {
        // A hit lands only when the active flag is clear and the actor is alive; in every other
        // case the result is false, whatever the entry.
        if ((!isActive()) && (isAlive())) {
            return currentEntry.enabled;
        }
        return false;
    }


    public boolean canPass(Hit hit) {
        // Every hit may pass, so Attacker applies the jump for any hit with a nonzero targetY.
        return true;
    }

    public void draw(Graphics graphics) {
        super.draw(graphics);
        // The hint is centered 40 pixels above mid-screen; 17 is the MIDP anchor HCENTER | TOP.
        GraphicsUtil.drawStringOutline(graphics, "教学关不会死亡。",
                ScreenConfig.halfScreenWidth, ScreenConfig.halfScreenHeight - 40, 16776960, 0, 17);
    }
}
