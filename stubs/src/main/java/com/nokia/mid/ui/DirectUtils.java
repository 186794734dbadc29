// Stand-in for the Nokia UI API's DirectUtils (no registry serves it): hands out the
// DirectGraphics of a Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
  /**
   * Nokia's createImage methods are absent here.
   */
  public static DirectGraphics getDirectGraphics(Graphics g)
  {
    return new DirectGraphics(g);
  }
}
