package app.ui.scroll;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The stage title's characters, each placed after the ones before it. */
public class ScrollTimerTest {
  @Test
  public void eachCharacterStartsWhereThePreviousOneEnds() {
    ScrollTimer timer = new ScrollTimer();
    // "Wil": a wide, a narrow and a middling character
    timer.setCharWidths(new int[] {9, 2, 4}, 12, 0);
    // Each offset is the sum of the widths before it: 0, then 9, then 9 + 2 = 11.
    assertEquals(0, timer.getOffsetX(0));
    assertEquals(9, timer.getOffsetX(1));
    assertEquals(11, timer.getOffsetX(2));
  }
}
