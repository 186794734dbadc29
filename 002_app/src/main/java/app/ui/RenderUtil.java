/*
 * Static helpers for MIDP drawing, outlined text, clip saving, random numbers and record stores,
 * plus pack instances that read named resources from a jar folder. init must run before randomInt,
 * saveClip, restoreClip or getFont, since it creates the generator and the clip stack and picks
 * the font. setFontStyle keeps font and fontHeight in step.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drawing, font, random, record and pack helpers. A pack "/rN" is a folder of jar resources, so
 * an instance only holds the folder path; an absent entry reads as null.
 */
public final class RenderUtil {
  public static boolean antiAlias;
  public static int fontStyle = Font.STYLE_PLAIN;
  /**
   * Height of the current font, refreshed by every setFontStyle call.
   */
  public static int fontHeight;
  public static int arrowWidth = 8;
  private static Font font;
  private static Random random;
  /**
   * Holds the clips pushed by saveClip and popped by restoreClip, last in first out; the calls
   * must pair up, since popping an empty Stack throws.
   */
  private static Stack clipStack;
  /**
   * Folder prefix for readEntry; resource names are joined to it with a slash.
   */
  private final String path;

  private RenderUtil(String path) {
    this.path = path;
  }

  public static void init() {
    random = new Random();
    clipStack = new Stack();
    setFontStyle(fontStyle);
  }

  public static void setFontStyle(int style) {
    fontStyle = style;
    font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
    fontHeight = font.getHeight();
  }

  public static Font getFont() {
    return font;
  }

  public static void applyFont(Graphics g) {
    g.setFont(font);
  }

  // index of the lowest set bit, 0..63
  public static int bitIndex(long bits) {
    // Scans upward from bit 0 and stops at 63, so zero, which has no set bit, also returns 63.
    // Example: 0b1000 returns 3.
    int index = 0;
    while (index < 63 && (bits & (1L << index)) == 0) {
      index++;
    }
    return index;
  }

  public static Image createImage(byte[] data) {
    return Image.createImage(data, 0, data.length);
  }

  public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
    g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
  }

  // the same mapping as Rect.transform on a point
  public static void transformPoint(int[] xy, int transform) {
    // Reuses Rect's transform rather than a separate formula; the array is updated in place.
    Rect point = new Rect(xy[0], xy[1], 0, 0);
    point.transform(transform);
    xy[0] = point.x;
    xy[1] = point.y;
  }

  public static int alignX(int x, int width, int anchor) {
    // HCENTER is tested before RIGHT. Example: x 100 and width 30 give 85 with HCENTER, 70 with
    // RIGHT, and 100 otherwise.
    if ((anchor & Graphics.HCENTER) != 0) {
      return x - width / 2;
    }
    if ((anchor & Graphics.RIGHT) != 0) {
      return x - width;
    }
    return x;
  }

  public static int alignY(int y, int height, int anchor, Font f) {
    // Cases are tested in the order VCENTER, BOTTOM, BASELINE, else top; f is only read in the
    // BASELINE case, so it may be null otherwise.
    if ((anchor & Graphics.VCENTER) != 0) {
      return y - height / 2;
    }
    if ((anchor & Graphics.BOTTOM) != 0) {
      return y - height;
    }
    if ((anchor & Graphics.BASELINE) != 0) {
      return y - f.getBaselinePosition();
    }
    return y;
  }

  // text with a one-pixel outline all round
  public static void drawText(Graphics g, String text, int x, int y, int color, int outline, int anchor) {
    // Eight offset copies are drawn in the outline colour, then the text on top; the Graphics
    // colour is left set to color afterwards.
    g.setColor(outline);
    for (int dx = -1; dx <= 1; dx++) {
      for (int dy = -1; dy <= 1; dy++) {
        if (dx != 0 || dy != 0) {
          g.drawString(text, x + dx, y + dy, anchor);
        }
      }
    }
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  public static void drawShadowText(Graphics g, String text, int x, int y, int color, int shadow, int anchor) {
    g.setColor(shadow);
    g.drawString(text, x + 1, y + 1, anchor);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  public static void fillBackground(Graphics g, int rgb) {
    // The clip is reset to the whole screen first, so a clip left by earlier drawing cannot limit
    // the fill; it stays full-screen afterwards.
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(rgb);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  public static void beginScene(Graphics g) {
    fillBackground(g, 0);
  }

  public static void saveClip(Graphics g) {
    // Snapshots the current clip; restoreClip pops the most recent one.
    clipStack.push(new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()));
  }

  public static void restoreClip(Graphics g) {
    setClip(g, (Rect) clipStack.pop());
  }

  public static void setClip(Graphics g, Rect r) {
    g.setClip(r.x, r.y, r.width, r.height);
  }

  public static void fillArray(Object[] array, Object value) {
    for (int i = 0; i < array.length; i++) {
      array[i] = value;
    }
  }

  // a number from lo up to but not including hi
  public static int randomInt(int lo, int hi) {
    // >>> 1 clears the sign bit, so the modulo is never negative. Example: lo 3 and hi 7 give 3 +
    // r % 4, one of 3..6. hi must exceed lo, since equal values divide by zero.
    return lo + (random.nextInt() >>> 1) % (hi - lo);
  }

  public static void addIfAbsent(Vector list, short value) {
    // Vector.contains compares with equals, so a value already present as a different Short object
    // still counts as a duplicate.
    Short item = new Short(value);
    if (!list.contains(item)) {
      list.addElement(item);
    }
  }

  // the first record of the store, or null when there is none
  public static byte[] loadRecord(String store) {
    try {
      // With false, a missing store is not created; the exception it throws falls into the catch
      // and gives null.
      RecordStore rs = RecordStore.openRecordStore(store, false);
      try {
        // Record ids start at 1. The finally closes the store even on return.
        return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
      } finally {
        rs.closeRecordStore();
      }
    } catch (Exception e) {
      return null;
    }
  }

  public static void saveRecord(String store, byte[] data) throws Exception {
    // With true, the store is created on the first save. It keeps one record: id 1 is overwritten
    // once it exists, otherwise a record is added.
    RecordStore rs = RecordStore.openRecordStore(store, true);
    try {
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, data, 0, data.length);
      } else {
        rs.addRecord(data, 0, data.length);
      }
    } finally {
      rs.closeRecordStore();
    }
  }

  public static RenderUtil openPack(String path, boolean flag) {
    // The flag is ignored and nothing is opened here, so a missing folder only shows when
    // readEntry returns null.
    return new RenderUtil(path);
  }

  public static RenderUtil openPackage(String path, boolean flag) {
    return openPack(path, flag);
  }

  /**
   * Results keep the order of names, and a missing or unreadable entry leaves null in its slot.
   */
  public byte[][] readEntries(String[] names) {
    byte[][] entries = new byte[names.length][];
    for (int i = 0; i < names.length; i++) {
      entries[i] = readEntry(names[i]);
    }
    return entries;
  }

  public byte[] readEntry(String name) {
    // A path beginning with a slash, such as /r15, makes the name absolute in the jar rather than
    // relative to this class's package.
    InputStream in = RenderUtil.class.getResourceAsStream(path + "/" + name);
    if (in == null) {
      return null;
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      // read returns -1 at end of stream, which ends the loop.
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      in.close();
      return out.toByteArray();
    } catch (Exception e) {
      // A read failure gives null, the same as an absent entry, so callers cannot tell the two
      // apart.
      return null;
    }
  }

  public byte[] readFile(String name) {
    // Same as readEntry under another name.
    return readEntry(name);
  }
}
