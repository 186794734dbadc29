// Stand-in for the Nokia UI API's FullCanvas (no registry serves it): a Canvas that
// takes the whole screen, as on the handset.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's soft-key constants are absent here.
 */
public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
