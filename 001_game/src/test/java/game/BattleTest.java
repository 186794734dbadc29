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
}
