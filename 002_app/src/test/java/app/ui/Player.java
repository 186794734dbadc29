package app.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Test harness: starts the MIDlet in MicroEmulator's headless host, in this class loader, and
 * plays it as a player would, a key at a time, waiting whole frames.
 */
public final class Player {
  private static GameCanvas canvas;

  public static final int FIRE = Canvas.KEY_NUM5;
  public static final int LEFT = Canvas.KEY_NUM4;
  public static final int RIGHT = Canvas.KEY_NUM6;
  public static final int UP = Canvas.KEY_NUM2;
  public static final int DOWN = Canvas.KEY_NUM8;
  public static final int KEY0 = Canvas.KEY_NUM0;
  public static final int SOFT_LEFT = -6;
  public static final int SOFT_RIGHT = -7;

  public interface Condition {
    boolean holds();
  }

  /** Starts the MIDlet once per test JVM and waits for its canvas. */
  public static void start(String midlet) throws Exception {
    // The host starts only once and the canvas stays static across test classes; later calls just
    // wait for it.
    if (canvas == null) {
      final String name = midlet;
      Thread host = new Thread() {
        public void run() {
          // The system class loader makes the game's statics the same ones the tests read and set.
          org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", name});
        }
      };
      // As a daemon, the host thread does not keep the JVM alive after the tests end.
      host.setDaemon(true);
      host.start();
    }
    // The harness gives the MIDlet 200 frames to show its canvas.
    waitFor(new Condition() {
      public boolean holds() {
        return current() != null;
      }
    }, 200);
  }

  private static GameCanvas current() {
    if (canvas == null) {
      javax.microedition.lcdui.Displayable shown = null;
      try {
        // This goes through reflection because the MIDlet may not exist yet; any failure means
        // "not ready" and is tried again next frame.
        Class midlet = Class.forName("game.MainMidlet");
        Object instance = midlet.getMethod("getInstance").invoke(null);
        if (instance != null) {
          java.lang.reflect.Field field = midlet.getDeclaredField("canvas");
          field.setAccessible(true);
          shown = (javax.microedition.lcdui.Displayable) field.get(instance);
        }
      } catch (Exception e) {
        return null;
      }
      // The canvas is cached only once it is shown. Until then null keeps waitFor waiting.
      if (shown != null && shown.isShown()) {
        canvas = (GameCanvas) shown;
      }
    }
    return canvas;
  }

  /** Waits n frames of the game loop. */
  public static void frames(int n) throws InterruptedException {
    // This is a plain sleep, not tied to the game loop. Example: frames(3) sleeps 3 x
    // frameInterval.
    Thread.sleep((long) n * GameCanvas.frameInterval);
  }

  /** Waits, a frame at a time, until the condition holds; fails after maxFrames. */
  public static void waitFor(Condition condition, int maxFrames) throws InterruptedException {
    for (int i = 0; i < maxFrames; i++) {
      if (condition.holds()) {
        return;
      }
      frames(1);
    }
    // An AssertionError fails the calling test.
    throw new AssertionError("condition not reached in " + maxFrames + " frames");
  }

  /** Presses and releases a key, holding it two frames so the game sees the press. */
  public static void press(int keyCode) throws InterruptedException {
    // start must have found the canvas first, or this throws NullPointerException.
    canvas.keyPressed(keyCode);
    frames(2);
    canvas.keyReleased(keyCode);
    frames(2);
  }

  public static void keyDown(int keyCode) {
    canvas.keyPressed(keyCode);
  }

  public static void keyUp(int keyCode) {
    canvas.keyReleased(keyCode);
  }

  public static void hold(int keyCode, int n) throws InterruptedException {
    canvas.keyPressed(keyCode);
    frames(n);
    canvas.keyReleased(keyCode);
    // The extra frame lets the release register before the next key.
    frames(1);
  }

  public static void hide() throws InterruptedException {
    canvas.hideNotify();
    frames(2);
  }

  public static void show() throws InterruptedException {
    canvas.showNotify();
    frames(2);
  }

  /** Reads a field the game keeps to itself. */
  public static Object field(Object owner, String name) throws Exception {
    Class type = owner.getClass();
    java.lang.reflect.Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
