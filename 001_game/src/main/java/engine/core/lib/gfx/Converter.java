package engine.core.lib.gfx;

/**
 * Colour helpers for ARGB fills.
 */
public class Converter
{
  // an opacity in percent as an alpha value 0..255
  public static int toAlpha(int percent)
  {
    // 50 gives 127. Values over 100 exceed 255.
    return percent * 255 / 100;
  }

  public static int withAlpha(int alpha, int rgb)
  {
    // Only the low byte of alpha is used.
    return (alpha & 0xff) << 24 | (rgb & 0xffffff);
  }
}
