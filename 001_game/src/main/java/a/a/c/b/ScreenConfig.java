/*
 * Holds the screen size, its halves, a lookup index into a table of known resolutions, and device
 * flags, all as static fields set through setResolution and resetDeviceType.
 */
package a.a.c.b;

public class ScreenConfig
{
  public static boolean longFlag = true;
  
  public static boolean drawUnderMenu = true;
  
  public static boolean charFlag = true;
  
  public static boolean vibrationSupported = true;
  
  public static boolean newFlag = false;
  
  public static boolean softKeysSwapped = false;
  
  public static boolean intFlag = false;
  
  public static int screenWidth;
  
  public static int screenHeight;
  
  public static int halfScreenWidth;
  
  public static int halfScreenHeight;

  // Known screen sizes; resolutionIndex holds the matching index + 1, or 0 if none matches
  private static final short[][] resolutionTable = { 
    { 128, 128 }, { 128, 149 }, { 128, 160 }, 
    { 176, 204 }, { 176, 205 }, { 176, 206 }, 
    { 176, 208 }, { 208, 208 }, { 176, 220 }, 
    { 240, 304 }, { 240, 320 }, { 320, 240 }, { 360, 360 }
  };

  public static byte resolutionIndex;

  public static int deviceType;

  public static void setResolution(int w, int h)
  {
    screenWidth = w;
    screenHeight = h;

    // E.g. 240x320 gives halves 120 and 160 and matches table entry 10, so resolutionIndex becomes
    // 11.
    halfScreenWidth = (screenWidth >> 1);
    halfScreenHeight = (screenHeight >> 1);

    resolutionIndex = 0;
    for (int i = 0; i < resolutionTable.length; i++)
      if ((w == resolutionTable[i][0]) && (h == resolutionTable[i][1]))
      {
        resolutionIndex = (byte)(i + 1);
        break;
      }
  }

  static void resetDeviceType()
  {
    // Called by the GameCanvas constructor after setResolution, so every canvas starts with
    // deviceType 7.
    deviceType = 7;
  }
}
