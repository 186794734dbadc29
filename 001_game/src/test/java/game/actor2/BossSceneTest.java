/*
 * Tests how a boss's health share drives its next choice and its state level. setUp loads the game
 * data, runs the boss's setup calls in order, fixes the pool maximum at 100 and selects entry 1.
 */
package game.actor2;

import static org.junit.Assert.assertEquals;

import game.data.DataManager;

import org.junit.Before;
import org.junit.Test;

public class BossSceneTest {
    private BossScene boss;

    @Before
    public void setUp() {
        DataManager.loadAll();
        boss = new BossScene();
        boss.setup(3, 1);
        boss.initHandles();
        boss.createRules();
        boss.pool.setMax(100);
        boss.selectEntry(1);
    }

    @Test
    public void crossingNinetyPercentTurnsTheNextChoiceIntoASummon() {
        // 85 of 100 is below ninety percent, so the next choice becomes the summon, id 32.
        boss.pool.setValue(85);
        boss.onEntryChanged();
        boss.onReady();

        assertEquals(32, boss.getCurrentId());
    }

    @Test
    public void aboveTheThresholdTheBossKeepsAttacking() {
        // 95 of 100 stays above the threshold, so the current id remains 3.
        boss.pool.setValue(95);
        boss.onEntryChanged();

        assertEquals(3, boss.getCurrentId());
    }

    @Test
    public void theStateLevelFollowsTheHealthShareThresholds() {
        // boss type 3 switches at 50 % and 25 %
        boss.pool.setValue(40);

        // 40 of 100 is past the 50 % switch but not the 25 % one, giving level 1.
        assertEquals(1, boss.updateState());
    }
}
