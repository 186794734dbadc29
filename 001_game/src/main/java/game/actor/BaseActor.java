package game.actor;

import game.actor2.Actor;
import game.actor2.Overlay;
import game.battle.ActionData;

import javax.microedition.lcdui.Graphics;

/**
 * Represents the part of Chaser/Walker/Companion that are drawable,
 * scripted actors that run through the tile map. Handles the basic
 * step/completion of movement toward set destinations via Navigator.
 */
public abstract class BaseActor extends Actor {
  public String label;
  public int labelColor = 0xFF;

  public Navigator navigator;
  protected boolean waiting = false;
  protected short stuckCounter;
  protected Overlay overlay = new Overlay(this);

  public BaseActor() {
    navigator = new Navigator(this);
  }

  /** Advances movement by one logical step and maps the flags back into facing updates. */
  protected byte stepNavigation() {
    // 0x10 wins over everything else; otherwise the turn bits are checked in the order left,
    // right, up, down, and only the first match sets the facing. Plain 0x20 keeps the facing while
    // walking.
    byte result = navigator.advance();
    if ((result & 0x10) != 0) {
      setStateAndFacing((byte) 1, facing);
    } else if ((result & 1) != 0) {
      setStateAndFacing((byte) 2, (byte) 3);
    } else if ((result & 2) != 0) {
      setStateAndFacing((byte) 2, (byte) 4);
    } else if ((result & 4) != 0) {
      setStateAndFacing((byte) 2, (byte) 1);
    } else if ((result & 8) != 0) {
      setStateAndFacing((byte) 2, (byte) 2);
    } else if ((result & 0x20) != 0) {
      setStateAndFacing((byte) 2, facing);
    }
    return result;
  }

  /** Picks the animation for the given state and facing. */
  protected void applyState(byte state, byte direction) {
    // Facing picks a row: down 0, up 1, left 2, right 3. State 2 adds 4, so walking right uses
    // animation 7. An unknown facing leaves the animation unchanged.
    int offset = 0;
    switch (direction) {
      case 1: offset = 1; break;
      case 2: offset = 0; break;
      case 3: offset = 2; break;
      case 4: offset = 3; break;
      default: return;
    }
    switch (state) {
      case 2: offset += 4; break;
    }
    view.setSequence(offset);
  }

  /** Ends the wait if the actor has arrived at the target. */
  protected void clearWaitIfArrived() {
    byte moveFlags = stepNavigation();
    if ((moveFlags & 0x10) != 0) {
      waiting = false;
    }
  }

  /** Starts walking to tile (x, y) and waits until arrival. */
  public void moveTo2(int goalX, int goalY) {
    // waiting stays true until the navigator reports 0x10 through clearWaitIfArrived.
    navigator.setGoal(goalX, goalY);
    waiting = true;
  }

  /** Returns true if we're within range of another actor. */
  public final boolean isNear(Actor other, int range) {
    // A square box check with inclusive edges on both axes.
    if (Math.abs(getX() - other.getX()) > range) return false;
    if (Math.abs(getY() - other.getY()) > range) return false;
    return true;
  }

  /** Advances pursuit of a target actor. */
  protected void followTarget(Actor targetActor) {
    // The path to the target is recomputed only on every 11th call; other calls just keep walking
    // the existing path.
    stuckCounter++;
    if (stuckCounter > 10) {
      stuckCounter = 0;
      if (targetActor != null) {
        moveTo2(targetActor.getTileX(), targetActor.getTileY());
      }
    }
  }

  /** Moves horizontally by the given delta. */
  public boolean moveX(int dx) {
    if (dx != 0) {
      return moveWithin(dx, tileMap.getLeft(), tileMap.getRight());
    }
    return false;
  }

  /** Moves vertically by the given delta. */
  public void moveY(int dy) {
    if (dy != 0) {
      clampMoveInBounds(dy, tileMap.getTop(), tileMap.getBottom());
    }
  }

  /** Handles command 133 by walking to the given tile. */
  public void runJump(ActionData action) {
    moveTo2(action.args[0], action.args[1]);
  }

  /** Returns false while still walking to the goal. */
  public boolean runWaitFacing(ActionData action) {
    return !waiting;
  }

  /** Processes local command actions. */
  public void runCommand(ActionData action) {
    super.runCommand(action);
    switch (action.type) {
      case 133: runJump(action); break;
    }
  }

  /** Handles processing actions specific to this actor type and local overrides. */
  public boolean runCommandStep(ActionData action) {
    // Both the superclass and the local handling must report done; command 133 is done when the
    // walk ends.
    boolean result1 = super.runCommandStep(action);
    boolean result2 = true;
    switch (action.type) {
      case 133: result2 = runWaitFacing(action); break;
    }
    return result1 && result2;
  }

  /** Returns the overlay for this actor. */
  public Overlay getChild() {
    return overlay;
  }

  /** Replaces the overlay with a new one. */
  public void onStart() {
    // Each start gets a fresh overlay, so nothing from the previous one carries over.
    overlay = new Overlay(this);
  }

  /** Draws our shared sprite, handling overlays. */
  public void draw(Graphics graphics) {
    if (isActive()) {
      return;
    }
    if (!visible) {
      return;
    }

    sharedDrawable.draw(graphics, getScreenX(), getScreenY());

    if (view != null) {
      int sx = getScreenX();
      int sy = getScreenY();
      view.draw(graphics, sx, sy);
    }

    overlay.draw(graphics);
  }
}
