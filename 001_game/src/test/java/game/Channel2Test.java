/*
 * Starts the game under the test player from a JAD file with channel 2, and runs the title flow in
 * one shared game: the splash at state 32, menu entries 17 and 11, which open state 33 and return
 * to 5 on SOFT_RIGHT, and a restart. The tests run in name order, and each starts where the
 * previous one left the canvas.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import a.a.c.b.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The channel-only jobs: the MIDlet attribute Channel: 2 shows the splash and the portal items. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Channel2Test {
  /**
   * Made absolute so the player finds the JAD whatever the working directory.
   */
  private static final String JAD = new java.io.File("target/test-classes/channel2.jad").getAbsolutePath();

  @BeforeClass
  public static void start() throws Exception {
    Player.start("game.GameMidlet", JAD);
    // TitleMenuTest's waitState and choose read this static canvas, so it is set before them and
    // set again after the restart.
    TitleMenuTest.canvas = MainCanvas.getInstance();
  }

  @Test
  public void a_theSplashWaitsAndYesTurnsTheSoundOn() throws Exception {
    assertEquals(2, GameConfig.channel);
    TitleMenuTest.waitState(32);
    // Still in state 32 after five more frames, the splash is shown to wait for a key.
    Player.frames(5);
    assertEquals(32, MainCanvas.getInstance().getState());
    Player.press(Player.SOFT_LEFT);
    TitleMenuTest.waitState(5);
    assertTrue(SaveManager.volume > 0);
  }

  @Test
  public void b_moreGamesShowsThePortalAndBackReturns() throws Exception {
    TitleMenuTest.choose(17);
    assertEquals(33, MainCanvas.getInstance().getState());
    assertEquals(Boolean.TRUE, Player.field(MainCanvas.getInstance().webPanel, "loaded"));
    Player.press(Player.SOFT_RIGHT);
    assertEquals(5, MainCanvas.getInstance().getState());
  }

  @Test
  public void c_exitShowsThePortalAndBackReturns() throws Exception {
    TitleMenuTest.choose(11);
    assertEquals(33, MainCanvas.getInstance().getState());
    Player.press(Player.SOFT_RIGHT);
    assertEquals(5, MainCanvas.getInstance().getState());
  }

  @Test
  public void d_leavingAndStartingAgainTheSplashTakesNo() throws Exception {
    TitleMenuTest.choose(11);
    Player.press(Player.SOFT_LEFT);
    // A fresh start on the same JAD brings the splash back, where SOFT_RIGHT leaves the volume at
    // 0.
    Player.restart("game.GameMidlet", JAD);
    TitleMenuTest.canvas = MainCanvas.getInstance();
    TitleMenuTest.waitState(32);
    Player.press(Player.SOFT_RIGHT);
    TitleMenuTest.waitState(5);
    assertEquals(0, SaveManager.volume);
  }
}
