package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import a.a.c.b.Player;
import game.actor2.Actor;
import game.actor2.Battle;
import game.actor2.BattleScene;
import game.actor2.SaveData;
import game.battle.BattleView;
import app.screen.InventoryMenu;
import app.ui.AnimatedSprite;
import app.ui.RenderUtil;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The boss jobs: each boss of the film set's final scene fought to its end, the chapter result and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
  /**
   * Shared by every test. The methods run in name order on one running game, and each test starts
   * wherever the last one left the hero.
   */
  static MainCanvas canvas;
  static GameScreen screen;

  @BeforeClass
  public static void start() throws Exception {
    // a new game, on the first map
    NewGameTest.startOnTheFirstMap();
    canvas = NewGameTest.canvas;
    screen = GameScreen.getInstance();
    // The QuestTest helpers used below read their own static screen, so it is pointed at this game
    // first.
    QuestTest.screen = screen;
  }

  /** Waits for the stage loading to end and presses on, then for the stage to play. */
  static void pressOnWhenLoaded() throws Exception {
    NewGameTest.pressOnWhenLoaded(200, 300);
  }

  /**
   * Goes to the film set's final scene, where the boss chasers stand, unless the hero is there:
   * north through the elder's portal to the second stage, where the guide (walker 1) offers the
   * film set, through the stage's portal 2.
   */
  static void toTheFinalScene() throws Exception {
    // Returning early lets every test call this whether it runs alone or after a test that already
    // stands on the final scene.
    if (screen.isStage(3, 4)) {
      return;
    }
    QuestTest.talkToTheElder();
    QuestTest.pick(1);
    Player.press(Player.SOFT_RIGHT);
    pressOnWhenLoaded();
    // The guide is only reached from stage (2, 1), so walker 1 is talked to only after the portal
    // has led there.
    assertTrue(screen.isStage(2, 1));
    QuestTest.talkTo(1);
    QuestTest.pick(0);
    Player.press(Player.SOFT_RIGHT);
    pressOnWhenLoaded();
  }

  /**
   * Heals before a chapter boss as a player would, once hurt by a herb's worth: the herb from the
   * consumables bag set on the quick slot, then taken with the 1 key until the hero is within a
   * herb of full or none is left.
   */
  static void healWithHerbs() throws Exception {
    BattleScene hero = BattleScene.getInstance();
    // Skips healing unless hurt by at least 50. With a maximum of 200, health 151 skips and health
    // 150 heals.
    if (hero.health.getValue() > hero.health.getMax() - 50) {
      return;
    }
    BagTest.herbOnTheQuickSlot();
    // At most 10 presses. The loop stops once the quick slot is empty (slotItemA null) or health
    // is within 50 of the maximum.
    for (int i = 0; i < 10 && GameScreen.slotItemA != null && hero.health.getValue() <= hero.health.getMax() - 50; i++) {
      Player.press(BagTest.NUM1);
    }
  }

  /**
   * Reads the private currentEntry by reflection; its stateId is the entry the boss shows. A
   * renamed field makes this throw.
   */
  static int entry(Battle boss) throws Exception {
    java.lang.reflect.Field f = Battle.class.getDeclaredField("currentEntry");
    f.setAccessible(true);
    return ((game.actor2.StateConfig) f.get(boss)).stateId;
  }

  /**
   * Records in the fight each entry the boss shows, looking every few milliseconds until
   * interrupted: an entry may last fewer frames than a round of the fight takes.
   */
  static Thread watch(final Battle boss, final Fight fight) {
    Thread watcher = new Thread() {
      public void run() {
        try {
          while (!isInterrupted()) {
            // Kept only on first sight, so the Vector holds each entry once, in the order first
            // seen.
            Integer e = new Integer(entry(boss));
            if (!fight.entries.contains(e)) {
              fight.entries.addElement(e);
            }
            // An interrupt during the sleep throws and ends the loop. Any other exception, such as
            // a failing reflection read, also ends the watching silently.
            Thread.sleep(5);
          }
        } catch (Exception end) {
          // interrupted: the fight is over
        }
      }
    };
    // A daemon, so a watcher left running never keeps the JVM alive.
    watcher.setDaemon(true);
    watcher.start();
    return watcher;
  }

  /**
   * What a fight showed: the boss entries in order of first sight, the sprites it was drawn with,
   * whether its life came back full after a loss, the key
   * prompts drawn (their picture), the hero's lowest health and the minions met.
   */
  static class Fight {
    /**
     * Vectors, because the watcher thread writes entries while the test thread reads them.
     */
    Vector entries = new Vector();
    Vector views = new Vector();
    boolean refilled;
    Vector prompts = new Vector();
    /**
     * Starts at MAX_VALUE so the first reading always replaces it.
     */
    int lowestHealth = Integer.MAX_VALUE;
    Vector minions = new Vector();
  }

  /** The key each key prompt picture asks for (BattleView.mapKind): fire (answered with 5, as the attack), up, left, right, down. */
  static final int[] PROMPT_KEYS = {Player.FIRE, Player.UP, Player.LEFT, Player.RIGHT, Player.DOWN};

  /**
   * Walks into the boss chaser with this id on the final scene's map and fights the boss that
   * appears: walks up to it (DOWN walks right in battle) and holds the attack key on it, keeps off
   * while it leaps (state 14) and moves, and below half its health also until it has shown the entry
   * awaited (0 for none); presses the key a key prompt shows once it has waited for it a few
   * frames. Minions on the field are fought too, the nearest foe first (from further
   * off, they are wider), until none is left; a blow that leaves the foe's life as it was is
   * followed by a step closer. Then takes the reward, back to the map.
   */
  static Fight fight(int chaserId, int awaited) throws Exception {
    NewGameTest.walkInto(chaserId, 200);
    // Checks that the chaser walked into is the one asked for, before its battle is fought.
    assertEquals(chaserId, screen.chaser.data.index);
    pressOnWhenLoaded();
    // The boss is the first widget; minions are held in actors.
    Battle boss = (Battle) GameScreen.level.widgets.elementAt(0);
    BattleScene hero = BattleScene.getInstance();
    Fight fight = new Fight();
    // Starting at full life means refilled is set only after the life has first dropped below its
    // maximum.
    int lowest = boss.getMaxLife();
    Actor missed = null;
    int bossX = boss.getX();
    Thread watcher = watch(boss, fight);
    // Ends after 600 rounds, or once no boss widget and no minion is left.
    for (int i = 0; i < 600 && GameScreen.level.widgets.size() + GameScreen.level.actors.size() > 0; i++) {
      if (boss.view != null && !fight.views.contains(boss.view)) {
        fight.views.addElement(boss.view);
      }
      // the boss or a minion, whichever is nearest
      Actor foe = GameScreen.level.widgets.size() > 0 ? boss : null;
      for (int k = 0; k < GameScreen.level.actors.size(); k++) {
        Actor minion = (Actor) GameScreen.level.actors.elementAt(k);
        if (!fight.minions.contains(minion)) {
          fight.minions.addElement(minion);
        }
        // A strict comparison, so on a tie the boss, or the earlier minion, stays the foe.
        if (foe == null || Math.abs(minion.getX() - hero.getX()) < Math.abs(foe.getX() - hero.getX())) {
          foe = minion;
        }
      }
      fight.refilled |= lowest < boss.getMaxLife() && boss.getLife() == boss.getMaxLife();
      lowest = Math.min(lowest, boss.getLife());
      // Only below half: with a maximum of 1000, life 499 waits and life 500 does not.
      boolean waiting = awaited != 0 && !saw(fight, awaited) && boss.getLife() * 2 < boss.getMaxLife();
      fight.lowestHealth = Math.min(fight.lowestHealth, hero.health.getValue());
      // a leap held short of its mark at the edge of the view is not kept off
      boolean leaping = boss.getState() == 14 && boss.getX() != bossX;
      bossX = boss.getX();
      // A key prompt is showing. Four frames pass before its key is pressed, and the prompt is
      // recorded only if it is still active on the battle stage.
      if (((Boolean) Player.field(BattleView.class, "active")).booleanValue()) {
        Player.frames(4);
        if (((Boolean) Player.field(BattleView.class, "active")).booleanValue() && screen.battleStage) {
          int picture = ((AnimatedSprite) Player.field(BattleView.class, "mapView")).getSequence();
          fight.prompts.addElement(new Integer(picture));
          Player.press(PROMPT_KEYS[picture]);
        }
      } else if (screen.getSubState() == 2 || screen.getState() != 2 || foe == boss && leaping || waiting) {
        Player.frames(4);
      } else if (Math.abs(foe.getX() - hero.getX()) > (foe == boss ? 30 : 80) || foe == missed) {
        // out of reach, or the last blow at it fell short: a step closer
        Player.hold(foe.getX() > hero.getX() ? Player.DOWN : Player.UP, 4);
        // Cleared after one step, so the next round strikes again.
        missed = null;
      } else {
        int life = foe.getLife();
        Player.hold(Player.FIRE, 8);
        // A blow that left the foe's life unchanged marks it missed.
        missed = foe.getLife() < life ? null : foe;
      }
    }
    // Stopped before the reward screen, so entries are only those seen during the fight.
    watcher.interrupt();
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return screen.getState() == 30;
      }
    }, 300);
    Player.press(Player.FIRE);
    pressOnWhenLoaded();
    return fight;
  }

  static boolean saw(Fight fight, int entry) {
    return fight.entries.contains(new Integer(entry));
  }

  @Test
  public void a0_theGuideOnTheSecondStageLeadsToTheFilmSetsFinalScene() throws Exception {
    toTheFinalScene();
    assertTrue(screen.isStage(3, 4));
  }

  @Test
  public void a1_eachBossFightsThroughItsPhasesAndIsBeaten() throws Exception {
    toTheFinalScene();
    int level = BattleScene.getInstance().world.level;
    // 1: chases and strikes (6), every hundred frames charges and dashes (14)
    Fight one = fight(10, 14);
    assertTrue(saw(one, 6) && saw(one, 14));
    // 2: the same, and every sixth hit breaks away (12) into a rush (13)
    Fight two = fight(11, 0);
    assertTrue(saw(two, 12) && saw(two, 13));
    // every boss paid out: the hero went up levels
    assertTrue(BattleScene.getInstance().world.level > level);
  }

  @Test
  public void a3_theSummonerLeapsCallsItsMinionsAsItsLifeFallsAndIsBeaten() throws Exception {
    toTheFinalScene();
    // 3: leaps away (31), and as its life crosses 90/70/50/30 % leaps and calls a group of minions (32)
    Fight three = fight(12, 0);
    assertTrue(saw(three, 31) && saw(three, 32));
    assertTrue(three.minions.size() >= 2);
    // the boss and every minion beaten, the reward taken: back on the map
    assertTrue(screen.isStage(3, 4));
  }

  @Test
  public void a4_theCaveBossWalksOffTransformsComesBackWithFullLifeThenCastsAndIsBeaten() throws Exception {
    toTheFinalScene();
    Fight four = fight(13, 0);
    // first brought down it walks off and comes back reloaded in palette 801, its life full again
    assertEquals(2, four.views.size());
    assertTrue(four.refilled);
    // then every hundred frames it gathers (41) and drops its modifiers on the hero (13)
    assertTrue(saw(four, 41) && saw(four, 13));
    assertTrue(screen.isStage(3, 4) && GameScreen.level.widgets.size() == 0);
  }

  @Test
  public void a5_theTutorialBossPromptsTheKeysSendsItsWaveCannotKillTheHeroAndUnlocksOnDefeat() throws Exception {
    toTheFinalScene();
    // 5: the intro prompts left, fire, fire; below 80 % the wave (11) prompts right, below 50 %
    // the bonus prompts down; each prompt waited for its key, drawn on the battle HUD
    Fight five = fight(14, 0);
    // Vector.toString of the recorded pictures, in the order they were pressed.
    assertEquals("[2, 0, 0, 3, 4]", five.prompts.toString());
    assertTrue(saw(five, 11) && saw(five, 12));
    // the tutorial level cannot kill the hero
    assertTrue(five.lowestHealth > 0);
    // beaten, back on the map, the unlock saved
    assertTrue(screen.isStage(3, 4));
    SaveData saved = new SaveData();
    // The saved record is read back through SaveData, the same way the game loads it.
    saved.read(new DataInputStream(new ByteArrayInputStream(RenderUtil.loadRecord("playerData"))));
    assertEquals(1, saved.isCleared(2));
  }

  @Test
  public void b_afterTheChapterBossTheResultScreenHandsOutTheRewardAndLeadsOn() throws Exception {
    toTheFinalScene();
    healWithHerbs();
    fight(15, 0);
    // back on the map the boss's flag runs the script that switches to the chapter result
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return screen.getState() == 19;
      }
    }, 100);
    assertTrue(((Number) Player.field(screen, "statAverage")).intValue() >= 0);
    Player.press(Player.FIRE);
    // The result screen's reward leaves at least one inventory cell holding item 501, the herb.
    assertTrue(InventoryMenu.getInstance().findCells(501).size() > 0);
    // on through the scene's portal 2, progress saved on the way
    pressOnWhenLoaded();
    assertTrue(screen.isStage(1, 1));
    // Passing the portal wrote a save record.
    assertTrue(((Boolean) Player.field(SaveManager.class, "hasRecord")).booleanValue());
  }

  @Test
  public void b1_eachStagesSavedResultIsKeptApartForTheChapterResult() {
    SaveData data = new SaveData();
    // Four results under different first keys; each must read back only its own value.
    data.putSpawn(1, 0, 5, 0, 0);
    data.putSpawn(2, 0, 6, 0, 0);
    data.putSpawn(3, 2, 7, 0, 0);
    data.putSpawn(6, 1, 8, 0, 0);
    assertEquals(5, data.getSpawn(1, 0)[0]);
    assertEquals(7, data.getSpawn(3, 2)[0]);
  }

  @Test
  public void c_theLastBossEndsTheGameTheEndingAndCreditsRunBackToTheTitle() throws Exception {
    toTheFinalScene();
    healWithHerbs();
    fight(16, 0);
    // the ending entered: the records erased, then its phases begun
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        // State 20 alone is not enough; endingPhase above 0 shows the ending phases have begun.
        return canvas.getState() == 20 && ((Number) Player.field(canvas, "endingPhase")).intValue() > 0;
      }
    }, 100);
    // Entering the ending erased the save records.
    assertFalse(((Boolean) Player.field(SaveManager.class, "hasRecord")).booleanValue());
    // the ending text scrolls by, then the credits rise and wait for a key
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        // The credits stop rising at creditsStopY, in phase 2, where they wait for a key.
        return ((Number) Player.field(canvas, "endingPhase")).intValue() == 2
            && ((Number) Player.field(canvas, "creditsY")).intValue() == ((Number) Player.field(MainCanvas.class, "creditsStopY")).intValue();
      }
    }, 600);
    // a key at the credits goes back to the title menu
    Player.press(Player.FIRE);
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return canvas.getState() == 5;
      }
    }, 100);
  }
}
