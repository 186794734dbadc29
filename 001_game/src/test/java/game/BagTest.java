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
  /**
   * Tests run in name order and share one game. b buys the stick and herbs that c and e use, and f
   * must run last.
   */
  static final int NUM1 = '1';
  static final int STAR = '*';
  static final int POUND = '#';
  static GameScreen screen;
  static app.screen.GameScreen home;
  static BattleScene hero;

  @BeforeClass
  public static void start() throws Exception {
    // a new game, on the first map
    NewGameTest.startOnTheFirstMap();
    screen = GameScreen.getInstance();
    home = app.screen.GameScreen.getInstance();
    hero = BattleScene.getInstance();
  }

  /** Each job starts on the map: backs out of whatever a failed job left open. */
  @Before
  public void backToTheMap() throws Exception {
    // State 2 is the map. At most six presses, so a screen that ignores the key cannot hang the
    // setup.
    for (int i = 0; i < 6 && screen.getState() != 2; i++) {
      Player.press(Player.SOFT_RIGHT);
    }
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
    return Player.field(app.screen.GameScreen.getInstance(), "currentPanel");
  }

  static int num(Object owner, String name) throws Exception {
    return ((Number) Player.field(owner, name)).intValue();
  }

  /** Opens the home screen with the right soft key and steps right to tab n (0 status, 1 equipment, 2 skills, 3 quests). */
  static void openTab(int n) throws Exception {
    Player.press(Player.SOFT_RIGHT);
    // 16 is the home screen, waited for up to 10 frames.
    NewGameTest.waitScreen(16, 10);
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
    // Mode 2 is the bag with a cell selected.
    assertEquals(2, InventoryMenu.getInstance().mode);
  }

  /** Opens the action list on the current cell and confirms action number i of it. */
  static void action(int i) throws Exception {
    // The first left soft key opens the action list and the second confirms. The DOWN presses
    // count from action 0.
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
    // The first stat line starts with the hero's level.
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
    NewGameTest.waitScreen(2, 10);
  }

  /** Talks to the NPC by the start and opens its shop from the Shop topic. */
  static void openTheShop() throws Exception {
    app.quest.QuestPanel talk = app.quest.QuestPanel.getInstance();
    QuestTest.talkTo(1);
    // Gives the talk panel frames to open before DOWN picks the Shop topic.
    Player.frames(4);
    Player.press(Player.DOWN);
    Player.press(Player.SOFT_LEFT);
    // If the talk panel is still open, the right soft key closes it before the wait for the shop
    // screen, 17.
    if (talk.isOpen()) {
      Player.press(Player.SOFT_RIGHT);
    }
    NewGameTest.waitScreen(17, 10);
  }

  /** In the shop: steps along the shelf (herb, revive pill, stick) to the item with this id and chooses to buy it. */
  static void chooseOnTheShelf(int id) throws Exception {
    app.screen.ShopScene shop = app.screen.ShopScene.getInstance();
    // Tries at most the three shelf items. Each is opened (mode 3) to read its id, then closed
    // before moving right.
    for (int i = 0; i < 3; i++) {
      Player.press(Player.SOFT_LEFT);
      Player.press(Player.SOFT_LEFT);
      assertEquals(3, num(shop, "mode"));
      boolean found = ((EventObject) Player.field(app.screen.ItemInfoPanel.getInstance(), "item")).definition.id == id;
      Player.press(Player.SOFT_RIGHT);
      if (found) {
        break;
      }
      Player.press(Player.RIGHT);
    }
    Player.press(Player.SOFT_LEFT);
    Player.press(Player.DOWN);
    Player.press(Player.SOFT_LEFT);
    // Mode 4 is the quantity choice.
    assertEquals(4, num(shop, "mode"));
  }

  /** Buys count of the shelf item with this id and leaves the shop. */
  static void buyFromTheShelf(int id, int count) throws Exception {
    openTheShop();
    chooseOnTheShelf(id);
    // The quantity starts at 1, so count - 1 presses are needed.
    for (int i = 1; i < count; i++) {
      Player.press(Player.RIGHT);
    }
    Player.press(Player.SOFT_LEFT);
    Player.press(Player.SOFT_RIGHT);
    NewGameTest.waitScreen(2, 10);
  }

  @Test
  public void b_theWolvesRewardTwiceAndTheShopSellsForMoneyAndBuysFromTheBag() throws Exception {
    // two battles with the wolves south of the start: two herbs and their coins
    FightTest.join();
    for (int i = 0; i < 2; i++) {
      FightTest.meetTheWolves();
      FightTest.winAndGoBack();
    }
    assertEquals(2, count(501));
    int gold = hero.gold;
    // At least 20 pays for the stick and one herb.
    assertTrue(gold >= 20);

    // the stick at 10
    buyFromTheShelf(2, 1);
    assertEquals(gold - 10, hero.gold);
    assertEquals(1, count(2));

    // herbs at 10, as many as the money buys, then too few coins buy none
    openTheShop();
    app.screen.ShopScene shop = app.screen.ShopScene.getInstance();
    chooseOnTheShelf(501);
    for (int i = 0; i < 5; i++) {
      Player.press(Player.RIGHT);
    }
    Player.press(Player.SOFT_LEFT);
    // bought is what 10 a herb allows after the stick. With 35 gold, 25 remain, 2 herbs are bought
    // and 5 gold is left.
    int bought = (gold - 10) / 10;
    assertEquals(gold - 10 - bought * 10, hero.gold);
    assertEquals(2 + bought, count(501));
    Player.press(Player.SOFT_LEFT);
    Player.press(Player.DOWN);
    Player.press(Player.SOFT_LEFT);
    // A further purchase with too few coins ends in mode 5, and closing it returns to the shelf,
    // mode 0.
    assertEquals(5, num(shop, "mode"));
    Player.press(Player.SOFT_LEFT);
    assertEquals(0, num(shop, "mode"));

    // sell one herb back (at 5) from the bag below the shelf
    gold = hero.gold;
    // DOWN leaves the shelf for the bag below, mode 1, with at most 10 presses.
    for (int i = 0; i < 10 && num(shop, "mode") == 0; i++) {
      Player.press(Player.DOWN);
    }
    assertEquals(1, num(shop, "mode"));
    // Right twice reaches bag 2, the consumables, and down enters its first cell.
    Player.press(Player.RIGHT);
    Player.press(Player.RIGHT);
    Player.press(Player.DOWN);
    // Action 1 on a herb sells it for 5.
    action(1);
    Player.press(Player.SOFT_LEFT);
    Player.press(Player.SOFT_LEFT);
    assertEquals(gold + 5, hero.gold);
    assertEquals(1 + bought, count(501));

    Player.press(Player.SOFT_RIGHT);
    NewGameTest.waitScreen(2, 10);
  }

  @Test
  public void c_fromTheBagAnItemIsInspectedEquippedAndUsed() throws Exception {
    InventoryMenu bag = InventoryMenu.getInstance();
    EventObject worn = hero.scene.get(0);
    EventObject stick = ((GridCell) bag.findCells(2).elementAt(0)).getItem();
    int herbs = count(501);
    int life = hero.health.getValue();
    // The hero must be hurt, or the herb's heal would not show.
    assertTrue(life < hero.health.getMax());

    openTab(1);
    openBag(0);
    // Action 0 inspects and action 2 uses; using the stick equips it.
    action(0);
    assertEquals(InventoryMenu.BAG_INSPECT, bag.mode);
    assertSame(stick, Player.field(app.screen.ItemInfoPanel.getInstance(), "item"));
    Player.press(Player.SOFT_RIGHT);
    action(2);
    assertEquals(InventoryMenu.BAG_USE_CONFIRM, bag.mode);
    Player.press(Player.SOFT_LEFT);
    // the stick is worn and the sword it replaces is back in the bag
    assertSame(stick, hero.scene.get(0));
    Vector cells = bag.findCells(1);
    assertEquals(1, cells.size());
    assertSame(worn, ((GridCell) cells.elementAt(0)).getItem());

    // a herb heals 50, up to the maximum
    Player.press(Player.UP);
    Player.press(Player.RIGHT);
    Player.press(Player.RIGHT);
    Player.press(Player.DOWN);
    action(1);
    Player.press(Player.SOFT_LEFT);
    assertEquals(Math.min(hero.health.getMax(), life + 50), hero.health.getValue());
    assertEquals(herbs - 1, count(501));

    Player.press(Player.SOFT_RIGHT);
    Player.press(Player.SOFT_RIGHT);
    NewGameTest.waitScreen(2, 10);
  }

  @Test
  public void d_theMiniMapOpensScrollsZoomsAndGoesBack() throws Exception {
    // the HUD's map button (star) and quest-arrow button (pound) are drawn side by side, not one over the other
    app.ui.Rect mapButton = ((game.hud.ButtonWidget) Player.field(screen, "mapButton")).view.getCurrentRect();
    app.ui.Rect arrowsButton = ((game.hud.ButtonWidget) Player.field(screen, "questArrowButton")).view.getCurrentRect();
    assertFalse(mapButton.intersects(arrowsButton));
    Player.press(STAR);
    NewGameTest.waitScreen(31, 10);
    ScrollView map = (ScrollView) Player.field(screen, "scroll");
    app.ui.tilemap.PositionTracker view = (app.ui.tilemap.PositionTracker) Player.field(screen, "scrollTracker");
    int x = view.getX();
    int zoom = map.getTileWidth();
    Player.hold(Player.RIGHT, 5);
    assertTrue(view.getX() > x);
    Player.press(STAR);
    // Star zooms in by one tile width and each pound zooms out by one, so two pounds leave it one
    // below the start.
    assertEquals(zoom + 1, map.getTileWidth());
    Player.press(POUND);
    Player.press(POUND);
    assertEquals(zoom - 1, map.getTileWidth());
    Player.press(Player.SOFT_RIGHT);
    NewGameTest.waitScreen(2, 10);
  }

  /** From the map: sets the herb, first in the consumables bag, on the quick slot, and goes back to the map. */
  static void herbOnTheQuickSlot() throws Exception {
    openTab(1);
    openBag(2);
    action(2);
    // Action 2 on a consumable sets it on quick slot A.
    assertEquals(501, GameScreen.slotItemA.definition.id);
    Player.press(Player.SOFT_RIGHT);
    Player.press(Player.SOFT_RIGHT);
    NewGameTest.waitScreen(2, 10);
  }

  @Test
  public void e_aHerbSetOnTheQuickSlotIsUsedWithItsKeyAndTheSlotEmptiesWithTheLast() throws Exception {
    // b and c leave exactly one herb, so the 1 key uses the last one.
    assertEquals(1, count(501));
    herbOnTheQuickSlot();

    // hurt by the wolves, the hero takes it with the 1 key
    FightTest.meetTheWolves();
    // Fights for up to 30 rounds until health is at least 50 below the maximum, so the herb's heal
    // shows.
    for (int i = 0; i < 30 && hero.health.getValue() > hero.health.getMax() - 50; i++) {
      FightTest.walkToEnemy();
      Player.frames(10);
    }
    int life = hero.health.getValue();
    Player.press(NUM1);
    assertTrue(hero.health.getValue() > life);
    assertEquals(0, count(501));
    // Using the last herb empties the slot.
    assertNull(GameScreen.slotItemA);
    FightTest.winAndGoBack();
  }

  /** Last, since an accepted quest stays on the map's HUD (its arrows hidden here with the pound key). */
  @Test
  public void f_theQuestLogTabShowsAnAcceptedQuestsDetails() throws Exception {
    QuestTest.screen = screen;
    QuestTest.talkToTheElder();
    QuestTest.pick(2);
    Player.press(Player.SOFT_LEFT);
    assertEquals(1, app.quest.QuestManager.getInstance().getAcceptedQuests().size());
    // Pound hides the quest arrows and clears QuestManager.enabled.
    Player.press(POUND);
    assertFalse(app.quest.QuestManager.enabled);

    openTab(3);
    assertEquals("MenuScreen", panel().getClass().getSimpleName());
    Player.press(Player.DOWN);
    // Mode 1 has a quest selected in the list; mode 2 shows its details.
    assertEquals(1, num(panel(), "mode"));
    Player.press(Player.SOFT_LEFT);
    assertEquals(2, num(panel(), "mode"));
    Player.press(Player.SOFT_RIGHT);
    assertEquals(1, num(panel(), "mode"));
    Player.press(Player.SOFT_RIGHT);
    assertEquals(1, num(home, "state"));
    Player.press(Player.SOFT_RIGHT);
    NewGameTest.waitScreen(2, 10);
  }
}
