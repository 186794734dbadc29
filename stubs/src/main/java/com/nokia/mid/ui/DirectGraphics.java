// Stand-in for the Nokia UI API's DirectGraphics (no registry serves it): only the
// polygon fill that the games call, filling with the alpha of an ARGB colour.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Nokia's DirectGraphics is an interface with many more methods. This stub has only fillPolygon.
 */
public class DirectGraphics
{
  private final Graphics g;

  DirectGraphics(Graphics g)
  {
    this.g = g;
  }

  /** Fills the polygon (even-odd rule, pixel centres) with argb, blended by its alpha. */
  public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb)
  {
    int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
    for (int i = 0; i < nPoints; i++)
    {
      minX = Math.min(minX, xPoints[xOffset + i]);
      maxX = Math.max(maxX, xPoints[xOffset + i]);
      minY = Math.min(minY, yPoints[yOffset + i]);
      maxY = Math.max(maxY, yPoints[yOffset + i]);
    }
    // only the part inside the clip is drawn
    minX = Math.max(minX, g.getClipX());
    minY = Math.max(minY, g.getClipY());
    maxX = Math.min(maxX, g.getClipX() + g.getClipWidth());
    maxY = Math.min(maxY, g.getClipY() + g.getClipHeight());
    int w = maxX - minX, h = maxY - minY;
    if (nPoints < 3 || w <= 0 || h <= 0)
    {
      return;
    }
    int[] rgb = new int[w * h];
    for (int y = 0; y < h; y++)
    {
      double py = minY + y + 0.5;
      for (int x = 0; x < w; x++)
      {
        double px = minX + x + 0.5;
        boolean inside = false;
        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
        {
          double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
          double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
          if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi)
          {
            inside = !inside;
          }
        }
        if (inside)
        {
          rgb[y * w + x] = argb;
        }
      }
    }
    g.drawRGB(rgb, 0, w, minX, minY, w, h, true);
  }
}
