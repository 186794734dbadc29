package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import a.a.c.b.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the title menu to the first map, and the jobs on it, as a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
  /**
   * Shared by the tests below, which run in name order and each start where the one before left
   * the game.
   */
  static MainCanvas canvas;
  static GameScreen screen;

  @BeforeClass
  public static void start() throws Exception {
    Player.start("game.GameMidlet", null);
    canvas = MainCanvas.getInstance();
    // TitleMenuTest's wait helpers read its own static canvas, so it has to point at this canvas
    // before waitState is called.
    TitleMenuTest.canvas = canvas;
    // Answers the sound question with the left soft key, as TitleMenuTest does, then waits for the
    // title menu in state 5.
    TitleMenuTest.waitState(2);
    Player.press(Player.SOFT_LEFT);
    TitleMenuTest.waitState(5);
  }

  /** Starts the MIDlet and a new game from the title menu, and presses on into the first map. */
  static void startOnTheFirstMap() throws Exception {
    start();
    // Runs test a's steps directly, so other classes can start on the map; this also sets the
    // static screen.
    new NewGameTest().a_newGameLoadsTheStageShowsATipAndWaitsForAKey();
  }

  /**
   * Walks the hero into the map chaser with this id, a tile a step, until its encounter begins (up
   * to steps steps): from afar across first, then up or down; from a row or two off onto its row
   * first, then across. First waits out the while after a stage load in which no encounter can
   * begin.
   */
  static void walkInto(int chaserId, int steps) throws Exception {
    // The chaser is looked up once; its position is read again on every step because it may move.
    game.actor.Chaser chaser = (game.actor.Chaser) GameScreen.level.getObject(13, 0, chaserId);
    // Waits up to 100 frames for the hero to become solid.
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return GameScreen.level.hero.isSolid();
      }
    }, 100);
    // The loop ends as soon as the screen leaves state 2, which happens when the encounter has
    // begun.
    for (int i = 0; i < steps && GameScreen.getInstance().getState() == 2; i++) {
      game.actor2.Actor walker = GameScreen.level.hero;
      int dx = chaser.getX() - walker.getX();
      int dy = chaser.getY() - walker.getY();
      // a frame's hold walks half a tile
      if (dy != 0 && (Math.abs(dy) <= 32 || Math.abs(dx) <= 8)) {
        // Moves vertically when within 32 px of the chaser's row or already lined up within 8 px
        // across. It holds 2 frames (a tile) if more than 8 px off, else 1. For example, dx 100
        // and dy 40 moves across first; dx 4 and dy 40 moves down.
        Player.hold(dy > 0 ? Player.DOWN : Player.UP, Math.abs(dy) > 8 ? 2 : 1);
      } else if (Math.abs(dx) > 8) {
        Player.hold(dx > 0 ? Player.RIGHT : Player.LEFT, Math.abs(dx) > 16 ? 2 : 1);
      } else {
        // Lined up within 8 px both ways with no encounter yet: it steps left and right in turn to
        // touch the chaser.
        Player.hold(i % 2 == 0 ? Player.LEFT : Player.RIGHT, 1);
      }
    }
    // Fails if the steps ran out before the encounter began.
    assertTrue(GameScreen.getInstance().getState() != 2);
  }

  /**
   * Waits up to loadFrames for the stage loading to end on its "press a key" page, presses on,
   * and waits up to playFrames for the stage to play.
   */
  static void pressOnWhenLoaded(int loadFrames, int playFrames) throws Exception {
    // The "press a key" page is canvas state 8 with the screen in state 1 and loadStep at 100.
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        GameScreen screen = GameScreen.getInstance();
        return MainCanvas.getInstance().getState() == 8 && screen.getState() == 1
            && ((Number) Player.field(screen, "loadStep")).intValue() == 100;
      }
    }, loadFrames);
    Player.press(Player.FIRE);
    waitScreen(2, playFrames);
  }

  /**
   * Waits up to frames frames for the canvas to be in state 8 and the screen in the given state.
   */
  static void waitScreen(final int state, int frames) throws Exception {
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return MainCanvas.getInstance().getState() == 8 && GameScreen.getInstance().getState() == state;
      }
    }, frames);
  }

  @Test
  public void a_newGameLoadsTheStageShowsATipAndWaitsForAKey() throws Exception {
    TitleMenuTest.choose(1);
    screen = GameScreen.getInstance();
    waitScreen(1, 20);
    assertEquals(8, canvas.getState());
    Player.waitFor(new Player.Condition() {
      public boolean holds() throws Exception {
        return ((Number) Player.field(screen, "loadStep")).intValue() == 100;
      }
    }, 60);
    assertEquals(1, screen.getState());
    Player.press(Player.FIRE);
    waitScreen(2, 60);
  }

  @Test
  public void b_talkingToTheNpcOpensItsPanelAndTheChosenTalkRunsToItsEnd() throws Exception {
    app.quest.QuestPanel panel = app.quest.QuestPanel.getInstance();
    Player.press(Player.FIRE);
    assertTrue(panel.isOpen());
    Player.frames(10);
    // the talk button comes last, after the NPC's topics: up from the first item wraps to it
    Player.press(Player.UP);
    Player.press(Player.SOFT_LEFT);
    final Unit unit = (Unit) Player.field(screen, "unit");
    assertFalse(panel.isOpen());
    assertTrue(unit.isRunning());
    // Presses through up to 8 talk pages; the assert after the loop fails if the talk needs more.
    for (int i = 0; i < 8 && unit.isRunning(); i++) {
      Player.press(Player.SOFT_LEFT);
    }
    assertFalse(unit.isRunning());
    assertEquals(2, screen.getState());
  }

  @Test
  public void c_theHeroWalksAndTheCameraFollows() throws Exception {
    game.actor2.Actor hero = GameScreen.level.hero;
    int x = hero.getX();
    int y = hero.getY();
    app.ui.tilemap.PositionTracker view = (app.ui.tilemap.PositionTracker) Player.field(screen, "viewTracker");
    int viewX = view.getX();
    Player.hold(Player.RIGHT, 40);
    assertTrue(hero.getX() > x + 40);
    assertTrue(view.getX() > viewX);
    Player.hold(Player.DOWN, 10);
    assertTrue(hero.getY() > y);
  }
  /** Opens the in-game menu with the left soft key and picks the item with this code. */
  static void gameMenu(int code) throws Exception {
    Player.press(Player.SOFT_LEFT);
    assertTrue(canvas.gameMenuOpen);
    // The item list is static and read from the class. The ring's cursor indexes into it.
    byte[] items = (byte[]) Player.field(MainCanvas.class, "gameMenuItems");
    game.battle.RingSelector ring = (game.battle.RingSelector) Player.field(canvas, "gameMenuRing");
    // Bounded by one full turn of the ring. If the code is missing, the last press picks whatever
    // item the cursor rests on.
    for (int i = 0; i < items.length && items[ring.getCursor()] != code; i++) {
      Player.press(Player.DOWN);
    }
    Player.press(Player.SOFT_LEFT);
  }

  @Test
  public void d_theGameMenuResumesAndOpensSettingsAndHelp() throws Exception {
    // Code 2 resumes play. Code 4 opens settings (canvas state 9) and code 6 opens help (state
    // 10).
    gameMenu(2);
    assertFalse(canvas.gameMenuOpen);
    assertEquals(2, screen.getState());
    gameMenu(4);
    assertEquals(9, canvas.getState());
    // The first right soft key goes back to the open game menu (state 8), and the second one
    // closes it.
    Player.press(Player.SOFT_RIGHT);
    assertEquals(8, canvas.getState());
    Player.press(Player.SOFT_RIGHT);
    gameMenu(6);
    assertEquals(10, canvas.getState());
    Player.press(Player.SOFT_RIGHT);
    assertEquals(8, canvas.getState());
    Player.press(Player.SOFT_RIGHT);
    assertFalse(canvas.gameMenuOpen);
    assertEquals(2, screen.getState());
  }
}
