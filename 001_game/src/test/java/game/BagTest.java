package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import a.a.c.b.Player;
import app.screen.GridCell;
import app.screen.InventoryMenu;
import game.actor2.BattleScene;
import game.actor2.EventObject;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The bag and home screen, the shop, the mini-map and the quick item slots, reached from the first
 * map as a player reaches them. Items of /r15 propType.std: 1 wooden sword (equipment, slot 0), 501
 * herb (heals 50, costs 10, sells at 5).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagTest {
  static final int NUM1 = '1';
  static final int STAR = '*';
  static final int POUND = '#';
  static MainCanvas canvas;
  static GameScreen screen;
  static app.screen.GameScreen home;
  static BattleScene hero;

  @BeforeClass
  public static void start() throws Exception {
    // a new game, on the first map
    NewGameTest.start();
    canvas = NewGameTest.canvas;
    new NewGameTest().a_newGameLoadsTheStageShowsATipAndWaitsForAKey();
    screen = GameScreen.getInstance();
    home = app.screen.GameScreen.getInstance();
    hero = BattleScene.getInstance();
  }

  /** Each job starts on the map: backs out of whatever a failed job left open. */
  @Before
  public void backToTheMap() throws Exception {
    for (int i = 0; i < 6 && screen.getState() != 2; i++) {
      Player.press(Player.SOFT_RIGHT);
    }
  }

  static void waitScreen(final int state, int frames) throws Exception {
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return screen.getState() == state;
      }
    }, frames);
  }

  static int count(int id) {
    Vector cells = InventoryMenu.getInstance().findCells(id);
    int total = 0;
    for (int i = 0; i < cells.size(); i++) {
      total += ((GridCell) cells.elementAt(i)).getCount();
    }
    return total;
  }

  static Object panel() throws Exception {
    return Player.field(home, "currentPanel");
  }

  static int num(Object owner, String name) throws Exception {
    return ((Number) Player.field(owner, name)).intValue();
  }

  /** Opens the home screen with the right soft key and steps right to tab n (0 status, 1 equipment, 2 skills, 3 quests). */
  static void openTab(int n) throws Exception {
    Player.press(Player.SOFT_RIGHT);
    waitScreen(16, 10);
    for (int i = 0; i < n; i++) {
      Player.press(Player.RIGHT);
    }
  }

  /** From the equipment tab: into the bag tabs, over to bag n, and down into its cells. */
  static void openBag(int n) throws Exception {
    Player.press(Player.DOWN);
    for (int i = 0; i < n; i++) {
      Player.press(Player.RIGHT);
    }
    Player.press(Player.DOWN);
    assertEquals(2, InventoryMenu.getInstance().mode);
  }

  /** Opens the action list on the current cell and confirms action number i of it. */
  static void action(int i) throws Exception {
    Player.press(Player.SOFT_LEFT);
    assertEquals(InventoryMenu.BAG_ACTIVE, InventoryMenu.getInstance().mode);
    for (int k = 0; k < i; k++) {
      Player.press(Player.DOWN);
    }
    Player.press(Player.SOFT_LEFT);
  }

  @Test
  public void a_theHomeScreenOpensFromTheMapOnItsStatusEquipmentAndSkillTabs() throws Exception {
    openTab(0);
    assertEquals("ShopPanel", panel().getClass().getSimpleName());
    assertEquals(hero.world.level, ((int[][]) Player.field(panel(), "statLines"))[0][0]);

    Player.press(Player.RIGHT);
    assertSame(app.screen.SkillTreePanel.getInstance(), panel());
    Player.press(Player.DOWN);
    assertEquals(InventoryMenu.NORTH_BAG_MOVE, InventoryMenu.getInstance().mode);
    Player.press(Player.UP);
    assertEquals(2, app.screen.SkillTreePanel.getInstance().state);
    Player.press(Player.SOFT_RIGHT);
    assertEquals(1, num(home, "state"));

    Player.press(Player.RIGHT);
    assertEquals("SkillBoardPanel", panel().getClass().getSimpleName());
    Player.press(Player.DOWN);
    Player.press(Player.SOFT_LEFT);
    assertEquals(2, num(panel(), "mode"));
    Player.press(Player.SOFT_RIGHT);
    assertEquals(1, num(panel(), "mode"));
    Player.press(Player.SOFT_RIGHT);
    assertEquals(1, num(home, "state"));

    Player.press(Player.SOFT_RIGHT);
    waitScreen(2, 10);
  }

  @Test
  public void b_fromTheBagAnItemIsInspectedEquippedAndUsed() throws Exception {
    InventoryMenu bag = InventoryMenu.getInstance();
    EventObject sword = Level.createEvent(1);
    EventObject worn = hero.scene.get(0);
    bag.tryAdd(sword, 1);
    bag.tryAdd(Level.createEvent(501), 3);
    hero.health.setValue(10);

    openTab(1);
    openBag(0);
    action(0);
    assertEquals(InventoryMenu.BAG_INSPECT, bag.mode);
    assertSame(sword, Player.field(app.screen.ItemInfoPanel.getInstance(), "item"));
    Player.press(Player.SOFT_RIGHT);
    action(2);
    assertEquals(InventoryMenu.BAG_USE_CONFIRM, bag.mode);
    Player.press(Player.SOFT_LEFT);
    // the sword is worn and the one it replaces is back in the bag
    assertSame(sword, hero.scene.get(0));
    Vector cells = bag.findCells(1);
    assertEquals(1, cells.size());
    assertSame(worn, ((GridCell) cells.elementAt(0)).getItem());

    Player.press(Player.UP);
    Player.press(Player.RIGHT);
    Player.press(Player.RIGHT);
    Player.press(Player.DOWN);
    action(1);
    Player.press(Player.SOFT_LEFT);
    assertEquals(60, hero.health.getValue());
    assertEquals(2, count(501));

    Player.press(Player.SOFT_RIGHT);
    Player.press(Player.SOFT_RIGHT);
    waitScreen(2, 10);
  }

  @Test
  public void c_theNpcsShopSellsForMoneyAndBuysFromTheBag() throws Exception {
    int herbs = count(501);
    hero.gold = 25;
    app.quest.QuestPanel talk = app.quest.QuestPanel.getInstance();
    Player.press(Player.FIRE);
    assertTrue(talk.isOpen());
    Player.frames(10);
    Player.press(Player.DOWN);
    Player.press(Player.SOFT_LEFT);
    if (talk.isOpen()) {
      Player.press(Player.SOFT_RIGHT);
    }
    waitScreen(17, 10);
    app.screen.ShopScene shop = app.screen.ShopScene.getInstance();

    // the herb's info, then buy two at 10 each
    Player.press(Player.SOFT_LEFT);
    Player.press(Player.SOFT_LEFT);
    assertEquals(3, num(shop, "mode"));
    assertEquals(501, ((EventObject) Player.field(app.screen.ItemInfoPanel.getInstance(), "item")).definition.id);
    Player.press(Player.SOFT_RIGHT);
    Player.press(Player.SOFT_LEFT);
    Player.press(Player.DOWN);
    Player.press(Player.SOFT_LEFT);
    assertEquals(4, num(shop, "mode"));
    Player.press(Player.RIGHT);
    Player.press(Player.SOFT_LEFT);
    assertEquals(5, hero.gold);
    assertEquals(herbs + 2, count(501));

    // five gold does not buy one
    Player.press(Player.SOFT_LEFT);
    Player.press(Player.DOWN);
    Player.press(Player.SOFT_LEFT);
    assertEquals(5, num(shop, "mode"));
    Player.press(Player.SOFT_LEFT);
    assertEquals(0, num(shop, "mode"));

    // sell one herb back from the bag below the shelf
    for (int i = 0; i < 10 && num(shop, "mode") == 0; i++) {
      Player.press(Player.DOWN);
    }
    assertEquals(1, num(shop, "mode"));
    Player.press(Player.RIGHT);
    Player.press(Player.RIGHT);
    Player.press(Player.DOWN);
    action(1);
    Player.press(Player.SOFT_LEFT);
    Player.press(Player.SOFT_LEFT);
    assertEquals(10, hero.gold);
    assertEquals(herbs + 1, count(501));

    Player.press(Player.SOFT_RIGHT);
    waitScreen(2, 10);
  }

  @Test
  public void d_theMiniMapOpensScrollsZoomsAndGoesBack() throws Exception {
    Player.press(STAR);
    waitScreen(31, 10);
    ScrollView map = (ScrollView) Player.field(screen, "scroll");
    app.ui.tilemap.PositionTracker view = (app.ui.tilemap.PositionTracker) Player.field(screen, "scrollTracker");
    int x = view.getX();
    int zoom = map.getTileWidth();
    Player.hold(Player.RIGHT, 5);
    assertTrue(view.getX() > x);
    Player.press(STAR);
    assertEquals(zoom + 1, map.getTileWidth());
    Player.press(POUND);
    Player.press(POUND);
    assertEquals(zoom - 1, map.getTileWidth());
    Player.press(Player.SOFT_RIGHT);
    waitScreen(2, 10);
  }

  @Test
  public void e_aHerbSetOnTheQuickSlotIsUsedWithItsKey() throws Exception {
    int herbs = count(501);
    openTab(1);
    openBag(2);
    action(2);
    assertEquals(501, GameScreen.slotItemA.definition.id);
    Player.press(Player.SOFT_RIGHT);
    Player.press(Player.SOFT_RIGHT);
    waitScreen(2, 10);

    hero.health.setValue(10);
    Player.press(NUM1);
    assertEquals(60, hero.health.getValue());
    assertEquals(herbs - 1, count(501));
  }

  /** Last, since an accepted quest stays on the map's HUD (its arrows hidden here with the pound key). */
  @Test
  public void f_theQuestLogTabShowsAnAcceptedQuestsDetails() throws Exception {
    Vector available = (Vector) Player.field(app.quest.QuestManager.getInstance(), "activeQuests");
    java.lang.reflect.Method accept = app.quest.QuestProgress.class.getDeclaredMethod("accept");
    accept.setAccessible(true);
    accept.invoke(available.elementAt(0));
    Player.press(POUND);
    assertFalse(app.quest.QuestManager.enabled);

    openTab(3);
    assertEquals("MenuScreen", panel().getClass().getSimpleName());
    Player.press(Player.DOWN);
    assertEquals(1, num(panel(), "mode"));
    Player.press(Player.SOFT_LEFT);
    assertEquals(2, num(panel(), "mode"));
    Player.press(Player.SOFT_RIGHT);
    assertEquals(1, num(panel(), "mode"));
    Player.press(Player.SOFT_RIGHT);
    assertEquals(1, num(home, "state"));
    Player.press(Player.SOFT_RIGHT);
    waitScreen(2, 10);
  }

  @Test
  public void g_aWornSwordCountsInTheHerosStatsByItsUpgrade() throws Exception {
    hero.world.recalculate();
    int attack = hero.world.getStat(3);
    EventObject worn = hero.scene.get(0);
    EventObject sword = Level.createEvent(1);
    sword.variant = 2;

    sword.interact();
    hero.world.recalculate();
    assertEquals(attack - worn.getPalette()[3] + 12, hero.world.getStat(3));
  }

  @Test
  public void h_theQuickSlotEmptiesWhenItsLastItemIsUsed() throws Exception {
    InventoryMenu.getInstance().init();
    InventoryMenu.getInstance().tryAdd(Level.createEvent(501), 1);
    GameScreen.slotItemA = Level.createEvent(501);
    hero.health.setValue(10);

    Player.press(NUM1);
    assertEquals(60, hero.health.getValue());
    assertNull(GameScreen.slotItemA);
  }
}
