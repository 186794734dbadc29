package engine.core.ui;

import javax.microedition.lcdui.Graphics;

/**
 * The screen shown before the game starts. It has nothing to ask, so it finishes on its first
 * frame: successfully, which continues the game, unless this is the first run.
 */
public class Screen
{
  private final boolean firstRun;

  private int width;

  private int height;

  private boolean finished;

  public Screen(boolean firstRun)
  {
    this.firstRun = firstRun;
  }

  public void setup(int width, int height, boolean swapSoftKeys)
  {
    this.width = width;
    this.height = height;
  }

  public void render(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    finished = true;
  }

  public boolean isFinished()
  {
    return finished;
  }

  public boolean isSuccess()
  {
    return !firstRun;
  }

  public void dispose()
  {
  }
}
