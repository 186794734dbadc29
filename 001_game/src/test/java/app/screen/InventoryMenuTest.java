/*
 * Exercises InventoryMenu with herb 501 on the loaded game data. The tests cover how added items
 * stack and spill into new cells, refusal when the bag is full, and keeping a herb at full health.
 * Each test starts from an emptied inventory and counts the herb cells of bag 2.
 */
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

/** Item 501 of /r15 propType.std: the herb (heals, five a cell, bag 2). */
public class InventoryMenuTest {
    private InventoryMenu menu;

    /** The data and the bag's pictures loaded, the game loop stopped; ShopSceneTest starts the same way. */
    @BeforeClass
    public static void load() throws Exception {
        Player.loadAndStop();
        game.GameScreen.level.hero = BattleScene.getInstance();
        // Inside app.screen this is app.screen.GameScreen, not the game.GameScreen of the line
        // above.
        GameScreen.getInstance().init();
        InventoryMenu.getInstance().loadResources();
    }

    @Before
    public void setUp() {
        menu = InventoryMenu.getInstance();
        // Empties the bags, so each test starts with no herbs.
        menu.init();
    }

    private int[] counts(int bag, int id) {
        Vector cells = new Vector();
        // Counts are listed in the order that collectByType returns the cells.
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
    public void addedItemsTopUpTheirStackThenFillEmptyCells() {
        // 7 gives cells 5 and 2. The next 4 tops the second cell up to 5 and puts 1 in a new cell.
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
        // 120 herbs fill the 24 cells of bag 2 at five each.
        add(501, 24 * 5);

        assertFalse(menu.tryAdd(Level.createEvent(501), 1));
        assertEquals(24, counts(2, 501).length);
    }

    @Test
    public void atFullHealthTheHerbIsKept() {
        add(501, 3);
        // With health at its maximum, using the herb must leave all three.
        BattleScene.getInstance().health.setMax(100);
        BattleScene.getInstance().health.fill();

        menu.tryUse(Level.createEvent(501));
        assertEquals(3, counts(2, 501)[0]);
    }
}
