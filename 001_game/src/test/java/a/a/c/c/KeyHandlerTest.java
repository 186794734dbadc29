/*
 * Drives KeyHandler directly. It checks that a press shows as pressed for exactly one update and
 * stays held until the update after release. It also checks that a press and release inside one
 * frame still count, and that a second tap makes a double tap.
 */
package a.a.c.c;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyHandlerTest
{
  private final KeyHandler keys = new KeyHandler(null, ActionIds.createDefault());

  @Test
  public void pressIsSeenForOneFrameAndHeldUntilRelease()
  {
    // The '5' key maps to both the OK and NUM5 actions.
    keys.keyPressed('5');
    keys.update();
    assertTrue(keys.isPressed(ActionIds.OK));
    assertTrue(keys.isHeld(ActionIds.NUM5));
    keys.update();
    assertFalse(keys.isPressed(ActionIds.OK));
    assertTrue(keys.isHeld(ActionIds.NUM5));
    keys.keyReleased('5');
    keys.update();
    assertFalse(keys.isHeld(ActionIds.NUM5));
  }

  @Test
  public void tapWithinFrameStillCountsAndSecondTapIsDouble()
  {
    // Press and release come before one update, so the latch must keep the tap.
    keys.keyPressed(-6);
    keys.keyReleased(-6);
    keys.update();
    assertTrue(keys.isPressed(ActionIds.SOFT_LEFT));
    assertFalse(keys.isDoubleTapped(ActionIds.SOFT_LEFT));
    keys.keyPressed(-6);
    keys.update();
    assertTrue(keys.isDoubleTapped(ActionIds.SOFT_LEFT));
  }
}
