/*
 * Tracks one pointer as the TOUCH bit: the pointer callbacks store the last position and raise
 * press, release and drag edges, and update(), run once a frame, copies them into the frame state
 * the queries read, then clears them, so each edge shows for one frame.
 */
package a.a.c.c;

import app.ui.Rect;

/**
 * Pointer state as the TOUCH bit, latched once a frame like the keys.
 */
public class TouchHandler
{
  private int x;

  private int y;

  private boolean down;

  private long pressed;

  private long released;

  private long dragged;

  private long framePressed;

  private long frameHeld;

  private long frameReleased;

  private long frameDragged;

  public void pointerPressed(int px, int py)
  {
    x = px;
    y = py;
    down = true;
    pressed = ActionIds.TOUCH;
  }

  public void pointerReleased(int px, int py)
  {
    x = px;
    y = py;
    down = false;
    released = ActionIds.TOUCH;
  }

  public void pointerDragged(int px, int py)
  {
    x = px;
    y = py;
    dragged = ActionIds.TOUCH;
  }

  public void update()
  {
    framePressed = pressed;
    frameReleased = released;
    frameDragged = dragged;
    // A press and release between two updates still counts as held for that frame, because pressed
    // is checked along with down.
    frameHeld = down || pressed != 0 ? ActionIds.TOUCH : 0;
    pressed = released = dragged = 0;
  }

  public boolean isPressed(long bits)
  {
    return (framePressed & bits) != 0;
  }

  // held on from an earlier frame
  public boolean isRepeated(long bits)
  {
    // The press frame is masked out, so this is true only from the frame after the press.
    return (frameHeld & ~framePressed & bits) != 0;
  }

  public boolean isReleased(long bits)
  {
    return (frameReleased & bits) != 0;
  }

  public boolean isHeld(long bits)
  {
    return (frameHeld & bits) != 0;
  }

  public boolean isDragged(long bits)
  {
    return (frameDragged & bits) != 0;
  }

  // the last pointer position lies in r, edges included
  public boolean isInside(Rect r)
  {
    // With r at (10, 10) and 20 by 20, a pointer at (30, 30) is inside, since the right and bottom
    // edges count.
    return x >= r.x && x <= r.x + r.width && y >= r.y && y <= r.y + r.height;
  }

  public void clear()
  {
    down = false;
    pressed = released = dragged = 0;
    framePressed = frameHeld = frameReleased = frameDragged = 0;
  }
}
