package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import a.a.c.b.Player;
import app.screen.InventoryMenu;
import game.actor2.Actor;
import game.actor2.BattleScene;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The fight itself, as a player plays it: moves, skills, items, enemies' blows, the reward, death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
  static MainCanvas canvas;
  static GameScreen screen;
  static BattleScene hero;

  @BeforeClass
  public static void start() throws Exception {
    // a new game, on the first map
    NewGameTest.start();
    canvas = NewGameTest.canvas;
    new NewGameTest().a_newGameLoadsTheStageShowsATipAndWaitsForAKey();
    screen = GameScreen.getInstance();
    BattleTest.canvas = canvas;
    BattleTest.screen = screen;
    hero = BattleScene.getInstance();
    encounter();
  }

  /** A map chaser touches the hero (battle stage 7_1, enemy group 2, layout 1, reward package 1). */
  static void encounter() throws Exception {
    game.actor.Chaser chaser = new game.actor.Chaser();
    chaser.facing2 = 7;
    chaser.group = 1;
    chaser.speed = 2;
    chaser.damage = 1;
    chaser.patrolRange = 1;
    screen.setQuest(chaser);
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        return screen.getState() == 1 && ((Byte) Player.field(screen, "loadStep")).intValue() == 100;
      }
    }, 200);
    Player.press(Player.FIRE);
    BattleTest.waitScreen(32, 100);
    BattleTest.waitScreen(2, 100);
    assertTrue(screen.tutorialMode);
  }

  static void down(int key) {
    a.a.c.b.GameCanvas.inputHandler.keyPressed(key);
  }

  static void up(int key) {
    a.a.c.b.GameCanvas.inputHandler.keyReleased(key);
  }

  static void waitHero(final int state, int frames) throws Exception {
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return hero.getState() == state;
      }
    }, frames);
  }

  static Actor enemy() {
    return (Actor) GameScreen.level.actors.elementAt(0);
  }

  /** Walks until the first enemy is within reach (DOWN walks right, UP left, in battle). */
  static void walkToEnemy() throws Exception {
    for (int i = 0; i < 40 && Math.abs(enemy().getX() - hero.getX()) > 30; i++) {
      Player.hold(enemy().getX() > hero.getX() ? Player.DOWN : Player.UP, 3);
    }
  }

  @Test
  public void b_walkDashBlockAndComboAttack() throws Exception {
    int x = hero.getX();
    down(Player.DOWN);
    waitHero(2, 20);
    Player.frames(4);
    up(Player.DOWN);
    assertTrue(hero.getX() > x);
    waitHero(1, 20);
    // a double tap dashes
    down(Player.UP);
    up(Player.UP);
    Player.frames(1);
    down(Player.UP);
    waitHero(14, 10);
    up(Player.UP);
    waitHero(1, 40);
    // holding the block key guards
    down(Player.RIGHT);
    waitHero(34, 10);
    up(Player.RIGHT);
    waitHero(1, 10);
    // a held attack on an enemy chains the combo and counts it
    walkToEnemy();
    final Actor target = enemy();
    final int life = target.getStartX();
    down(Player.FIRE);
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        return hero.getState() == 4 || hero.getState() == 42;
      }
    }, 60);
    up(Player.FIRE);
    // (an enemy's blow resets the running count; the best count keeps it)
    assertTrue(hero.maxCombo >= 2);
    assertTrue(target.getStartX() < life);
    // the enemy's life bar shows the one hit, until it falls
    assertTrue(Player.field(GameScreen.class, "focusActor") != null || !target.canChangeDirection());
    waitHero(1, 60);
  }

  /** Casts skill n (1-based) with its key: it costs energy, plays through and then cools down. */
  static void castAndCoolDown(int key, final int n) throws Exception {
    final game.battle.skill.Tower skill = BattleScene.skills[n - 1];
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return skill.isBuildDone() && (hero.getState() == 1 || hero.getState() == 33) && screen.getState() == 2;
      }
    }, 100);
    hero.energy.fill();
    int energy = hero.energy.getValue();
    Player.press(key);
    assertEquals(energy - skill.getDisplayLevel(), hero.energy.getValue());
    assertTrue(!skill.isBuildDone());
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return !hero.skillActive && screen.getState() == 2;
      }
    }, 200);
    // while it cools down the key does nothing
    energy = hero.energy.getValue();
    Player.press(key);
    assertEquals(energy, hero.energy.getValue());
  }

  @Test
  public void c_theSkillKeysCastTheSkillsWhichThenCoolDown() throws Exception {
    // a new game knows skills 1 and 3; the others come as skills level up, here at once
    for (int i = 0; i < 5; i++) {
      BattleScene.skills[i].markBuilt();
    }
    castAndCoolDown(javax.microedition.lcdui.Canvas.KEY_STAR, 1);
    castAndCoolDown(javax.microedition.lcdui.Canvas.KEY_POUND, 2);
    // with a weapon of the other type (tier 1) the same keys cast skills 3 and 4
    hero.scene.put(Level.createEvent(2));
    hero.onStop();
    castAndCoolDown(javax.microedition.lcdui.Canvas.KEY_STAR, 3);
    castAndCoolDown(javax.microedition.lcdui.Canvas.KEY_POUND, 4);
    hero.scene.put(Level.createEvent(1));
    hero.onStop();
    // the finishing move grabs the enemy in front, throws it and lets it fall back in: its life is
    // held at 1 while the cinematic runs, so even an enemy at its last point lands
    walkToEnemy();
    for (int i = 0; i < GameScreen.level.actors.size(); i++) {
      ((lib.engine.core.stat.Resource) Player.field(GameScreen.level.actors.elementAt(i), "moveQueue")).setValue(1);
    }
    castAndCoolDown(javax.microedition.lcdui.Canvas.KEY_NUM0, 5);
  }

  @Test
  public void d_enemiesStrikeBackAndTheHeroIsHurt() throws Exception {
    hero.health.fill();
    final int life = hero.health.getValue();
    final int hurts = GameScreen.savedHp;
    // standing still beside them, the hero takes their blows: the hurt state and the red border
    final boolean[] border = new boolean[1];
    Player.Condition hurt = new Player.Condition() {
      public boolean holds() throws Exception {
        border[0] |= ((Short) Player.field(screen, "waveTimer")).shortValue() > 0;
        return hero.health.getValue() < life && border[0];
      }
    };
    for (int i = 0; i < 15 && !hurt.holds(); i++) {
      walkToEnemy();
      for (int k = 0; k < 20 && !hurt.holds(); k++) {
        Player.frames(1);
      }
    }
    assertTrue(hurt.holds());
    assertTrue(GameScreen.savedHp > hurts);
  }

  @Test
  public void e_theQuickItemKeyUsesThePotionBoundToIt() throws Exception {
    InventoryMenu.getInstance().tryAdd(Level.createEvent(501), 2);
    GameScreen.slotItemA = ((app.screen.GridCell) InventoryMenu.getInstance().findCells(501).elementAt(0)).getItem();
    hero.health.setValue(10);
    Player.press(javax.microedition.lcdui.Canvas.KEY_NUM1);
    // the herb heals 50 (an enemy's blow may land meanwhile)
    assertTrue(hero.health.getValue() > 40);
    assertEquals(1, ((app.screen.GridCell) InventoryMenu.getInstance().findCells(501).elementAt(0)).getCount());
  }

  @Test
  public void f_theFallenPayTheirDropsAndTheRewardGoesHomeInTheBag() throws Exception {
    int herbs = InventoryMenu.getInstance().findCells(501).size() == 0 ? 0
        : ((app.screen.GridCell) InventoryMenu.getInstance().findCells(501).elementAt(0)).getCount();
    int exp = hero.damageMeter.getCurrentCount();
    int level = hero.world.level;
    int gold = hero.gold;
    BattleTest.fightUntilCleared(100);
    assertEquals(0, GameScreen.level.actors.size());
    // the fallen drop their experience and coins into the take, and the reward package shows
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        return ((Integer) Player.field(screen, "rewardCountdown")).intValue() > 0;
      }
    }, 200);
    app.quest.ChoiceList reward = (app.quest.ChoiceList) Player.field(screen, "choiceList");
    assertTrue(reward.countA > 0 && reward.countB > 0);
    assertEquals(1, reward.getItems().length);
    BattleTest.waitScreen(30, 200);
    Player.press(Player.FIRE);
    // back on the map the reward was taken: coins, experience (or a level) and the herb in the bag
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        return screen.getState() == 1 && ((Byte) Player.field(screen, "loadStep")).intValue() == 100;
      }
    }, 300);
    Player.press(Player.FIRE);
    BattleTest.waitScreen(2, 200);
    assertTrue(!screen.tutorialMode);
    assertTrue(hero.gold > gold);
    assertTrue(hero.damageMeter.getCurrentCount() > exp || hero.world.level > level);
    assertEquals(herbs + 1, ((app.screen.GridCell) InventoryMenu.getInstance().findCells(501).elementAt(0)).getCount());
  }

  /** With one life point left the hero stands by the enemies until they strike him down. */
  static void fallInBattle() throws Exception {
    hero.health.setValue(1);
    walkToEnemy();
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return hero.getState() == 27 || screen.getState() != 2;
      }
    }, 400);
  }

  @Test
  public void g_struckDownTheHeroIsOfferedTheReviveItemAndFightsOn() throws Exception {
    encounter();
    InventoryMenu.getInstance().tryAdd(Level.createEvent(510), 1);
    fallInBattle();
    BattleTest.waitScreen(6, 50);
    Player.press(Player.SOFT_LEFT);
    BattleTest.waitScreen(2, 50);
    assertTrue(screen.tutorialMode);
    assertEquals(0, InventoryMenu.getInstance().findCells(510).size());
    assertTrue(hero.health.getValue() > hero.health.getMax() / 2);
    Player.frames(20);
    assertTrue(hero.getState() != 27 && !hero.isActive());
  }

  @Test
  public void h_givingUpLeadsBackToTown() throws Exception {
    InventoryMenu.getInstance().tryAdd(Level.createEvent(510), 1);
    fallInBattle();
    BattleTest.waitScreen(6, 50);
    Player.press(Player.SOFT_RIGHT);
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        return screen.getState() == 1 && ((Byte) Player.field(screen, "loadStep")).intValue() == 100;
      }
    }, 300);
    Player.press(Player.FIRE);
    BattleTest.waitScreen(2, 200);
    assertTrue(!screen.tutorialMode);
    assertEquals(1, screen.chapter);
    assertEquals(1, screen.section);
  }
}
