package a.a.c.b;

import javax.microedition.lcdui.Canvas;

/**
 * Test harness: starts the MIDlet in MicroEmulator's headless host, in this class loader, and
 * plays it as a player would, a key at a time, waiting whole frames.
 */
public final class Player {
  private static GameCanvas canvas;

  // the canvas of a MIDlet left before a restart
  private static GameCanvas left;

  public static final int FIRE = Canvas.KEY_NUM5;
  public static final int LEFT = Canvas.KEY_NUM4;
  public static final int RIGHT = Canvas.KEY_NUM6;
  public static final int UP = Canvas.KEY_NUM2;
  public static final int DOWN = Canvas.KEY_NUM8;
  public static final int SOFT_LEFT = -6;
  public static final int SOFT_RIGHT = -7;

  public interface Condition {
    boolean holds() throws Exception;
  }

  /** Starts the MIDlet once per test JVM, with the JAD attributes of jad (or none), and waits for its canvas. */
  public static void start(String midlet, String jad) throws Exception {
    // The host is launched only while no canvas is known. restart clears the canvas so that a
    // second host is launched.
    if (canvas == null) {
      // --usesystemclassloader loads the game in the test's class loader, so statics such as
      // GameCanvas.inputHandler are the game's own.
      final String[] args = jad == null
          ? new String[] {"--usesystemclassloader", midlet}
          : new String[] {"--usesystemclassloader", "--propertiesjad", jad, midlet};
      Thread host = new Thread() {
        public void run() {
          org.microemu.app.Headless.main(args);
        }
      };
      // A daemon thread, so the test JVM can exit while the emulator still runs.
      host.setDaemon(true);
      host.start();
    }
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        return current() != null;
      }
    }, 200);
  }

  /** Starts the MIDlet again, as a player does after leaving it, and waits for its new canvas. */
  public static void restart(String midlet, String jad) throws Exception {
    left = canvas;
    canvas = null;
    start(midlet, jad);
  }

  /**
   * Starts the MIDlet, answers the sound question and waits for the title menu, by which time the
   * data tables, art and bags are loaded; then ends the game loop so the test runs the screens
   * itself, one update per key.
   */
  public static void loadAndStop() throws Exception {
    start("game.GameMidlet", null);
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        // State 2 is the sound question, answered with the left soft key; state 5 is the title
        // menu.
        return ((Byte) field(canvas, "state")).byteValue() == 2;
      }
    }, 400);
    press(SOFT_LEFT);
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        return ((Byte) field(canvas, "state")).byteValue() == 5;
      }
    }, 400);
    java.lang.reflect.Field loop = GameCanvas.class.getDeclaredField("renderThread");
    loop.setAccessible(true);
    loop.set(canvas, null);
    // Gives the loop time to finish the frame it was in before the test drives the screens.
    frames(3);
  }

  /** One frame of input with the game loop stopped: the key (0 for none) is pressed, released and latched. */
  public static void key(int keyCode) {
    if (keyCode != 0) {
      GameCanvas.inputHandler.keyPressed(keyCode);
      GameCanvas.inputHandler.keyReleased(keyCode);
    }
    GameCanvas.inputHandler.update();
  }

  private static GameCanvas current() throws Exception {
    if (canvas == null) {
      GameCanvas shown = (GameCanvas) Class.forName("game.MainCanvas").getMethod("getInstance").invoke(null);
      // left stops the canvas from before a restart being taken again, and isShown waits until the
      // new one is on screen.
      if (shown != null && shown != left && shown.isShown()) {
        canvas = shown;
      }
    }
    return canvas;
  }

  /** Waits n frames of the game loop. */
  public static void frames(int n) throws InterruptedException {
    // Cast to long so the product cannot overflow an int.
    Thread.sleep((long) n * GameCanvas.frameBudgetMillis);
  }

  /** Waits, a frame at a time, until the condition holds; fails after maxFrames. */
  public static void waitFor(Condition condition, int maxFrames) throws Exception {
    for (int i = 0; i < maxFrames; i++) {
      if (condition.holds()) {
        return;
      }
      frames(1);
    }
    throw new AssertionError("condition not reached in " + maxFrames + " frames");
  }

  /** Presses and releases a key, holding it two frames so the game sees the press. */
  public static void press(int keyCode) throws InterruptedException {
    canvas.keyPressed(keyCode);
    // Two frames on each side, so the loop sees the press and then the release before any next
    // press.
    frames(2);
    canvas.keyReleased(keyCode);
    frames(2);
  }

  /** Holds a key down for n frames, then lets it go. */
  public static void hold(int keyCode, int n) throws InterruptedException {
    canvas.keyPressed(keyCode);
    frames(n);
    canvas.keyReleased(keyCode);
    frames(2);
  }

  public static void hide() throws Exception {
    notify("hideNotify");
  }

  public static void show() throws Exception {
    notify("showNotify");
  }

  private static void notify(String name) throws Exception {
    // hideNotify and showNotify are protected on Canvas, so they are called by reflection.
    java.lang.reflect.Method method = Canvas.class.getDeclaredMethod(name);
    method.setAccessible(true);
    method.invoke(canvas);
    frames(2);
  }

  /** Reads a field the game keeps to itself. */
  public static Object field(Object owner, String name) throws Exception {
    Class type = owner instanceof Class ? (Class) owner : owner.getClass();
    java.lang.reflect.Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    // A Class as owner reads a static field, with null as the instance.
    return field.get(owner instanceof Class ? null : owner);
  }
}
