/*
 * Checks that a purchase refused for lack of bag space costs no gold. The bag is filled with
 * herbs, the hero gets exactly one herb's price, and the shop's buy step is driven by one latched
 * soft-key frame.
 */
package app.screen;

import static org.junit.Assert.assertEquals;

import a.a.c.b.Player;
import game.Level;
import game.actor2.BattleScene;
import game.data.DataManager;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Shop 1 of /r15 ShopData.std sells the herb (501, five a cell) first. */
public class ShopSceneTest {
    private ShopScene shop;
    private BattleScene hero;
    private int price;

    @BeforeClass
    public static void load() throws Exception {
        // Starts the game the same way as the inventory tests.
        InventoryMenuTest.load();
    }

    @Before
    public void setUp() {
        // Empties the bag before the shop fills its shelf from shop 1's items.
        InventoryMenu.getInstance().init();
        shop = ShopScene.getInstance();
        shop.loadItems(DataManager.getShopData(1).items);
        hero = BattleScene.getInstance();
        price = DataManager.getPropType(501).value;
    }

    private int herbs() {
        Vector cells = InventoryMenu.getInstance().findCells(501);
        int total = 0;
        for (int i = 0; i < cells.size(); i++) {
            total += ((GridCell) cells.elementAt(i)).getCount();
        }
        return total;
    }

    @Test
    public void aFullBagKeepsTheGold() {
        InventoryMenu.getInstance().tryAdd(Level.createEvent(501), 24 * 5);
        // Exactly the price, so only the full bag can stop the purchase.
        hero.gold = price;
        shop.handleAction(4);
        // Latches the soft key for one frame, so the next update acts on it.
        Player.key(Player.SOFT_LEFT);
        shop.update();

        assertEquals(price, hero.gold);
        assertEquals(24 * 5, herbs());
    }
}
