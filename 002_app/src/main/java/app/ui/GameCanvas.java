/*
 * Drives a fixed-rate repaint loop and turns key callbacks into per-frame bit masks. Each
 * registered key owns one bit of a long. keyPressed and keyReleased update the live masks between
 * frames, and paint copies them into the prev* snapshot before render. As a result, isPressed,
 * isHeld and anyKeyPressed answer for the frame being drawn. A background thread repaints about
 * every frameInterval ms while the canvas is shown, and it ends once gameThread no longer refers
 * to it. onStart and onStop come either from the show and hide callbacks or from startLoop and
 * stop, as lifecycleManaged selects.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas implements Runnable {
  public static int frameInterval = 80;
  /**
   * Evaluated once at class load as 1000 / 80 + 1 = 13; later changes to frameInterval do not
   * update it.
   */
  public static final byte targetFps = (byte) ((1000 / frameInterval) + 1);
  protected volatile Thread gameThread;
  protected long frameElapsed;
  public static boolean enabled = true;
  public static boolean pausable = true;
  public static boolean lifecycleManaged = true;
  public static boolean vibrationSupported = true;
  public static boolean debugOverlay = false;
  public static boolean softKeysSwapped = false;
  public static boolean resizable = true;
  public static int screenWidth;
  public static int screenHeight;
  public static int centerX;
  public static int centerY;
  private static final short[][] knownScreenSizes = {
    {128, 128}, {128, 149}, {128, 160}, {176, 204},
    {176, 205}, {176, 206}, {176, 208}, {208, 208},
    {176, 220}, {240, 304}, {240, 320}, {320, 240}, {360, 360}
  };
  public static byte sizeIndex;
  public static int tileSize;
  private static long prevPressed;
  private static long prevReleased;
  private static long prevHeld;
  /**
   * Edges and held state collected from key callbacks since the last paint; the prev* fields hold
   * the copy taken at that paint.
   */
  protected static long pressedKeys;
  protected static long releasedKeys;
  protected static long heldKeys;
  private static int keyRepeatMs = 500;
  /**
   * Row 0 holds each key slot's previous press time and row 1 its latest.
   */
  private static long[][] keyPressTimes;
  private byte keyMode;
  public static long key0Bits;
  public static long key1Bits;
  public static long key2Bits;
  public static long key3Bits;
  public static long key4Bits;
  public static long key5Bits;
  public static long key6Bits;
  public static long key7Bits;
  public static long key8Bits;
  public static long key9Bits;
  public static long starKeyBits;
  public static long hashKeyBits;
  public static long upBits;
  public static long downBits;
  public static long leftBits;
  public static long rightBits;
  public static long fireBits;
  public static long softLeftBits;
  public static long softRightBits;
  public static long softMidBits;
  public static long upOrKey2Bits;
  public static long downOrKey8Bits;
  public static long leftOrKey4Bits;
  public static long rightOrKey6Bits;
  public static long fireOrKey5Bits;
  public static long softRightOrMidBits;
  /**
   * Parallel slots filled in registration order; slot i owns bit 1L << i, so the long masks have
   * room for 64 keys.
   */
  private int[] keyCodes = new int[64];
  private long[] keyBits = new long[64];
  private boolean[] gameActionKey = new boolean[64];
  private int keyCount = 0;

  public GameCanvas() {
    setFullScreenMode(true);
    setScreenSize(176, 220);
    initTileSize();
    initKeyMapping();
    RenderUtil.init();
  }

  private void initKeyMapping() {
    // device soft-key codes; the first two are swapped when softKeysSwapped is set
    int first = -6;
    int second = -7;
    if (softKeysSwapped) {
      int tmp = first;
      first = second;
      second = tmp;
    }
    // The keys must be registered before setKeyMode, which sizes keyPressTimes by the number of
    // registered keys.
    initKeyBits(first, second, -11);
    setKeyMode((byte) 0);
  }

  protected void showNotify() {
    if (lifecycleManaged) {
      onStart();
    }
  }

  protected void hideNotify() {
    if (lifecycleManaged) {
      onStop();
    }
  }

  public void startLoop() {
    // Replacing gameThread makes any earlier loop thread fail its identity check and end after its
    // current frame.
    gameThread = null;
    gameThread = new Thread(this);
    gameThread.start();
    if (!lifecycleManaged) {
      onStart();
    }
  }

  public void stopThread() {
    // The loop sees the null at its next check and returns; the thread is not interrupted.
    gameThread = null;
  }

  public void stop() {
    if (!lifecycleManaged) {
      onStop();
    }
    gameThread = null;
  }

  public void run() {
    Thread thread = Thread.currentThread();
    while (thread == gameThread) {
      try {
        long startMs = System.currentTimeMillis();
        // Only a shown canvas is repainted; serviceRepaints blocks until paint has run, so
        // frameElapsed includes drawing time.
        if (isShown()) {
          repaint();
          serviceRepaints();
        }
        frameElapsed = System.currentTimeMillis() - startMs;
        // Waits for the rest of the interval, so 30 ms of work waits 50 ms; an overlong frame only
        // yields, and the next frame starts at once.
        if (frameElapsed < frameInterval) {
          synchronized (this) {
            wait(frameInterval - frameElapsed);
          }
        } else {
          Thread.yield();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  protected void paint(Graphics graphics) {
    // The snapshot is taken before render so that game code reads one stable key set for the whole
    // frame.
    updateKeyState();
    render(graphics);
  }

  protected void keyPressed(int keyCode) {
    pressKey(keyCode);
  }

  protected void keyReleased(int keyCode) {
    releaseKey(keyCode);
  }

  protected abstract void onStart();

  protected abstract void onStop();

  protected abstract void render(Graphics graphics);

  public static void setScreenSize(int width, int height) {
    screenWidth = width;
    screenHeight = height;
    // The default 176 by 220 gives centers 88 and 110.
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;
    sizeIndex = 0;
    // A match stores its position plus one: 176x220 is entry 8, giving sizeIndex 9, and an
    // unlisted size keeps 0.
    for (int i = 0; i < knownScreenSizes.length; i++) {
      if (width == knownScreenSizes[i][0] && height == knownScreenSizes[i][1]) {
        sizeIndex = (byte) (i + 1);
        break;
      }
    }
  }

  static void initTileSize() {
    tileSize = 20;
  }

  private void setKeyMode(byte mode) {
    keyPressTimes = new long[2][getKeyCount()];
    keyMode = mode;
  }

  private void updateKeyState() {
    prevPressed = pressedKeys;
    prevHeld = heldKeys;
    prevReleased = releasedKeys;
    pressedKeys = 0;
    releasedKeys = 0;
    if (keyMode == 1) {
      // In mode 1 the soft keys stay held for at most one frame.
      heldKeys &= ~softLeftBits;
      heldKeys &= ~softRightBits;
    }
  }

  private void pressKey(int keyCode) {
    long heldBefore = heldKeys;
    int count = getKeyCount();
    for (int idx = 0; idx < count; idx++) {
      int code = keyCode;
      // Game-action entries hold game actions, so the incoming code is translated with
      // getGameAction before comparing; the first match wins.
      if (isGameActionKey(idx)) {
        code = getGameAction(keyCode);
      }
      // Raw digit slots come first, so a 2 key sets key2Bits and not upBits, even where its game
      // action is UP; the combined masks cover both.
      if (keyCodeAt(idx) == code) {
        heldKeys |= getKeyBit(idx);
        break;
      }
    }
    // Only bits that were clear before count, so repeated press events for a held key add nothing;
    // because of the break, at most one bit is new.
    long newlyPressed = (heldKeys ^ heldBefore) & ~heldBefore;
    pressedKeys |= newlyPressed;
    if (newlyPressed != 0) {
      recordKeyTime(newlyPressed);
    }
  }

  private void releaseKey(int keyCode) {
    long heldBefore = heldKeys;
    int count = getKeyCount();
    for (int idx = 0; idx < count; idx++) {
      int code = keyCode;
      if (isGameActionKey(idx)) {
        code = getGameAction(keyCode);
      }
      if (keyCodeAt(idx) == code) {
        heldKeys &= ~getKeyBit(idx);
        break;
      }
    }
    // Bits that were set and are now clear; releasing a key that was not held adds nothing.
    releasedKeys |= (heldKeys ^ heldBefore) & heldBefore;
    if (keyMode == 1) {
      heldKeys &= ~releasedKeys;
    }
  }

  public static boolean isPressed(long key) {
    // Reads the snapshot from the last paint, so a press shows up in the frame painted after it.
    return (prevPressed & key) != 0;
  }

  public static boolean isHeld(long key) {
    return (prevHeld & key) != 0;
  }

  public static void resetKeys() {
    // Clears both the live and the snapshot masks so no stale press carries into the next frame.
    pressedKeys = heldKeys = releasedKeys = 0L;
    prevPressed = prevHeld = prevReleased = 0L;
  }

  public static boolean anyKeyPressed() {
    return prevPressed != 0L;
  }

  public static boolean isActive(long key) {
    return isPressed(key) || isHeld(key);
  }

  private static void recordKeyTime(long key) {
    // pressKey passes a single new bit here; the older time moves into row 0 before the new one is
    // stored.
    int idx = RenderUtil.bitIndex(key);
    keyPressTimes[0][idx] = keyPressTimes[1][idx];
    keyPressTimes[1][idx] = System.currentTimeMillis();
  }

  private long registerKey(int code) {
    return addKey(code, false);
  }

  private long registerGameActionKey(int code) {
    return addKey(code, true);
  }

  private long addKey(int code, boolean isGameAction) {
    // A 65th registration would shift to 1L << 64, which is 1L, and would write past the 64-slot
    // arrays; 20 keys are registered below.
    long bit = 1L << keyCount;
    keyCodes[keyCount] = code;
    keyBits[keyCount] = bit;
    gameActionKey[keyCount] = isGameAction;
    keyCount++;
    return bit;
  }

  private int getKeyCount() {
    return keyCount;
  }

  private int keyCodeAt(int i) {
    return keyCodes[i];
  }

  private long getKeyBit(int i) {
    return keyBits[i];
  }

  private boolean isGameActionKey(int i) {
    return gameActionKey[i];
  }

  private void initKeyBits(int softLeftCode, int softRightCode, int softMidCode) {
    key0Bits = registerKey(Canvas.KEY_NUM0);
    key1Bits = registerKey(Canvas.KEY_NUM1);
    key2Bits = registerKey(Canvas.KEY_NUM2);
    key3Bits = registerKey(Canvas.KEY_NUM3);
    key4Bits = registerKey(Canvas.KEY_NUM4);
    key5Bits = registerKey(Canvas.KEY_NUM5);
    key6Bits = registerKey(Canvas.KEY_NUM6);
    key7Bits = registerKey(Canvas.KEY_NUM7);
    key8Bits = registerKey(Canvas.KEY_NUM8);
    key9Bits = registerKey(Canvas.KEY_NUM9);
    starKeyBits = registerKey(Canvas.KEY_STAR);
    hashKeyBits = registerKey(Canvas.KEY_POUND);
    softLeftBits = registerKey(softLeftCode);
    softRightBits = registerKey(softRightCode);
    softMidBits = registerKey(softMidCode);
    // these are matched against game actions rather than raw key codes
    upBits = registerGameActionKey(Canvas.UP);
    downBits = registerGameActionKey(Canvas.DOWN);
    leftBits = registerGameActionKey(Canvas.LEFT);
    rightBits = registerGameActionKey(Canvas.RIGHT);
    fireBits = registerGameActionKey(Canvas.FIRE);
    upOrKey2Bits = key2Bits | upBits;
    downOrKey8Bits = key8Bits | downBits;
    leftOrKey4Bits = key4Bits | leftBits;
    rightOrKey6Bits = key6Bits | rightBits;
    // Soft left also acts as fire, and soft right and soft middle share one mask.
    fireOrKey5Bits = key5Bits | fireBits | softLeftBits;
    softRightOrMidBits = softRightBits | softMidBits;
  }
}
