package lib.engine.core.text;

/**
 * Settings that every text layout shares.
 */
public class TextSettings
{
  // extra pixels between characters, added by each Typesetter made afterwards
  public static int spacing;

  /**
   * Stored as given, with no range check.
   */
  public static void setSpacing(int pixels)
  {
    spacing = pixels;
  }
}
