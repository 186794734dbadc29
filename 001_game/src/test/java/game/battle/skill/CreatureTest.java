package game.battle.skill;

import static org.junit.Assert.assertEquals;

import game.actor2.EventObject;
import game.data.DataManager;
import game.data.PlayerType;

import org.junit.Test;

public class CreatureTest {

    @Test
    public void aLevelUpRegrowsThePlayerStatsWithEquipmentAndDerivedBonuses() throws Exception {
        DataManager.loadAll();
        AttackerTest.Target player = new AttackerTest.Target();
        player.scene = new Inventory();
        // prop 201 is the body armour: +20 max HP, +16 armour at upgrade 0
        player.scene.put(new EventObject(201));
        // The player's stats grow from the type-1 expressions instead of a fixed table.
        player.world = new Creature(player, DataManager.getObjGrowUpExpressions(1));
        player.world.level = 1;
        PlayerType type = (PlayerType) DataManager.playerTypes.get(1);
        Progression progression = new Progression(player.world);
        // A cap of 99 leaves room for the one level-up.
        progression.setMaxLevel(99);
        progression.setCurve(type.expCurveA, type.expCurveB, type.expCurveC);

        // the level-1 threshold of the 5, 20, 30 curve is 55; 60 exp levels up once, 5 carry over
        progression.addExperience(60, -1);

        assertEquals(2, player.world.level);
        assertEquals(5, progression.getCurrentCount());
        // max HP: 100 + 10 per level, + 10 per point of stat 2 (5 + 1 per level), + 20 from the armour
        assertEquals(100 + 20 + 70 + 20, player.world.getStat(8));
        // armour: 10 + 1 per level + 16
        assertEquals(28, player.world.getStat(5));
        // attack max: 10 + 2 per level, + the whole of stat 0 (5 + 1 per level)
        assertEquals(21, player.world.getStat(3));
    }
}
