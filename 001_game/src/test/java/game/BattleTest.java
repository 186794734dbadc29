package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import a.a.c.b.Player;
import game.actor.Chaser;
import game.actor2.BattleScene;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The battle jobs: an encounter leads into the battle stage, the fight, the reward and back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
  static MainCanvas canvas;
  static GameScreen screen;

  @BeforeClass
  public static void start() throws Exception {
    Player.start("game.GameMidlet", null);
    canvas = MainCanvas.getInstance();
    screen = GameScreen.getInstance();
  }

  static void waitScreen(final int state, int frames) throws Exception {
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return canvas.getState() == 8 && screen.getState() == state;
      }
    }, frames);
  }

  @Test
  public void a_anEncounterLoadsTheBattleStageAndShowsTheBanner() throws Exception {
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return canvas.getState() == 2;
      }
    }, 400);
    Player.press(Player.SOFT_LEFT);
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return canvas.getState() == 5;
      }
    }, 400);
    // the encounter a map chaser starts on touch: battle stage 7_1, enemy group 2, layout 1, reward package 1
    Chaser chaser = new Chaser();
    chaser.facing2 = 7;
    chaser.group = 1;
    chaser.speed = 2;
    chaser.damage = 1;
    chaser.patrolRange = 1;
    screen.setQuest(chaser);
    screen.changeStageFlag(7, 1, true);
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        return screen.getState() == 1 && ((Byte) Player.field(screen, "loadStep")).intValue() == 100;
      }
    }, 100);
    Player.press(Player.FIRE);
    waitScreen(32, 100);
    waitScreen(2, 100);
    assertEquals(2, GameScreen.level.actors.size());
    assertTrue(screen.tutorialMode);
  }

  /** Walks to the nearest enemy (DOWN walks right here) and holds the attack key on it, until all are down. */
  static void fightUntilCleared(int rounds) throws Exception {
    BattleScene hero = BattleScene.getInstance();
    for (int i = 0; i < rounds && GameScreen.level.actors.size() + GameScreen.level.widgets.size() > 0; i++) {
      game.actor2.Actor enemy = (game.actor2.Actor) (GameScreen.level.actors.size() > 0
          ? GameScreen.level.actors.elementAt(0) : GameScreen.level.widgets.elementAt(0));
      if (Math.abs(enemy.getX() - hero.getX()) > 30) {
        Player.hold(enemy.getX() > hero.getX() ? Player.DOWN : Player.UP, 4);
      } else {
        Player.hold(Player.FIRE, 8);
      }
    }
  }

  @Test
  public void b_combosKillBothEnemiesThenTheRewardIsTakenWithItsExperience() throws Exception {
    BattleScene hero = BattleScene.getInstance();
    int exp = hero.damageMeter.getCurrentCount();
    fightUntilCleared(100);
    assertEquals(0, GameScreen.level.actors.size());
    waitScreen(30, 300);
    Player.press(Player.FIRE);
    assertTrue(hero.damageMeter.getCurrentCount() > exp || hero.world.level > 1);
  }
}
