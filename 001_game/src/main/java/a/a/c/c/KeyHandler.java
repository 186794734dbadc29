package a.a.c.c;

import a.a.c.b.GameCanvas;

import javax.microedition.lcdui.Canvas;

/**
 * Key state by bits. Presses and releases gathered between frames are latched by update(), so
 * isPressed is true for exactly one frame after a key goes down.
 */
public class KeyHandler
{
  // two presses of a key this close together (ms) are a double tap
  public static int doubleTapMillis = 300;

  private final Canvas canvas;

  private final ActionIds ids;

  private long held;

  private long pressed;

  private long doubled;

  private long framePressed;

  private long frameHeld;

  private long frameDoubled;

  /**
   * There is one last-press time per bit, indexed by bit number.
   */
  private final long[] pressTimes = new long[64];

  KeyHandler(Canvas canvas, ActionIds ids)
  {
    this.canvas = canvas;
    this.ids = ids;
  }

  public static KeyHandler createKeyHandler(GameCanvas canvas, ActionIds ids)
  {
    return new KeyHandler(canvas, ids);
  }

  public static TouchHandler createTouchHandler(GameCanvas canvas, ActionIds ids)
  {
    return new TouchHandler();
  }

  /**
   * The table is tried first. The game action is asked only when no table code matches, and it
   * gives a single arrow or FIRE bit. If getGameAction rejects the code, the result stays 0.
   */
  private long bitsOf(int keyCode)
  {
    long bits = ids.bitsOf(keyCode);
    if (bits == 0 && canvas != null)
    {
      try
      {
        switch (canvas.getGameAction(keyCode))
        {
        case Canvas.UP: return ActionIds.ARROW_UP;
        case Canvas.DOWN: return ActionIds.ARROW_DOWN;
        case Canvas.LEFT: return ActionIds.ARROW_LEFT;
        case Canvas.RIGHT: return ActionIds.ARROW_RIGHT;
        case Canvas.FIRE: return ActionIds.FIRE;
        }
      }
      catch (IllegalArgumentException e)
      {
      }
    }
    return bits;
  }

  public void keyPressed(int keyCode)
  {
    // Bits already held are dropped, so a repeat of a key that is down gives no new press and no
    // double tap.
    long bits = bitsOf(keyCode) & ~held;
    long now = System.currentTimeMillis();
    for (int i = 0; i < 64; i++)
      if ((bits & (1L << i)) != 0)
      {
        // Presses of one bit at 1000 and 1250 ms are 250 ms apart, which is within 300, so the
        // second is a double tap.
        if (now - pressTimes[i] <= doubleTapMillis)
          doubled |= 1L << i;
        pressTimes[i] = now;
      }
    held |= bits;
    pressed |= bits;
  }

  public void keyReleased(int keyCode)
  {
    // Only bits that are down are cleared.
    long bits = bitsOf(keyCode) & held;
    held &= ~bits;
  }

  // once a frame: the edges gathered since the last frame become the frame's state
  public void update()
  {
    framePressed = pressed;
    frameDoubled = doubled;
    // a key pressed and released within one frame still counts as held for that frame
    frameHeld = held | pressed;
    pressed = 0;
    doubled = 0;
  }

  public boolean isPressed(long bits)
  {
    return (framePressed & bits) != 0;
  }

  public boolean isHeld(long bits)
  {
    return (frameHeld & bits) != 0;
  }

  public boolean isDoubleTapped(long bits)
  {
    return (frameDoubled & bits) != 0;
  }

  public boolean anyPressed()
  {
    return framePressed != 0;
  }

  // the keys are taken: nothing else sees them pressed or held this frame
  public void handle(long bits)
  {
    // Only this frame's copy changes. held stays, so a key still down counts as held again after
    // the next update.
    framePressed &= ~bits;
    frameHeld &= ~bits;
    frameDoubled &= ~bits;
  }

  public void clear()
  {
    held = pressed = doubled = 0;
    framePressed = frameHeld = frameDoubled = 0;
  }
}
