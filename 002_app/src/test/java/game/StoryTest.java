/*
 * Plays one story through the running game, with each test picking up the static screen and game
 * handles and the state the test before it left, so the name prefixes a to e fix the order under
 * NAME_ASCENDING. start launches the midlet, waits for screen state 5, then presses fire and
 * presses on through loading. The tests then drive the player with presses and held frames and
 * check switches, map indices, the saved index and flag, the script and the screen states.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ui.Player;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From New game through the trigger, the door, Continue and the boss to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
  private static GameScreen screen;
  private static GameMain game;

  @BeforeClass
  public static void start() throws Exception {
    Player.start("game.MainMidlet");
    screen = GameScreen.getInstance();
    game = GameMain.getInstance();
    Play.waitScreen(5);
    Player.press(Player.FIRE);
    Play.pressOnThroughLoading();
  }

  /** Walks right, a frame at a time, until the condition holds. */
  private static void walkRightUntil(Player.Condition condition) throws InterruptedException {
    // The 200-frame cap turns a condition that never holds into the failing assertion below
    // instead of a hang.
    for (int i = 0; i < 200 && !condition.holds(); i++) {
      Player.hold(Player.RIGHT, 1);
    }
    assertTrue(condition.holds());
  }

  private static Switch switchOne() {
    return (Switch) game.switches.elementAt(0);
  }

  @Test
  public void a_theTriggerRunsItsEventsAndTextBox() throws Exception {
    assertFalse(switchOne().isOn());
    walkRightUntil(new Player.Condition() {
      public boolean holds() {
        return game.isTextOpen();
      }
    });
    Player.frames(4);
    short x = game.player.posX;
    Player.press(Player.FIRE);
    assertTrue(game.isTextOpen());
    Player.press(Player.SOFT_RIGHT);
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return !game.isTextOpen() && switchOne().isOn();
      }
    }, 100);
    // The player must end exactly 40 past where it stood before fire, so 100 becomes 140.
    assertEquals(x + 40, game.player.posX);
    Player.frames(10);
    assertTrue(switchOne().isOn());
    // the item lying on the way went into the bag
    assertTrue(((java.util.Vector) Player.field(GameMenu.getInstance(), "items")).contains(new Integer(2)));
  }

  @Test
  public void b_theDoorRecordsTheLevelAndLeadsToTheNextMap() throws Exception {
    // a player template of map 1 (a record of 15 bytes) is not kept on map 2, which has none
    game.readPlayers(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0})));
    walkRightUntil(new Player.Condition() {
      public boolean holds() {
        return game.getState() == 5;
      }
    });
    // Reaching the door sets savedIndex to 2 and savedFlag before the next map loads.
    assertEquals(2, GameMain.savedIndex);
    assertTrue(GameMain.savedFlag);
    Play.pressOnThroughLoading();
    assertEquals(2, game.mapIndex);
    assertNotNull(game.script);
    assertEquals(0, game.playerEntities.size());
  }

  @Test
  public void c_continueResumesOnTheRecordedMap() throws Exception {
    Play.backToTheMainMenu();
    // Right then fire takes the main-menu entry beside the first, which must load group 1, map 2.
    Player.press(Player.RIGHT);
    Player.press(Player.FIRE);
    Play.pressOnThroughLoading();
    assertEquals(1, game.mapGroup);
    assertEquals(2, game.mapIndex);
  }

  @Test
  public void d_theBossCanBeBeatenAndTheEndingScrollsBackToTheMenu() throws Exception {
    final ActionScript boss = game.script;
    int hp = boss.hp;
    // At most 600 rounds; the loop stops as soon as the screen reaches state 20.
    for (int i = 0; i < 600 && screen.getState() != 20; i++) {
      int toward = boss.posX < game.player.posX ? Player.LEFT : Player.RIGHT;
      // Farther than 20 pixels it only closes in; within 20 it taps toward the boss and fires.
      if (Math.abs(boss.posX - game.player.posX) > 20) {
        Player.hold(toward, 1);
      } else {
        // a tap toward the boss turns the player to face it
        Player.hold(toward, 1);
        Player.press(Player.FIRE);
      }
    }
    assertEquals(20, screen.getState());
    assertTrue(boss.dead);
    // Beating the boss clears savedFlag.
    assertFalse(GameMain.savedFlag);
    Player.frames(60);
    // After 60 frames of the ending, fire must return the screen to state 5.
    Player.press(Player.FIRE);
    Play.waitScreen(5);
  }

  @Test
  public void e_aNewGameOverTheSaveStartsMapOneWithoutTheBossStagesTrack() throws Exception {
    Player.press(Player.FIRE);
    // With the test before having returned to the menu, fire leads to state 31, and the second
    // fire goes on to map 1 with no script.
    assertEquals(31, screen.getState());
    Player.press(Player.FIRE);
    Play.pressOnThroughLoading();
    assertEquals(1, game.mapIndex);
    assertNull(game.script);
  }
}
