package lib.core.fx.transition;

import javax.microedition.lcdui.Graphics;

/**
 * A fade over an area in square cells of the current colour: fading out the cells grow until
 * they cover the area, fading in they shrink away.
 */
public class Transition
{
  private final int x;

  private final int y;

  private final int width;

  private final int height;

  /**
   * With 1 by 1 cells, each pixel is its own cell.
   */
  private int cellWidth = 1;

  private int cellHeight = 1;

  // 0..100, how far the area is covered
  private int cover;

  private int speed;

  public Transition(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public void setCellSize(int w, int h)
  {
    cellWidth = w;
    cellHeight = h;
  }

  public void fadeIn(int speed)
  {
    cover = 100;
    this.speed = -speed;
  }

  public void fadeOut(int speed)
  {
    cover = 0;
    this.speed = speed;
  }

  public boolean isDone()
  {
    // The sign of speed sets the direction, so a negative speed is fading in.
    return speed < 0 ? cover <= 0 : cover >= 100;
  }

  public void update()
  {
    if (!isDone())
      cover = Math.max(0, Math.min(100, cover + speed));
  }

  public void draw(Graphics g)
  {
    // With 8-pixel cells and cover 50, a 4-pixel square is drawn, centred in its cell.
    int w = cellWidth * cover / 100;
    int h = cellHeight * cover / 100;
    // When the area is not a whole number of cells, the last row and column reach past it.
    for (int cy = y; cy < y + height; cy += cellHeight)
      for (int cx = x; cx < x + width; cx += cellWidth)
        g.fillRect(cx + (cellWidth - w) / 2, cy + (cellHeight - h) / 2, w, h);
  }
}
