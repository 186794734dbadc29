package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import a.a.c.b.Player;
import app.quest.QuestManager;
import app.quest.QuestPanel;
import app.quest.QuestProgress;
import app.screen.InventoryMenu;
import game.actor.Walker;
import game.actor2.BattleScene;
import game.battle.ActionData;
import game.battle.ItemList;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import script.ScriptQueue;

/**
 * The jobs on the first map after a new game: a quest from the elder (NPC 10), a cutscene his talk
 * starts, the portal north that saves, and the way back to the title menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {
  static final int POUND = javax.microedition.lcdui.Canvas.KEY_POUND;
  static MainCanvas canvas;
  static GameScreen screen;

  @BeforeClass
  public static void start() throws Exception {
    // a new game, on the first map
    NewGameTest.startOnTheFirstMap();
    // Set by NewGameTest's start, which startOnTheFirstMap runs.
    canvas = NewGameTest.canvas;
    screen = GameScreen.getInstance();
  }

  /** Waits out the stage loading and its tip, then the fade, until the map runs. */
  static void loadStage() throws Exception {
    NewGameTest.pressOnWhenLoaded(200, 60);
  }

  /** Walks right until the elder is the walker within talking range, and talks to him. */
  static void talkToTheElder() throws Exception {
    talkTo(10);
  }

  /** Walks up or down to the row below the NPC, then across until it is the walker within talking range, and talks to it. */
  static void talkTo(int npc) throws Exception {
    // The NPC's position is read again on every step.
    Walker walker = (Walker) GameScreen.level.getObject(12, 0, npc);
    for (int i = 0; i < 60 && !near(npc); i++) {
      game.actor2.Actor hero = GameScreen.level.hero;
      // Aims for 16 px below the NPC, within 4 px, before moving across; at most 60 one-frame
      // holds.
      int dy = walker.getY() + 16 - hero.getY();
      if (Math.abs(dy) > 4) {
        Player.hold(dy > 0 ? Player.DOWN : Player.UP, 1);
      } else {
        Player.hold(walker.getX() > hero.getX() ? Player.RIGHT : Player.LEFT, 1);
      }
    }
    assertTrue(near(npc));
    Player.press(Player.FIRE);
    assertTrue(QuestPanel.getInstance().isOpen());
    Player.frames(6);
  }

  static boolean near(int npc) {
    // findShot with range 30 yields the walker in talking range; it is near only if that walker is
    // this NPC.
    Walker walker = GameScreen.level.findShot(GameScreen.level.hero, 30);
    return walker != null && walker.data.index == npc;
  }

  /** Moves the quest panel's cursor to the row at index and confirms it. */
  static void pick(int index) throws Exception {
    game.battle.RingSelector menu = (game.battle.RingSelector) Player.field(QuestPanel.getInstance(), "menu");
    // Only moves down, so the cursor must start at or above index.
    while (menu.getCursor() < index) {
      Player.press(Player.DOWN);
    }
    Player.press(Player.SOFT_LEFT);
  }

  static int state(QuestProgress quest) throws Exception {
    return ((Number) Player.field(quest, "state")).intValue();
  }

  @Test
  public void a_theElderGivesTheWolfQuestItsArrowShowsAndTheRewardIsPaidOnHandIn() throws Exception {
    QuestManager quests = QuestManager.getInstance();
    talkToTheElder();
    // rows: the two talk lines of his script, then his quest
    pick(2);
    // A second left soft key accepts the quest and closes the panel, as the asserts below show.
    Player.press(Player.SOFT_LEFT);
    assertFalse(QuestPanel.getInstance().isOpen());
    assertEquals(1, quests.getAcceptedQuests().size());
    QuestProgress wolves = (QuestProgress) quests.getAcceptedQuests().elementAt(0);
    assertEquals(1, wolves.data.id);
    assertEquals(2, state(wolves));

    // the arrow points at the wolves' place on this map; the pound key hides and shows it
    Object marker = ((Vector) Player.field(quests, "markers")).elementAt(0);
    assertEquals(80, ((Number) Player.field(marker, "targetX")).intValue());
    assertEquals(176, ((Number) Player.field(marker, "targetY")).intValue());
    // the arrow turns to the 22.5-degree sector of the direction to that place (0 east, turning
    // clockwise on screen), then steps one frame on after each draw
    game.actor2.Actor walker = GameScreen.level.hero;
    double angle = Math.toDegrees(Math.atan2(176 - walker.getY(), 80 - walker.getX()));
    // The cast binds before *2/45, so whole degrees are used: 100.3° gives 100*2/45 = 4. Sectors 4
    // to 8 cover 90° to about 202°, with y growing down the screen. That means the target lies
    // below to left of the hero.
    int sector = (int) (angle < 0 ? angle + 360 : angle) * 2 / 45;
    assertTrue(sector >= 4 && sector <= 8);
    Object arrow = Player.field(marker, "arrowSprite");
    Player.frames(2);
    // Two frames on, the arrow shows the next sector, and sector 15 wraps to 0.
    assertEquals((sector + 1) % 16, ((app.ui.AnimatedSprite) arrow).getFrame());
    Player.press(POUND);
    assertFalse(QuestManager.enabled);
    Player.press(POUND);
    assertTrue(QuestManager.enabled);

    // the wolves stand where the arrow points: two of them fall in each battle there
    FightTest.join();
    for (int i = 0; i < 2; i++) {
      FightTest.meetTheWolves();
      FightTest.winAndGoBack();
      // (each stage load reads the quests back from the record)
      wolves = (QuestProgress) quests.getAcceptedQuests().elementAt(0);
      // the third wolf completes it: a fourth is not counted
      assertEquals(Math.min(3, 2 * (i + 1)), wolves.progress[0]);
    }
    assertEquals(3, state(wolves));

    BattleScene hero = BattleScene.getInstance();
    int gold = hero.gold;
    int exp = hero.damageMeter.getCurrentCount();
    int level = hero.world.level;
    talkToTheElder();
    pick(2);
    Player.press(Player.SOFT_LEFT);
    assertFalse(QuestPanel.getInstance().isOpen());
    assertEquals(0, quests.getAcceptedQuests().size());
    assertTrue(quests.hasCompleted(1));
    assertEquals(gold + 50, hero.gold);
    // Either the experience count grew or a level-up happened, which the count alone would not
    // show.
    assertTrue(hero.damageMeter.getCurrentCount() > exp || hero.world.level > level);
    assertEquals(2, InventoryMenu.getInstance().findCells(1).size());

    // then his message for the smith (NPC 11, north of the start): waiting at once to be handed in there
    talkToTheElder();
    pick(2);
    Player.press(Player.SOFT_LEFT);
    QuestProgress message = (QuestProgress) quests.getAcceptedQuests().elementAt(0);
    assertEquals(2, message.data.id);
    // State 3 is the one the wolf quest reached when done: ready to hand in.
    assertEquals(3, state(message));
    gold = hero.gold;
    talkTo(11);
    pick(0);
    Player.press(Player.SOFT_LEFT);
    assertTrue(quests.hasCompleted(2));
    assertEquals(gold + 20, hero.gold);
    // Item 510 is the pill the next test uses up.
    assertEquals(1, BagTest.count(510));
  }

  @Test
  public void aa_theMessagesRevivePillRevivesTheHeroStruckDownInBattleAndTheFightGoesOn() throws Exception {
    BattleScene hero = BattleScene.getInstance();
    FightTest.standUntilStruckDown();
    NewGameTest.waitScreen(6, 100);
    // On state 6 the left soft key uses the pill; the bag count drops to 0 and the fight goes on.
    Player.press(Player.SOFT_LEFT);
    NewGameTest.waitScreen(2, 50);
    assertTrue(screen.battleStage);
    assertEquals(0, BagTest.count(510));
    assertTrue(hero.health.getValue() > hero.health.getMax() / 2);
    Player.frames(20);
    assertTrue(hero.getState() != 27 && !hero.isActive());
    FightTest.winAndGoBack();
  }

  static int subState() throws Exception {
    return ((Number) Player.field(screen, "subState")).intValue();
  }

  static int fade() throws Exception {
    return ((Number) Player.field(screen, "fadeAmount")).intValue();
  }

  @Test
  public void b_theElderShowsACutsceneThatPlaysAndHandsControlBack() throws Exception {
    talkToTheElder();
    final game.actor2.Actor hero = GameScreen.level.hero;
    game.actor2.Actor elder = GameScreen.level.findShot(hero, 30);
    final int heroX = hero.getX();
    final int heroY = hero.getY();
    final int viewX = screen.viewTracker.getX();
    int viewY = screen.viewTracker.getY();
    pick(0);
    // the chosen line builds the scripted scene; it plays once the panel is closed
    Player.press(Player.SOFT_RIGHT);
    assertFalse(QuestPanel.getInstance().isOpen());
    assertEquals(2, subState());
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        return fade() == 16;
      }
    }, 20);
    // Read once; this same object is later checked until it stops running.
    Unit unit = (Unit) Player.field(screen, "unit");
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        return ((Unit) Player.field(screen, "unit")).isRunning();
      }
    }, 60);
    // before he speaks, the view has gone to the elder and he has walked off north
    assertTrue(screen.viewTracker.getX() != viewX || screen.viewTracker.getY() != viewY);
    assertTrue(elder.getTileY() < 5);
    int x = GameScreen.level.hero.getX();
    // While the scene runs, holding a key does not move the hero.
    Player.hold(Player.LEFT, 6);
    assertEquals(x, GameScreen.level.hero.getX());
    for (int i = 0; i < 8 && unit.isRunning(); i++) {
      Player.press(Player.SOFT_LEFT);
    }
    assertFalse(unit.isRunning());
    // then the hero walks to the tile the scene names, (6,4), and the view pans off to the right
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        return subState() == 2 && hero.getTileX() == 6 && hero.getTileY() == 4
            && (hero.getX() != heroX || hero.getY() != heroY);
      }
    }, 20);
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        return subState() == 2 && screen.viewTracker.getX() > viewX + 40;
      }
    }, 20);
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        return subState() == 1;
      }
    }, 80);
    // the elder is back on his tile
    assertEquals(8, elder.getTileX());
    assertEquals(5, elder.getTileY());
    assertEquals(0, fade());
    Player.hold(Player.LEFT, 6);
    // Once subState is 1 again, the keys move the hero.
    assertTrue(GameScreen.level.hero.getX() < x);
  }

  /** A script list of commands that run nothing and are done at once (type 99), each linked on to the index given, -1 for the end. */
  static ItemList script(int... links) {
    // Each command is type 99 and marked done, so it runs nothing and finishes at once.
    ItemList list = new ItemList(links.length);
    for (int i = 0; i < links.length; i++) {
      ActionData cmd = new ActionData(99);
      cmd.done = true;
      cmd.nextIndex = (short) links[i];
      list.setItem(i, cmd);
    }
    return list;
  }

  @Test
  public void b1_aScriptSteppingOnToAReadyCommandRunsTheQueueAgainWhereTheOthersEnd() throws Exception {
    ScriptQueue queue = ScriptQueue.getInstance();
    queue.enqueue(script(-1));
    queue.enqueue(script(-1));
    // Command 0 links to command 1, which is already done; runAll must still return true.
    queue.enqueue(script(1, -1));
    assertTrue(queue.runAll());
  }

  @Test
  public void ba_aSceneWaitsForTheEffectItCreatesButNotForOneThatLoops() throws Exception {
    // createStaticEffect at the hero, of power 1 (one play of its frames), then an effect of
    // power -1, looping until the stage ends, spawned on the elder
    game.actor2.Actor hero = GameScreen.level.hero;
    game.battle.ActionData spawn = new game.battle.ActionData(13);
    spawn.args = new int[] {1100003, 2, 12, 0, 10, 3, -1};
    script.ScriptBuilder scene = script.ScriptBuilder.getInstance();
    scene.begin(2);
    scene.appendCreateStaticEffect(1100003, 1, hero.getX(), hero.getY(), 3, 1);
    scene.append(spawn);
    scene.commit();
    Player.frames(4);
    // The scene holds subState 2 while the single-play effect lasts, then drops to 1 with only the
    // looping one left.
    assertTrue(GameScreen.level.findMissile(1100003, 1) != null);
    assertEquals(2, subState());
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        return subState() == 1;
      }
    }, 60);
    assertEquals(null, GameScreen.level.findMissile(1100003, 1));
    assertTrue(GameScreen.level.findMissile(1100003, 2) != null);
  }

  @Test
  public void c_thePortalNorthSavesShowsTheBannerAndLeadsToTheSecondStage() throws Exception {
    talkToTheElder();
    pick(1);
    Player.press(Player.SOFT_RIGHT);
    NewGameTest.waitScreen(5, 20);
    // Taking the portal writes the record with the map that was left, 1.
    assertTrue(SaveManager.getHasRecord());
    assertEquals(1, SaveManager.playerData.mapId);
    loadStage();
    assertEquals(2, screen.chapter);
    assertEquals(1, screen.section);
    // placed at the portal's entry 1 of m2_1, tile (5,5), feet on the tile's bottom edge
    assertEquals(5, GameScreen.level.hero.getTileX());
    assertEquals(6, GameScreen.level.hero.getTileY());
  }

  static int heroX;
  static int heroY;

  @Test
  public void d_returnToTitleAsksFirstNoStaysAndYesSavesAndGoesToTheTitleMenu() throws Exception {
    // the record holds the stage, not the place: Continue sets the hero at the stage's entry
    heroX = GameScreen.level.hero.getX();
    heroY = GameScreen.level.hero.getY();
    // Moves off the entry, so the Continue test can tell the entry from the place at save time.
    Player.hold(Player.RIGHT, 10);
    // gameMenu reads NewGameTest's static canvas, so it must point at this one.
    NewGameTest.canvas = canvas;
    NewGameTest.gameMenu(14);
    assertTrue(canvas.confirmingReturn);
    // The right soft key answers no: the game menu stays open over canvas state 8.
    Player.press(Player.SOFT_RIGHT);
    assertFalse(canvas.confirmingReturn);
    assertTrue(canvas.gameMenuOpen);
    assertEquals(8, canvas.getState());
    Player.press(Player.SOFT_RIGHT);
    assertFalse(canvas.gameMenuOpen);
    assertEquals(2, screen.getState());
    NewGameTest.gameMenu(14);
    Player.press(Player.SOFT_LEFT);
    assertFalse(canvas.gameMenuOpen);
    TitleMenuTest.waitState(5);
    assertTrue(SaveManager.getHasRecord());
    assertEquals(2, SaveManager.playerData.mapId);
    assertEquals(1, SaveManager.playerData.stageIndex);
  }

  @Test
  public void e_continueRestoresTheSavedStageThePlaceTheBagAndTheQuests() throws Exception {
    TitleMenuTest.choose(3);
    loadStage();
    assertEquals(2, screen.chapter);
    assertEquals(1, screen.section);
    assertEquals(heroX, GameScreen.level.hero.getX());
    assertEquals(heroY, GameScreen.level.hero.getY());
    assertTrue(QuestManager.getInstance().hasCompleted(1));
    assertTrue(BattleScene.getInstance().world.level > 0);
    assertEquals(2, InventoryMenu.getInstance().findCells(1).size());
  }

  @Test
  public void f_newGameOverASaveAsksFirstNoKeepsItYesStartsAfresh() throws Exception {
    NewGameTest.gameMenu(14);
    Player.press(Player.SOFT_LEFT);
    TitleMenuTest.waitState(5);
    TitleMenuTest.choose(1);
    // Canvas state 25 is the question asked only because a record exists.
    assertEquals(25, canvas.getState());
    Player.press(Player.SOFT_RIGHT);
    assertEquals(5, canvas.getState());
    assertTrue(SaveManager.getHasRecord());
    TitleMenuTest.choose(1);
    assertEquals(25, canvas.getState());
    Player.press(Player.SOFT_LEFT);
    loadStage();
    // Answering yes deleted the record, and the new game starts at chapter 1 with no quests or
    // items.
    assertFalse(SaveManager.getHasRecord());
    assertEquals(1, screen.chapter);
    assertEquals(1, screen.section);
    assertFalse(QuestManager.getInstance().hasCompleted(1));
    assertEquals(0, InventoryMenu.getInstance().findCells(1).size());
  }
}
