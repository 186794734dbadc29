/*
 * Drives the MIDlet through the Player harness from launch to the title menu and then through each
 * of its entries, checking MainCanvas state codes as keys are pressed. The tests run in name order
 * and share one running MIDlet, so each test starts on the screen the one before it left. choose
 * turns the carousel to a menu item code and selects it, and NewGameTest reuses choose and
 * waitState after setting canvas.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import a.a.c.b.Player;
import game.battle.RingSelector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs from the MIDlet's start to the title menu, on the shipped channel, as a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
  /**
   * NewGameTest also sets this field, because waitState and cursor read it.
   */
  static MainCanvas canvas;

  @BeforeClass
  public static void start() throws Exception {
    Player.start("game.GameMidlet", null);
    canvas = MainCanvas.getInstance();
  }

  /**
   * Waits up to 400 frames for the canvas to reach the given state code.
   */
  static void waitState(final int state) throws Exception {
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return canvas.getState() == state;
      }
    }, 400);
  }

  /**
   * Reads the carousel position from the private mainMenuRing field by reflection.
   */
  static int cursor() throws Exception {
    return ((RingSelector) Player.field(canvas, "mainMenuRing")).getCursor();
  }

  /** Turns the carousel to the item with this code and selects it. */
  static void choose(int code) throws Exception {
    // The loop runs at most items.length times, so a code that is not in the array stops after one
    // full turn, and then the assertEquals below fails.
    byte[] items = (byte[]) Player.field(MainCanvas.class, "mainMenuItems");
    for (int i = 0; i < items.length && items[cursor()] != code; i++) {
      Player.press(Player.RIGHT);
      // Each turn waits, up to 30 frames, for menuScrollState to read 1 before cursor() is checked
      // again.
      Player.waitFor(new Player.Condition() {
        public boolean holds() throws Exception {
          return ((Byte) Player.field(canvas, "menuScrollState")).byteValue() == 1;
        }
      }, 30);
    }
    assertEquals(code, items[cursor()]);
    Player.press(Player.SOFT_LEFT);
  }

  @Test
  public void a_soundQuestionYesThenLoadingAndIntroReachTheTitleMenu() throws Exception {
    // State 2 is the sound question. Answering yes sets volume to 60, and the game then goes on to
    // the title menu, state 5, with the cursor on index 0.
    waitState(2);
    Player.press(Player.SOFT_LEFT);
    assertEquals(60, SaveManager.volume);
    waitState(5);
    assertEquals(0, cursor());
  }

  @Test
  public void b_leftAndRightTurnTheCarousel() throws Exception {
    // Twelve frames let each turn finish. Right moves 0 to 1, and two lefts move 1 to 0 and then
    // wrap around to 5.
    Player.press(Player.RIGHT);
    Player.frames(12);
    assertEquals(1, cursor());
    Player.press(Player.LEFT);
    Player.frames(12);
    Player.press(Player.LEFT);
    Player.frames(12);
    assertEquals(5, cursor());
  }

  @Test
  public void c_continueWithoutASaveShowsTheNotice() throws Exception {
    // Code 3 is Continue. With no record it shows notice state 27, and the left soft key leaves
    // it.
    choose(3);
    assertEquals(27, canvas.getState());
    Player.press(Player.SOFT_LEFT);
    assertEquals(5, canvas.getState());
  }

  @Test
  public void d_settingsChangeVibrationAndVolumeAndKeepThem() throws Exception {
    choose(5);
    assertEquals(9, canvas.getState());
    // After right, down, right, vibration is off and volume has risen from 60 to 64. Opening
    // settings again and leaving at once keeps both values.
    Player.press(Player.RIGHT);
    Player.press(Player.DOWN);
    Player.press(Player.RIGHT);
    Player.press(Player.SOFT_RIGHT);
    assertEquals(5, canvas.getState());
    assertFalse(SaveManager.vibrationEnabled);
    assertEquals(64, SaveManager.volume);
    choose(5);
    Player.press(Player.SOFT_RIGHT);
    assertFalse(SaveManager.vibrationEnabled);
    assertEquals(64, SaveManager.volume);
  }

  @Test
  public void e_helpTurnsPages() throws Exception {
    choose(7);
    assertEquals(10, canvas.getState());
    Object help = Player.field(canvas, "helpMenu");
    Player.press(Player.RIGHT);
    // pageIndex is private, so it is read by reflection. Each side key moves it one page.
    assertEquals(1, ((Number) Player.field(help, "pageIndex")).intValue());
    Player.press(Player.LEFT);
    assertEquals(0, ((Number) Player.field(help, "pageIndex")).intValue());
    Player.press(Player.SOFT_RIGHT);
    assertEquals(5, canvas.getState());
  }

  @Test
  public void f_aboutOpensAndReturns() throws Exception {
    choose(9);
    assertEquals(11, canvas.getState());
    assertNotNull(Player.field(canvas, "aboutMenu"));
    Player.press(Player.SOFT_RIGHT);
    assertEquals(5, canvas.getState());
  }

  @Test
  public void g_hidingPausesAndTheResumeKeyResumes() throws Exception {
    // Hiding and then showing the MIDlet leaves the canvas paused. A direction key does not
    // unpause it, but the right soft key does.
    Player.hide();
    Player.show();
    assertTrue(canvas.paused);
    Player.press(Player.RIGHT);
    assertTrue(canvas.paused);
    Player.press(Player.SOFT_RIGHT);
    assertFalse(canvas.paused);
    assertEquals(5, canvas.getState());
  }

  @Test
  public void h_exitPromptNoReturnsAndYesEndsTheMidlet() throws Exception {
    // Code 11 opens the exit prompt, state 13. The right soft key answers no, and the left soft
    // key answers yes.
    choose(11);
    assertEquals(13, canvas.getState());
    Player.press(Player.SOFT_RIGHT);
    assertEquals(5, canvas.getState());
    choose(11);
    Player.press(Player.SOFT_LEFT);
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        // the ended MIDlet has stopped the game loop
        java.lang.reflect.Field loop = a.a.c.b.GameCanvas.class.getDeclaredField("renderThread");
        loop.setAccessible(true);
        return loop.get(canvas) == null;
      }
    }, 50);
  }
}
