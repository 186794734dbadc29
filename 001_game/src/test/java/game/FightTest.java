package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import a.a.c.b.Player;
import app.screen.InventoryMenu;
import game.actor2.Actor;
import game.actor2.BattleScene;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fight, as a player plays it from a new game: the wolves of the first map (chaser 20: battle
 * stage 7_1, enemy group 1, layout 1, reward package 1), moves, skills, the quick item, the
 * reward, the tier-1 weapon bought in the shop, and being struck down.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
  /**
   * Shared by every test, which run in name order on one game, each continuing from the last.
   */
  static GameScreen screen;
  static BattleScene hero;

  @BeforeClass
  public static void start() throws Exception {
    NewGameTest.startOnTheFirstMap();
    join();
  }

  /** Points these helpers at the running game, for the other tests that fight. */
  static void join() {
    screen = GameScreen.getInstance();
    hero = BattleScene.getInstance();
  }

  static void down(int key) {
    // Raw press and release, so a key can be held or tapped across chosen frames; the double tap
    // below depends on this.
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

  /** The first enemy standing, or null once the battle holds none (read from a copy, as the game thread may clear it). */
  static Actor enemy() {
    // Copied first, so the emptiness check and the read see the same contents even if the game
    // thread clears the Vector in between.
    java.util.Vector actors = (java.util.Vector) GameScreen.level.actors.clone();
    return actors.isEmpty() ? null : (Actor) actors.elementAt(0);
  }

  /** Walks until the first enemy is within reach (DOWN walks right, UP left, in battle), or none is left. */
  static void walkToEnemy() throws Exception {
    // At most 40 steps of 3 frames.
    for (int i = 0; i < 40; i++) {
      Actor enemy = enemy();
      if (enemy == null || Math.abs(enemy.getX() - hero.getX()) <= 30) {
        break;
      }
      Player.hold(enemy.getX() > hero.getX() ? Player.DOWN : Player.UP, 3);
    }
  }

  /** Walks to the nearest enemy and holds the attack key on it, until all are down. */
  static void fightUntilCleared(int rounds) throws Exception {
    // Minions (actors) are fought before the boss widget.
    for (int i = 0; i < rounds && GameScreen.level.actors.size() + GameScreen.level.widgets.size() > 0; i++) {
      Actor enemy = (Actor) (GameScreen.level.actors.size() > 0
          ? GameScreen.level.actors.elementAt(0) : GameScreen.level.widgets.elementAt(0));
      if (Math.abs(enemy.getX() - hero.getX()) > 30) {
        Player.hold(enemy.getX() > hero.getX() ? Player.DOWN : Player.UP, 4);
      } else {
        Player.hold(Player.FIRE, 8);
      }
    }
  }

  /** Fights the field clear, takes the reward and presses on into the map again. */
  static void winAndGoBack() throws Exception {
    fightUntilCleared(100);
    NewGameTest.waitScreen(30, 300);
    Player.press(Player.FIRE);
    NewGameTest.pressOnWhenLoaded(300, 200);
  }

  /** Walks into the wolves of the first map, once they are back, and into their battle. */
  static void meetTheWolves() throws Exception {
    NewGameTest.walkInto(20, 200);
    NewGameTest.pressOnWhenLoaded(300, 200);
    assertEquals(2, GameScreen.level.actors.size());
    assertTrue(screen.battleStage);
  }

  @Test
  public void a_walkingIntoTheWolvesLoadsTheBattleStageAndShowsTheBanner() throws Exception {
    NewGameTest.walkInto(20, 200);
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        // loadStep 100 marks the stage loaded; the key that presses on is pressed only then.
        return screen.getState() == 1 && ((Byte) Player.field(screen, "loadStep")).intValue() == 100;
      }
    }, 300);
    Player.press(Player.FIRE);
    // The banner (32) shows before play (2).
    NewGameTest.waitScreen(32, 100);
    NewGameTest.waitScreen(2, 100);
    assertEquals(2, GameScreen.level.actors.size());
    assertTrue(screen.battleStage);
  }

  @Test
  public void b_walkDashBlockAndComboAttack() throws Exception {
    int x = hero.getX();
    // Held until the walk state (2), then four more frames, so the hero has moved before the
    // release.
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
    final int life = target.getLife();
    down(Player.FIRE);
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        // 4 and 42 are the attack states a held attack passes through.
        return hero.getState() == 4 || hero.getState() == 42;
      }
    }, 60);
    up(Player.FIRE);
    // (an enemy's blow resets the running count; the best count keeps it)
    assertTrue(hero.maxCombo >= 2);
    assertTrue(target.getLife() < life);
    // the enemy's life bar shows the one hit, until it falls
    assertTrue(Player.field(GameScreen.class, "focusActor") != null || !target.isAlive());
    waitHero(1, 60);
  }

  /** Waits until the skill has cooled down and the hero stands on the ground, free to cast it. */
  static void waitReady(final game.battle.skill.Tower skill) throws Exception {
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        // Ready means cooled down (isBuildDone), standing (1 or 33), action state 1 and the screen
        // in play.
        return skill.isBuildDone() && (hero.getState() == 1 || hero.getState() == 33)
            && hero.getActionState() == 1 && screen.getState() == 2;
      }
    }, 100);
  }

  /**
   * Casts skill n (1-based) with its key, once the hero stands on the ground: it costs energy,
   * plays through and then cools down. A cast that fells the last enemy ends the battle.
   */
  static void castAndCoolDown(int key, final int n) throws Exception {
    final game.battle.skill.Tower skill = BattleScene.skills[n - 1];
    waitReady(skill);
    int energy = hero.energy.getValue();
    Player.press(key);
    // The energy drops by exactly the skill's cost.
    assertEquals(energy - skill.getEnergyCost(), hero.energy.getValue());
    assertTrue(!skill.isBuildDone());
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        // Ends when the cast is over, or when it cleared the battle.
        return !hero.skillActive && (screen.getState() == 2 || GameScreen.level.actors.size() == 0);
      }
    }, 200);
    // The cooldown check needs a battle still going on.
    if (screen.getState() == 2 && GameScreen.level.actors.size() > 0) {
      // while it cools down the key does nothing
      energy = hero.energy.getValue();
      Player.press(key);
      assertEquals(energy, hero.energy.getValue());
    }
  }

  /** In a battle with wolves standing: takes the reward of a won one and walks into the wolves again. */
  static void withWolves() throws Exception {
    if (screen.battleStage && GameScreen.level.actors.size() > 0) {
      return;
    }
    if (screen.battleStage) {
      NewGameTest.waitScreen(30, 300);
      Player.press(Player.FIRE);
      NewGameTest.pressOnWhenLoaded(300, 200);
    }
    meetTheWolves();
  }

  /** Stands by the wolves, battle after battle, until they strike the hero down. */
  static void standUntilStruckDown() throws Exception {
    withWolves();
    // At most 60 rounds; state 27 is the hero struck down.
    for (int i = 0; i < 60 && screen.battleStage && hero.getState() != 27; i++) {
      if (GameScreen.level.actors.size() == 0) {
        withWolves();
      } else {
        walkToEnemy();
        Player.frames(20);
      }
    }
  }

  /** Casts skill n with its key, battle after battle, until it reaches level 3. */
  static void useUpToLevelThree(int key, int n) throws Exception {
    // At most 6 casts, each in a battle with wolves standing.
    for (int i = 0; i < 6 && BattleScene.skills[n - 1].level < 3; i++) {
      withWolves();
      castAndCoolDown(key, n);
    }
    assertEquals(3, BattleScene.skills[n - 1].level);
  }

  @Test
  public void c_enemiesStrikeBackAndTheHeroIsHurt() throws Exception {
    withWolves();
    final int life = hero.health.getValue();
    final int hurts = GameScreen.hitsTaken;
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
    assertTrue(GameScreen.hitsTaken > hurts);
  }

  @Test
  public void d_theFallenPayTheirDropsAndTheRewardGoesHomeInTheBag() throws Exception {
    withWolves();
    int herbs = BagTest.count(501);
    int exp = hero.damageMeter.getCurrentCount();
    int level = hero.world.level;
    int gold = hero.gold;
    fightUntilCleared(100);
    assertEquals(0, GameScreen.level.actors.size());
    // the fallen drop their experience and coins into the take, and the reward package shows
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        // A positive rewardCountdown means the reward package is showing.
        return ((Integer) Player.field(screen, "rewardCountdown")).intValue() > 0;
      }
    }, 200);
    app.quest.ChoiceList reward = (app.quest.ChoiceList) Player.field(screen, "choiceList");
    assertTrue(reward.gold > 0 && reward.experience > 0);
    assertEquals(1, reward.getItems().length);
    NewGameTest.waitScreen(30, 200);
    Player.press(Player.FIRE);
    // back on the map the reward was taken: coins, experience (or a level) and the herb in the bag
    NewGameTest.pressOnWhenLoaded(300, 200);
    assertTrue(!screen.battleStage);
    assertTrue(hero.gold > gold);
    // Experience may be counted anew after a level up, so either increase passes.
    assertTrue(hero.damageMeter.getCurrentCount() > exp || hero.world.level > level);
    assertEquals(herbs + 1, BagTest.count(501));
  }

  @Test
  public void e_theSkillKeysCastTheSkillsAndUsingSkillOneTeachesSkillTwo() throws Exception {
    // a new game knows skills 1 and 3; skill 2 comes with skill 1 at level 3
    assertTrue(!BattleScene.skills[1].isBuilt());
    // n is 1-based. Skill 1 is skills[0], and raising it to level 3 teaches skills[1].
    useUpToLevelThree(Canvas.KEY_STAR, 1);
    assertTrue(BattleScene.skills[1].isBuilt());
    useUpToLevelThree(Canvas.KEY_POUND, 2);
    // the skills' battles pay out too
    withWolves();
    winAndGoBack();
  }

  @Test
  public void f_theTierOneWeaponBoughtAndWornTurnsTheSkillKeysToSkillsThreeAndFour() throws Exception {
    // the stick from the shop of the NPC by the start, worn from the bag
    BagTest.buyFromTheShelf(2, 1);
    assertEquals(1, BagTest.count(2));
    BagTest.openTab(1);
    BagTest.openBag(0);
    BagTest.action(2);
    Player.press(Player.SOFT_LEFT);
    // The first worn slot now holds item 2, the stick.
    assertEquals(2, hero.scene.get(0).definition.id);
    // and the herb goes on the quick slot
    Player.press(Player.UP);
    Player.press(Player.RIGHT);
    Player.press(Player.RIGHT);
    Player.press(Player.DOWN);
    BagTest.action(2);
    assertEquals(501, GameScreen.slotItemA.definition.id);
    // Two presses close the bag and its menu, back to play (state 2).
    Player.press(Player.SOFT_RIGHT);
    Player.press(Player.SOFT_RIGHT);
    NewGameTest.waitScreen(2, 10);

    assertTrue(!BattleScene.skills[3].isBuilt());
    // Raising skills[2] to level 3 teaches skills[3]; raising skills[3] teaches skills[4].
    useUpToLevelThree(Canvas.KEY_STAR, 3);
    assertTrue(BattleScene.skills[3].isBuilt());
    assertTrue(!BattleScene.skills[4].isBuilt());
    useUpToLevelThree(Canvas.KEY_POUND, 4);
  }

  @Test
  public void g_skillsTwoAndFourAtLevelThreeTeachTheFinishingMoveWhichPlaysItsCinematic() throws Exception {
    assertTrue(BattleScene.skills[4].isBuilt());
    withWolves();
    walkToEnemy();
    final boolean[] cinematic = new boolean[1];
    waitReady(BattleScene.skills[4]);
    Player.press(Canvas.KEY_NUM0);
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        // The cinematic (22) must be entered and then left; seeing either alone does not pass.
        cinematic[0] |= screen.getState() == 22;
        return cinematic[0] && screen.getState() != 22;
      }
    }, 300);
  }

  @Test
  public void h_theQuickItemKeyUsesTheHerbBoundToIt() throws Exception {
    withWolves();
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        // Waits until hurt by more than 20, so the herb's healing shows.
        return hero.health.getValue() < hero.health.getMax() - 20 && screen.getState() == 2;
      }
    }, 400);
    int life = hero.health.getValue();
    int herbs = BagTest.count(501);
    Player.press(Canvas.KEY_NUM1);
    // the herb heals 50, up to the maximum (an enemy's blow may land meanwhile)
    assertTrue(hero.health.getValue() > life);
    assertEquals(herbs - 1, BagTest.count(501));
  }

  @Test
  public void i_struckDownWithNoReviveItemTheHeroGivesUpBackToTown() throws Exception {
    standUntilStruckDown();
    NewGameTest.pressOnWhenLoaded(300, 200);
    assertTrue(!screen.battleStage);
    // Giving up returns the hero to chapter 1, section 1.
    assertEquals(1, screen.chapter);
    assertEquals(1, screen.section);
  }

  @Test
  public void j_walkedLongToTheEdgeOfTheOpenSidedArenaTheHeroStaysInsideItOnItsFloor() throws Exception {
    withWolves();
    int floor = hero.getY();
    // UP walks left in battle, on past the side where the arena has no wall
    Player.hold(Player.UP, 100);
    assertTrue(hero.getX() >= 0);
    // The hero stays on or above the starting floor, at a non-negative x.
    assertTrue(hero.getY() <= floor);
  }
}
