// Stand-in for the carrier portal's splash (outside code, not to be had): it asks whether to turn
// the sound on and stays up until the player answers with a soft key, left for yes and right for
// no, the sides swapped when setup is told the soft keys are swapped. The keys are read through
// the game's key handler, which already swaps its soft-key bits by the same flag.
package engine.core.ui;

import a.a.c.b.GameCanvas;
import a.a.c.c.ActionIds;

import javax.microedition.lcdui.Graphics;

public class Screen
{
  private int width;

  private int height;

  private boolean swapSoftKeys;

  private boolean finished;

  private boolean success;

  public Screen(boolean firstRun)
  {
  }

  public void setup(int width, int height, boolean swapSoftKeys)
  {
    this.width = width;
    this.height = height;
    this.swapSoftKeys = swapSoftKeys;
  }

  public void render(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    g.setColor(0xFFFFFF);
    g.drawString("开启声音？", width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    g.drawString(swapSoftKeys ? "否" : "是", 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
    g.drawString(swapSoftKeys ? "是" : "否", width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
    if (GameCanvas.inputHandler.isPressed(ActionIds.SOFT_LEFT))
    {
      finished = true;
      success = true;
    }
    else if (GameCanvas.inputHandler.isPressed(ActionIds.SOFT_RIGHT))
    {
      finished = true;
    }
  }

  public boolean isFinished()
  {
    return finished;
  }

  public boolean isSuccess()
  {
    return success;
  }

  public void dispose()
  {
  }
}
