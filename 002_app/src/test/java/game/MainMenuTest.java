/*
 * Walks the front-end screens in the order a player meets them, on one running MIDlet.
 * NAME_ASCENDING makes the tests run in name order, and most leave the screen at the main menu,
 * state 5, for the next. For example, d_ sorts before da_ because '_' comes before 'a'. Keys go in
 * through Player, and private fields are read by reflection. The later tests write, wipe and
 * reload the save record.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.ui.GridCursor;
import app.ui.Player;
import app.ui.RenderUtil;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs before play, from the MIDlet's start, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
  private static GameScreen screen;

  @BeforeClass
  public static void start() throws Exception {
    Player.start("game.MainMidlet");
    screen = GameScreen.getInstance();
  }

  /**
   * Fails after 300 frames if the screen never reaches the state.
   */
  private static void waitState(final int state) throws InterruptedException {
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return screen.getState() == state;
      }
    }, 300);
  }

  private static int cursor() throws Exception {
    return ((GridCursor) Player.field(screen, "mainMenu")).cursor;
  }

  /** Walks the main menu to the item with this code and activates it. */
  private static void choose(int code) throws Exception {
    // mainItems gives the item code at each cursor position. The loop steps right until it finds
    // the code, relying on RIGHT wrapping round the menu.
    byte[] items = (byte[]) Player.field(screen, "mainItems");
    while (items[cursor()] != code) {
      Player.press(Player.RIGHT);
    }
    Player.press(Player.FIRE);
  }

  @Test
  public void a_firstScreenLogosAndLoadingReachTheMainMenu() throws Exception {
    waitState(5);
    // The menu opens with the cursor on position 0.
    assertEquals(0, cursor());
  }

  @Test
  public void b_leftAndRightWalkTheItemsRound() throws Exception {
    Player.press(Player.LEFT);
    // Left from 0 wraps to 6, so the menu has seven positions. Two rights then go 6, 0, 1.
    assertEquals(6, cursor());
    Player.press(Player.RIGHT);
    Player.press(Player.RIGHT);
    assertEquals(1, cursor());
  }

  @Test
  public void c_continueWithoutASaveShowsTheNotice() throws Exception {
    assertFalse(GameMain.savedFlag);
    // With no save, code 1 shows notice state 31, and fire on it returns to 5.
    choose(1);
    assertEquals(31, screen.getState());
    Player.press(Player.FIRE);
    assertEquals(5, screen.getState());
  }

  @Test
  public void d_settingsToggleVibrationAndKeepIt() throws Exception {
    assertTrue(GameMain.vibrationOn);
    choose(2);
    // Right switches vibration off in settings state 9, and the right soft key leaves and applies
    // it.
    assertEquals(9, screen.getState());
    Player.press(Player.RIGHT);
    Player.press(Player.SOFT_RIGHT);
    assertEquals(5, screen.getState());
    assertFalse(GameMain.vibrationOn);
    choose(2);
    // Reopening settings shows the stored off value in the screen's own field.
    assertEquals(Boolean.FALSE, Player.field(screen, "vibrationOn"));
    Player.press(Player.LEFT);
    Player.press(Player.SOFT_RIGHT);
    assertTrue(GameMain.vibrationOn);
  }

  @Test
  public void da_vibrationSetOffStaysOffThroughNewGamesLoading() throws Exception {
    choose(2);
    Player.press(Player.RIGHT);
    Player.press(Player.SOFT_RIGHT);
    choose(0);
    // Starts a new game with vibration off, checks that loading did not turn it back on, and
    // returns to the menu.
    Play.pressOnThroughLoading();
    assertFalse(GameMain.vibrationOn);
    // back to the main menu through the pause menu
    Play.backToTheMainMenu();
  }

  @Test
  public void e_helpTurnsPagesAndScrolls() throws Exception {
    choose(3);
    assertEquals(10, screen.getState());
    Player.press(Player.LEFT);
    // Left on the first help page stays at page 0; the field is a byte, hence the cast.
    assertEquals((byte) 0, Player.field(screen, "pageIndex"));
    Player.press(Player.RIGHT);
    assertEquals((byte) 1, Player.field(screen, "pageIndex"));
    int offset = GameMain.messageBlock.getOffset();
    Player.frames(3);
    // The help text scrolls on its own, so its offset changes within three frames.
    assertNotEquals(offset, GameMain.messageBlock.getOffset());
    Player.press(Player.SOFT_RIGHT);
    assertEquals(5, screen.getState());
  }

  @Test
  public void f_aboutShowsTheCreditsAndCancelReturns() throws Exception {
    choose(4);
    assertEquals(11, screen.getState());
    Player.press(Player.SOFT_RIGHT);
    assertEquals(5, screen.getState());
  }

  @Test
  public void g_item5OpensThePortalViewAndCancelLeavesIt() throws Exception {
    choose(5);
    assertEquals(33, screen.getState());
    Player.press(Player.SOFT_RIGHT);
    assertEquals(5, screen.getState());
  }

  @Test
  public void g_item8ShowsThePortalViewAndCancelLeavesIt() throws Exception {
    choose(8);
    assertEquals(33, screen.getState());
    // Code 8 opens the same state 33 as code 5, with the web view marked loaded.
    assertEquals(Boolean.TRUE, Player.field(screen.webView, "loaded"));
    Player.press(Player.SOFT_RIGHT);
    assertEquals(5, screen.getState());
  }

  @Test
  public void h_hidingPausesAndOnlyCancelResumes() throws Exception {
    Player.hide();
    Player.show();
    // Hiding and showing pauses the screen. Fire leaves it paused, and only the right soft key
    // resumes.
    assertEquals(Boolean.TRUE, Player.field(screen, "paused"));
    Player.press(Player.FIRE);
    assertEquals(Boolean.TRUE, Player.field(screen, "paused"));
    assertEquals(5, screen.getState());
    Player.press(Player.SOFT_RIGHT);
    assertEquals(Boolean.FALSE, Player.field(screen, "paused"));
  }

  @Test
  public void i_newGameWithASaveWarnsAndConfirmWipesIt() throws Exception {
    GameMain.savedFlag = true;
    // Writes a save with the flag set, so New game asks first. The right soft key cancels and fire
    // confirms into state 8.
    GameMain.writeSave();
    choose(0);
    assertEquals(31, screen.getState());
    Player.press(Player.SOFT_RIGHT);
    assertEquals(5, screen.getState());
    choose(0);
    Player.press(Player.FIRE);
    assertEquals(8, screen.getState());
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RenderUtil.loadRecord("save")));
    // The boolean after the first eight bytes of the record is read as the wiped saved flag.
    saved.skipBytes(8);
    assertFalse(saved.readBoolean());
  }

  @Test
  public void j_theSaveRecordKeepsProgressTheBagAndVibration() throws Exception {
    // Writes known values, overwrites every one, then loads them back. The bag holding id 2 must
    // come back with one item.
    GameMain.saveHp = 7;
    GameMain.savedGroup = 2;
    GameMain.savedIndex = 3;
    GameMain.savedFlag = true;
    GameMain.vibrationOn = false;
    GameMenu.getInstance().reset();
    GameMenu.getInstance().add(2);
    GameMain.writeSave();
    GameMain.saveHp = 0;
    GameMain.savedGroup = 1;
    GameMain.savedFlag = false;
    GameMain.vibrationOn = true;
    GameMenu.getInstance().reset();
    GameMain.loadSave();
    assertEquals(7, GameMain.saveHp);
    assertEquals(2, GameMain.savedGroup);
    assertEquals(3, GameMain.savedIndex);
    assertTrue(GameMain.savedFlag);
    assertFalse(GameMain.vibrationOn);
    assertEquals(1, ((java.util.Vector) Player.field(GameMenu.getInstance(), "items")).size());
  }
}
