package a.a.c.g;

import javax.microedition.lcdui.Image;

/**
 * An image loaded from a pack entry.
 */
public class SpriteImage
{
  private final Image image;

  public SpriteImage(Image image)
  {
    this.image = image;
  }

  public Image getImage()
  {
    return image;
  }

  public int getWidth()
  {
    // This is the width in pixels of the wrapped image. A null image throws here.
    return image.getWidth();
  }
}
