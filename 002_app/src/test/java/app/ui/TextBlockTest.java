/*
 * Exercises TextBlock's line wrapping, colour codes and page splitting against real MIDP fonts.
 * The fonts come from the emulator host, so the host must start before the shared font and factory
 * are made. Each test checks wrapText, appendText or splitPages through a result a player would
 * see: the line count, the line text or the drawn pixels. registerColors is global, so each test
 * that uses a colour code registers y1 itself.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Text wrapping, which every text box, help page and dialog of both games goes through. */
public class TextBlockTest {
  private static Font font;
  private static TextBlock factory;

  @BeforeClass
  public static void host() throws Exception {
    // the host gives the MIDP fonts
    Player.start("game.MainMidlet");
    font = Font.getDefaultFont();
    factory = TextBlock.create(font, 0, 2);
  }

  @Test
  public void linesBreakBeforeTheWidthAndLoseNoCharacter() {
    String text = "abcdefghijklmnopqrstuvwxyz0123456789";
    // The limit is ten characters wide, so the 36-character text must take more than one line.
    int width = font.stringWidth("abcdefghij");
    String[] lines = factory.wrapText(text, width, font, 0);
    StringBuffer joined = new StringBuffer();
    for (int i = 0; i < lines.length; i++) {
      assertTrue(font.stringWidth(lines[i]) <= width);
      joined.append(lines[i]);
    }
    assertTrue(lines.length > 1);
    // Joining the lines must rebuild the input exactly. The text has no spaces, so a break may not
    // drop or repeat any character.
    assertEquals(text, joined.toString());
  }

  @Test
  public void aNewlineAlwaysEndsTheLine() {
    // At 1000 pixels only the newline can break the text, and the newline itself does not appear
    // at the start of the second line.
    String[] lines = factory.wrapText("ab\ncd", 1000, font, 0);
    assertEquals(2, lines.length);
    assertEquals("cd", lines[1]);
  }

  @Test
  public void colourCodesTakeNoWidth() {
    TextBlock.registerColors(new String[] {"y1"}, new int[] {0xFFFFFF});
    int width = font.stringWidth("abcdefghij");
    String plain = "abcdefghijabcdefghij";
    // Each \y1 is a backslash followed by the registered code y1. If the codes were measured as
    // text, the coloured string would need more lines than the plain one.
    String coloured = "\\y1abcdefghij\\y1abcdefghij";
    assertEquals(factory.wrapText(plain, width, font, 0).length, factory.wrapText(coloured, width, font, 0).length);
  }

  @Test
  public void aColourCodeDoesNotCarryIntoTheNextPage() {
    TextBlock.registerColors(new String[] {"y1"}, new int[] {0xFF0000});
    TextBlock view = TextBlock.createBlank();
    // The view's own colour is blue and the first page switches to red. Both pages draw into the
    // same image, so any blue pixel must come from the second, uncoded page.
    view.setColor(0x0000FF);
    Image image = Image.createImage(60, 30);
    view.setNext(factory.appendText("\\y1W", 1000));
    view.markFinished();
    view.draw(image.getGraphics(), 0, 0, Graphics.TOP | Graphics.LEFT, null);
    view.setNext(factory.appendText("W", 1000));
    view.markFinished();
    view.draw(image.getGraphics(), 0, 0, Graphics.TOP | Graphics.LEFT, null);
    int[] pixels = new int[60 * 30];
    image.getRGB(pixels, 0, 60, 0, 0, 60, 30);
    boolean blue = false;
    for (int i = 0; i < pixels.length; i++) {
      blue |= (pixels[i] & 0xFFFFFF) == 0x0000FF;
    }
    assertTrue(blue);
  }

  /**
   * The timeout turns a split that never ends on a line taller than the page into a failure
   * instead of a hang.
   */
  @Test(timeout = 10000)
  public void aLineTallerThanThePageGetsAPageOfItsOwn() {
    // The page is one pixel shorter than a font line, so each of the two lines gets a page of its
    // own.
    TextBlock[] pages = factory.splitPages(factory.appendText("ab\ncd", 1000), font.getHeight() - 1);
    assertEquals(2, pages.length);
    assertEquals("cd", pages[1].getLine(0));
  }
}
