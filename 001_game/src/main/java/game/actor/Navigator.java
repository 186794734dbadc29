/*
 * Moves its BaseActor across the tile map in two ways. steer pushes it one step in a key
 * direction, with box collision against the map, while setGoal stores a path from findPath and
 * advance walks that path one step per call. Both use the actor's getTargetX/getTargetY as the
 * per-step speed. advance returns the flags that BaseActor.stepNavigation turns into state and
 * facing, and 0x10 signals arrival or an empty path.
 */
package game.actor;

import game.PathLayer;

import game.PathLayer;
import game.actor2.Actor;

import java.util.Vector;

/**
 * Handles simple movement along a path using tile-grid pathing.
 */
public class Navigator {
  private BaseActor actor;
  /**
   * advance takes nodes from the end of the vector, so the last element is always the next tile to
   * reach.
   */
  protected Vector path = new Vector();
  private short stepCount = 0;
  private boolean active = false;

  protected short goalX;
  protected short goalY;

  public Navigator(BaseActor actor) {
    this.actor = actor;
  }

  /** Manual steering - moves the actor one step in the given direction (1 up, 2 down, 3 left, 4 right). */
  public void steer(byte direction) {
    PathLayer tileMap = Actor.tileMap;
    if (tileMap == null) {
      return;
    }

    int paddingX = 0;
    int paddingY = 0;

    // collision box around current position
    int left   = actor.getX() - 5;
    int top    = actor.getY() - 6;
    int right  = actor.getX() + 5;
    int bottom = actor.getY() + 4;

    int stepAmount = actor.getTargetX();
    int stepAmountY = actor.getTargetY();

    if (direction == 3) {
      int newLeft = tileMap.clampX(left - stepAmount);
      int topTile = tileMap.clampY(top);
      int bottomTile = tileMap.clampY(bottom);
      if (tileMap.isPassable(newLeft, topTile) && tileMap.isPassable(newLeft, bottomTile)) {
        paddingX = -stepAmount;
      } else {
        // When blocked, the actor slides up to the obstacle: the box's left edge lands one pixel
        // past where column newLeft+1 starts, e.g. a column start of 48 and x of 56 give 48+5-56+1
        // = -2.
        paddingX = tileMap.toPixelX(newLeft + 1) + 5 - actor.getX() + 1;
      }
    } else if (direction == 4) {
      int newRight = tileMap.clampX(right + stepAmount);
      int topTile = tileMap.clampY(top);
      int bottomTile = tileMap.clampY(bottom);
      if (tileMap.isPassable(newRight, topTile) && tileMap.isPassable(newRight, bottomTile)) {
        paddingX = stepAmount;
      } else {
        // The right side works the same way: the right edge stops one pixel before the blocked
        // column starts, e.g. a start of 64 and x of 56 give 64-5-56-1 = 2.
        paddingX = tileMap.toPixelX(newRight) - 5 - actor.getX() - 1;
      }
    } else if (direction == 1) {
      int newTop = tileMap.clampY(top - stepAmountY);
      int leftTile = tileMap.clampX(left);
      int rightTile = tileMap.clampX(right);
      if (tileMap.isPassable(leftTile, newTop) && tileMap.isPassable(rightTile, newTop)) {
        paddingY = -stepAmountY;
      } else {
        // The vertical cases use the box's offsets of 6 up and 4 down in place of 5.
        paddingY = tileMap.toPixelY(newTop + 1) + 6 - actor.getY() + 1;
      }
    } else if (direction == 2) {
      int newBottom = tileMap.clampY(bottom + stepAmountY);
      int leftTile = tileMap.clampX(left);
      int rightTile = tileMap.clampX(right);
      if (tileMap.isPassable(leftTile, newBottom) && tileMap.isPassable(rightTile, newBottom)) {
        paddingY = stepAmountY;
      } else {
        paddingY = tileMap.toPixelY(newBottom) - 4 - actor.getY() - 1;
      }
    }
    // Only one axis is ever non-zero, so steering never moves diagonally.
    actor.moveBy(paddingX, paddingY);
  }

  public void setActive(boolean on) {
    active = on;
    stepCount = 0;
  }

  /**
   * Advances the current path by one step, returning bit flags for direction/event:
   * 0x10 when the path is finished, otherwise 0x20 plus 1/2/4/8 to turn left/right/up/down.
   */
  public byte advance() {
    byte flags = 0x20;

    int xAxis = actor.getX();
    int yAxis = actor.getY();

    PathLayer tileMap = Actor.tileMap;

    if (path.size() > 0) {
      // target the next node on the stored path
      PathNode node = (PathNode) path.lastElement();
      int halfWidth = tileMap.getTileWidth() / 2;
      int targetX = tileMap.toPixelX(node.x) + halfWidth;
      int halfHeight = tileMap.getTileHeight() / 2;
      int targetY = tileMap.toPixelY(node.y) + halfHeight;

      int yOffset = actor.getTargetY();
      int xOffset = actor.getTargetX();

      // A node counts as reached when both axis distances are strictly below the per-step speed.
      if (withinReach(xAxis, yAxis, targetX, targetY, xOffset, yOffset)) {
        // remove the reached node from the path
        path.removeElement(node);

        if (path.size() == 0) {
          // arrived
          actor.setPosition(targetX, targetY);
          setActive(false);
          return 0x10;
        }

        // retarget to the next node
        node = (PathNode) path.lastElement();
        targetX = tileMap.toPixelX(node.x) + halfWidth;
        targetY = tileMap.toPixelY(node.y) + halfHeight;

        // compute the facing for the upcoming segment
        int curTileX = actor.getTileX();
        int curTileY = actor.getTileY();
        byte facingDir = actor.getFacing();

        // Direction bits are added only when the facing differs. Horizontal and vertical bits can
        // both be set, and since stepNavigation tests 1 and 2 before 4 and 8, the horizontal turn
        // wins.
        if (curTileX < node.x) {
          if (actor.getFacing() != 4) {
            flags += 2;
          }
        } else if (curTileX > node.x && facingDir != 3) {
          flags += 1;
        }

        if (curTileY < node.y) {
          if (facingDir != 2) {
            flags += 8;
          }
        } else if (curTileY > node.y && facingDir != 1) {
          flags += 4;
        }
      }

      // move toward the target
      if (Math.abs(xAxis - targetX) < xOffset) {
        xAxis = (short) targetX;
      } else if (xAxis > targetX) {
        xAxis = (xAxis - xOffset);
      } else if (xAxis < targetX) {
        xAxis = (xAxis + xOffset);
      }

      if (Math.abs(yAxis - targetY) < yOffset) {
        yAxis = (short) targetY;
      } else if (yAxis > targetY) {
        yAxis = (yAxis - yOffset);
      } else if (yAxis < targetY) {
        yAxis = (yAxis + yOffset);
      }

      actor.setPosition(xAxis, yAxis);
      stepCount++;
    } else {
      // An empty path reports arrival at once, so BaseActor.clearWaitIfArrived ends a wait on the
      // first step.
      flags = 0x10;
      setActive(false);
    }
    return flags;
  }

  /** Check if we're close enough to our next node. */
  private boolean withinReach(int curX, int curY, int tgtX, int tgtY, int xOff, int yOff) {
    boolean result = false;
    if (Math.abs(curX - tgtX) < xOff && Math.abs(curY - tgtY) < yOff) {
      result = true;
    }
    return result;
  }

  /** Computes a path from the actor's tile to the given tile. */
  public void setGoal(int gx, int gy) {
    PathLayer tileMap = Actor.tileMap;
    if (tileMap == null) {
      return;
    }
    // The method returns early when there is no map or the actor is already on the goal tile,
    // leaving any previous path in place.
    if (actor.getTileX() == gx && actor.getTileY() == gy) {
      return;
    }
    goalX = (short) gx;
    goalY = (short) gy;
    path = tileMap.findPath(actor.getTileX(), actor.getTileY(), goalX, goalY, false, false);
  }
}
