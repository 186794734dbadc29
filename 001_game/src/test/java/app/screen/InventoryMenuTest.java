package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import a.a.c.b.Player;
import game.Level;
import game.actor2.BattleScene;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Items of /r15 propType.std: 1 wooden sword (weapon), 401 straw sandals (other equipment), 501 herb (heals 50, five a cell, sells at 5). */
public class InventoryMenuTest {
    private InventoryMenu menu;
    private BattleScene hero;

    @BeforeClass
    public static void load() throws Exception {
        Player.loadAndStop();
        game.GameScreen.level.hero = BattleScene.getInstance();
        GameScreen.getInstance().init();
        InventoryMenu.getInstance().loadResources();
    }

    @Before
    public void setUp() {
        menu = InventoryMenu.getInstance();
        menu.init();
        menu.setupActions(true);
        hero = BattleScene.getInstance();
        hero.gold = 0;
        hero.health.setMax(100);
        hero.health.setValue(10);
    }

    private int[] counts(int bag, int id) {
        Vector cells = new Vector();
        menu.bags[bag].collectByType(cells, id);
        int[] counts = new int[cells.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = ((GridCell) cells.elementAt(i)).getCount();
        }
        return counts;
    }

    private void add(int id, int count) {
        assertTrue(menu.tryAdd(Level.createEvent(id), count));
    }

    @Test
    public void eachItemGoesToTheBagOfItsCategory() {
        add(1, 1);
        add(401, 1);
        add(501, 1);

        assertEquals(1, counts(0, 1).length);
        assertEquals(1, counts(1, 401).length);
        assertEquals(1, counts(2, 501).length);
        assertEquals(0, counts(2, 1).length + counts(2, 401).length + counts(0, 501).length);
    }

    @Test
    public void addedItemsTopUpTheirStackThenFillEmptyCells() {
        add(501, 7);
        add(501, 4);

        int[] counts = counts(2, 501);
        assertEquals(3, counts.length);
        assertEquals(5, counts[0]);
        assertEquals(5, counts[1]);
        assertEquals(1, counts[2]);
    }

    @Test
    public void aFullBagRefusesTheItem() {
        add(501, 24 * 5);

        assertFalse(menu.tryAdd(Level.createEvent(501), 1));
        assertEquals(24, counts(2, 501).length);
    }

    @Test
    public void usingAHerbHealsAndTakesOne() {
        add(501, 3);

        assertTrue(menu.tryUse(Level.createEvent(501)));
        assertEquals(60, hero.health.getValue());
        assertEquals(2, counts(2, 501)[0]);
    }

    @Test
    public void atFullHealthTheHerbIsKept() {
        add(501, 3);
        hero.health.fill();

        menu.tryUse(Level.createEvent(501));
        assertEquals(3, counts(2, 501)[0]);
    }

    @Test
    public void usingTheLastOneReportsTheSupplyRanOut() {
        add(501, 1);

        assertFalse(menu.tryUse(Level.createEvent(501)));
        assertEquals(0, counts(2, 501).length);
    }

    @Test
    public void sellingTheChosenQuantityPaysItsPriceEach() {
        add(501, 3);
        menu.selectBag(menu.bags[2]);
        menu.handleAction(5);
        Player.key(Player.RIGHT);
        menu.update();
        Player.key(Player.SOFT_LEFT);
        menu.update();
        Player.key(Player.SOFT_LEFT);
        menu.update();

        assertEquals(2 * 5, hero.gold);
        assertEquals(1, counts(2, 501)[0]);
    }
}
