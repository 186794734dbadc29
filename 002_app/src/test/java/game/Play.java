package game;

import app.ui.Player;

/** Waits on the game's own states, a frame at a time. */
final class Play {
  static void waitScreen(final int state) throws InterruptedException {
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return GameScreen.getInstance().getState() == state;
      }
    }, 300);
  }

  static void waitGame(final int state) throws InterruptedException {
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return GameMain.getInstance().getState() == state;
      }
    }, 300);
  }

  /** Loading ends on "press any key", then the columns slide open onto play. */
  static void pressOnThroughLoading() throws InterruptedException {
    // State 1 is loading. The key is pressed only at 100%, after a few frames more for the prompt
    // to take keys.
    waitGame(1);
    Player.waitFor(new Player.Condition() {
      public boolean holds() {
        return GameMain.getInstance().loadPercent == 100;
      }
    }, 100);
    Player.frames(6);
    Player.press(Player.FIRE);
    // State 2 is play.
    waitGame(2);
  }

  /** Back to the main menu from play, through the pause menu's last item and its question. */
  static void backToTheMainMenu() throws InterruptedException {
    // The right soft key opens the pause menu. Four downs reach its last item; the first fire
    // chooses it, the second answers the question.
    Player.press(Player.SOFT_RIGHT);
    for (int i = 0; i < 4; i++) {
      Player.press(Player.DOWN);
    }
    Player.press(Player.FIRE);
    Player.press(Player.FIRE);
    waitScreen(5);
  }
}
