/*
 * Base class for characters that move on a tile map, using a state and facing pair that
 * changeState passes to the abstract applyState. Each position is kept in the field, the sprite
 * view and the TargetFinder collision box. targetX and targetY hold the per-tick displacement, and
 * speedX and speedY are added to them each tick. stepMovement resolves these against the static
 * tileMap through tryMove and tryMoveY and records hitX and hitY, which updateMotion reads to
 * choose walking, stopping or landing states. Scripted behaviour runs through ActionData items:
 * runItems starts an item once with runCommand, then calls runCommandStep on later ticks until it
 * reports done. Static helpers update, cull and paint Vectors of actors against the shared margin
 * rectangle that expandBounds fills.
 */
package game.actor2;

import app.ui.Rect;
import app.evtanex.TileMath;
import app.ui.AnimatedSprite;
import game.GameScreen;
import game.PathLayer;
import game.ScrollView;
import game.battle.ActionData;
import game.battle.ItemList;
import game.battle.TargetFinder;
import game.battle.skill.AttackHelper;
import game.battle.skill.Attacker;
import game.battle.skill.Creature;
import game.battle.skill.Hit;
import game.battle.skill.Inventory;
import game.data.DataManager;
import game.hitbox.Region;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor
  extends Movable
{
  public static AnimatedSprite sharedDrawable;
  /**
   * Starts at -1, so the first setState with any real state differs from it and reaches
   * applyState.
   */
  private byte state = -1;
  /**
   * Collision box that follows the actor: moveXTo and moveYTo keep its offset equal to the
   * position, and every tile search and overlap test goes through it.
   */
  protected TargetFinder motion = new TargetFinder();
  private short prevX;
  private short prevY;
  /**
   * Set by setX and setY whenever the position really changes; nothing in this class clears them.
   */
  public boolean movedX;
  public boolean movedY;
  /**
   * Raised by every changeState and only lowered through setStateChanged; checkIdle reads it to
   * skip the frame advance on a tick where the state changed.
   */
  private boolean stateChanged;
  /**
   * stepMovement, applyFriction and tweenX move the actor by targetX each tick, and speedX is
   * added to it to give the next tick's value.
   */
  private short targetX;
  private short targetY;
  /**
   * Value targetY had before the last setTargetY, which lets updateMotion tell whether the
   * previous vertical step was upward (negative).
   */
  protected short lastTargetY;
  private short speedX;
  private short speedY;
  /**
   * Cap on targetY in stepMovement, set together with speedY by setBounds.
   */
  private short maxY;
  /**
   * Results of the last stepMovement: true when the tile search cut the horizontal or vertical
   * move short.
   */
  protected boolean hitX;
  protected boolean hitY;
  private byte actionState;
  /**
   * Shared by all actors. expandBounds fills it and updateVisibility tests against it, so
   * expandBounds has to run first for a frame's checks to be current.
   */
  public static Rect sharedBounds = new Rect();
  private boolean inView;
  private Rect bounds = new Rect();
  /**
   * Countdown for updateTimer; a negative value means it is idle.
   */
  private int timer;
  protected boolean visible = true;
  protected short waitCount;
  /**
   * faceToward picks 3 when the other actor is at a smaller or equal x, so 3 faces decreasing x
   * and 4 increasing x.
   */
  public byte facing;
  /**
   * While set, moveWithin and clampMoveInBounds move without clamping.
   */
  protected boolean frozen = false;
  protected boolean animating;
  protected int animationFrame;
  public Creature world;
  public Inventory scene;
  public Attacker hitHandler;
  /**
   * Shared by every actor: collision searches, slope checks, grid placement and screen conversion
   * all read it, so it must be assigned before any of them runs.
   */
  public static PathLayer tileMap;
  public static byte unitSize;
  /**
   * Subtracted from speedY in stepMovement while isBlockedMovement is true.
   */
  public static byte stepSize;
  public static byte gridSize;
  /**
   * Deceleration size that jumpTo uses when it pushes without a vertical amount.
   */
  public static byte defaultSpeed;
  
  /**
   * Changes only the view's own flag, not the visible field that draw checks; without a view it
   * does nothing.
   */
  public void setRendering(boolean visible)
  {
    if (this.view != null) {
      this.view.visible = visible;
    }
  }
  
  public int getMotionX()
  {
    return this.motion.getCenterX();
  }
  
  public int getMotionY()
  {
    return this.motion.getCenterY();
  }
  
  /**
   * changeState calls this before storing the new values, so an implementation still sees the old
   * state and facing through getState and getFacing.
   */
  protected abstract void applyState(byte newState, byte newFacing);
  
  protected void advanceFrame()
  {
    if (this.view != null) {
      this.view.nextFrame();
    }
  }
  
  public void setState(byte newState)
  {
    setStateAndFacing(newState, this.facing);
  }
  
  public void setFacing(byte newFacing)
  {
    setStateAndFacing(this.state, newFacing);
  }
  
  /**
   * Returns early when both values already match, so reapplying the current state neither calls
   * applyState nor raises stateChanged.
   */
  public void setStateAndFacing(byte newState, byte newFacing)
  {
    if ((this.state == newState) && (this.facing == newFacing)) {
      return;
    }
    changeState(newState, newFacing);
  }
  
  protected void changeState(byte newState, byte newFacing)
  {
    applyState(newState, newFacing);
    setStateChanged(true);
    this.facing = newFacing;
    this.state = newState;
  }
  
  protected void setStateChanged(boolean changed)
  {
    this.stateChanged = changed;
  }
  
  protected boolean isStateChanged()
  {
    return this.stateChanged;
  }
  
  public void setVelocity(int x, int y)
  {
    setTargetX(x);
    setTargetY(y);
  }
  
  public void setTargetX(int x)
  {
    // The casts to short here and in the other setters wrap any value outside -32768 to 32767.
    this.targetX = ((short)x);
  }
  
  public void setTargetY(int y)
  {
    this.lastTargetY = this.targetY;
    this.targetY = ((short)y);
  }
  
  public final int getTargetX()
  {
    return this.targetX;
  }
  
  public final int getTargetY()
  {
    return this.targetY;
  }
  
  public void setSpeedX(int speed)
  {
    this.speedX = ((short)speed);
  }
  
  public void setSpeedY(int speed)
  {
    this.speedY = ((short)speed);
  }
  
  public final int getSpeedX()
  {
    return this.speedX;
  }
  
  public final int getSpeedY()
  {
    return this.speedY;
  }
  
  /**
   * State 1 brings the actor fully to rest: velocity and both speeds become 0, and setVelocity
   * also moves the old targetY into lastTargetY. State 2 zeroes only speedX and keeps the
   * velocity. Any other value only replaces the stored action state.
   */
  public void setActionState(byte action)
  {
    switch (action)
    {
    case 1: 
      setVelocity(0, 0);
      this.speedX = 0;
      this.speedY = 0;
      break;
    case 2: 
      this.speedX = 0;
    }
    this.actionState = action;
  }
  
  public byte getActionState()
  {
    return this.actionState;
  }
  
  public boolean canMove()
  {
    return false;
  }
  
  /**
   * Sets action state 2 and a velocity against the facing, with the vertical part set to -amount.
   * Example: facing 4, scaled distance 5 and amount 3 give targetX -5 and targetY -3.
   */
  protected void pushBack(int distance, int amount)
  {
    setActionAndPosition(-scaleByDirection(distance, getFacing()), -amount);
  }
  
  /**
   * Acts only for positive distances. targetX points along the facing and speedX gets the opposite
   * sign, so applyFriction slows it to a stop. Example: facing 3, scaled 6 and amount 2 give
   * targetX -6 and speedX 2.
   */
  protected void pushAway(int distance, int amount)
  {
    if (distance > 0)
    {
      int scaled = scaleByDirection(distance, getFacing());
      setTargetXAndSpeed(scaled, scaled > 0 ? -amount : amount);
    }
  }
  
  /**
   * Same as pushAway, but takes the direction from the argument instead of the current facing.
   */
  private void pushAwayBy(byte direction, int distance, int amount)
  {
    if (distance > 0)
    {
      int scaled = scaleByDirection(distance, direction);
      setTargetXAndSpeed(scaled, scaled > 0 ? -amount : amount);
    }
  }
  
  /**
   * Moves the actor one pixel in the direction stepMovement accelerates in, then leaves it in
   * action state 2 with zero velocity.
   */
  protected void resetMovement()
  {
    setY(getY() + 1);
    setActionAndPosition(0, 0);
  }
  
  /**
   * While the previous vertical step was upward, a vertical hit zeroes targetY, and idleState
   * becomes walkState once targetY is no longer negative. Otherwise a horizontal hit stops
   * horizontal motion and switches to walkState unless locked. A vertical hit sets action 1, which
   * is a full stop, shows stopState unless locked, and calls finishMove.
   */
  protected void updateMotion(byte idleState, byte walkState, byte stopState)
  {
    byte current = getState();
    if (this.lastTargetY < 0)
    {
      if (this.hitY) {
        setTargetY(0);
      }
      if (getTargetY() >= 0) {
        if (current == idleState) {
          setState(walkState);
        }
      }
    }
    else
    {
      if (this.hitX)
      {
        setTargetX(0);
        if ((!isLocked()) && (current != walkState)) {
          setState(walkState);
        }
      }
      if (this.hitY)
      {
        setActionState((byte)1);
        if (!isLocked()) {
          setState(stopState);
        }
        finishMove();
      }
    }
  }
  
  /**
   * When isStuck reports ground under the box, the stop stands; otherwise resetAndWait restarts
   * the actor in action state 2 with state 12.
   */
  protected void finishMove()
  {
    if (isStuck()) {
      return;
    }
    resetAndWait();
  }
  
  protected boolean isLocked()
  {
    return false;
  }
  
  /**
   * speedY is the amount added to targetY each tick, and maxY is its cap.
   */
  protected void setBounds(int speedLimit, int maxLimit)
  {
    this.speedY = ((short)speedLimit);
    this.maxY = ((short)maxLimit);
  }
  
  protected void setActionAndPosition(int x, int y)
  {
    setActionState((byte)2);
    setVelocity(x, y);
  }
  
  protected void stepMovement()
  {
    // The horizontal value is read before targetY changes, and the vertical move then uses the new
    // targetY. Example: targetY 5, speedY 2 and maxY 6 give 6. When blocked, speedY minus stepSize
    // is added instead, with no cap.
    int y = getTargetY();
    int x = getTargetX();
    int halfY = y + (this.speedY >> 1);
    if (isBlockedMovement())
    {
      setTargetY(getTargetY() + (this.speedY - stepSize));
    }
    else
    {
      // Accelerate vertically, capped at the maximum fall speed
      int nextY = y + this.speedY;
      if (nextY > this.maxY) {
        nextY = this.maxY;
      }
      setTargetY(nextY);
    }
    // Mode 1 in both calls selects the walking limits: getDeltaX horizontally and getDeltaBottom
    // vertically.
    this.hitX = tryMove(x, 1);
    this.hitY = tryMoveY(getTargetY(), 1);
  }
  
  protected boolean isBlockedMovement()
  {
    return false;
  }
  
  /**
   * Returns whether the move was blocked, and a zero distance counts as not blocked. In mode 1
   * while action state is 1, the actor first shifts one tile height up or down when findSlope
   * finds a step ahead. moveX in this class returns false, so the result here is true only when
   * the search shortened the move. Example: a distance of 8 clipped to 3 moves 3 pixels and
   * returns true.
   */
  public boolean tryMove(int distance, int mode)
  {
    if (distance == 0) {
      return false;
    }
    if ((mode == 1) && (getActionState() == 1)) {
      switch (findSlope(distance))
      {
      case 1: 
        moveBy(0, -tileMap.getTileHeight());
        break;
      case 2: 
        moveBy(0, tileMap.getTileHeight());
      }
    }
    int delta = resolveMove(mode, distance);
    boolean moved = moveX(delta);
    return (delta != distance) || (moved);
  }
  
  /**
   * Unlike tryMove, a zero distance returns true, so resting vertically counts as a hit in
   * updateMotion and ends a stepping tweenY at once. Otherwise the result is true when the search
   * shortened the move.
   */
  protected boolean tryMoveY(int distance, int mode)
  {
    if (distance == 0) {
      return true;
    }
    int moved = resolveAxis(mode, distance);
    moveY(moved);
    return moved != distance;
  }
  
  /**
   * Mode 1 uses the step-height limit and mode 2 a fixed limit of 6, both through resolveX. Any
   * other mode yields 0, so the actor does not move.
   */
  private int resolveMove(int mode, int distance)
  {
    int delta = 0;
    switch (mode)
    {
    case 1: 
      delta = getDeltaX(distance);
      break;
    case 2: 
      delta = getDeltaY(distance);
    }
    return delta;
  }
  
  /**
   * Mode 1 uses getDeltaBottom, 2 uses getDeltaTop and 3 uses getDeltaSide; any other mode yields
   * 0.
   */
  private int resolveAxis(int mode, int distance)
  {
    int delta = 0;
    switch (mode)
    {
    case 1: 
      delta = getDeltaBottom(distance);
      break;
    case 2: 
      delta = getDeltaTop(distance);
      break;
    case 3: 
      delta = getDeltaSide(distance);
    }
    return delta;
  }
  
  // Returns 1 for a step up ahead, 2 for a step down ahead, 0 otherwise
  protected byte findSlope(int direction)
  {
    // Probes one pixel past the leading edge and one pixel below the box. A step up needs mask 4
    // on the tile one row above that foot row and mask 1 two rows above it. A step down checks the
    // tile just inside the leading edge for mask 1 and its trailing-side neighbour for mask 4.
    Rect rect = getBounds();
    int x1 = direction > 0 ? rect.x + rect.width + 1 : rect.x - 1;
    int y1 = rect.y + rect.height + 1;
    int tileX1 = tileMap.toTileX(x1);
    int tileY1 = tileMap.toTileY(y1);
    if ((tileMap.directionMask(tileX1, tileY1 - 1, 4) == 4) && 
      (tileMap.directionMask(tileX1, tileY1 - 2, 1) == 1)) {
      return 1;
    }
    int x2 = direction > 0 ? rect.x + rect.width - 1 : rect.x + 1;
    int y2 = rect.y + rect.height + 1;
    int tileX2 = tileMap.toTileX(x2);
    int tileY2 = tileMap.toTileY(y2);
    if (direction > 0)
    {
      if ((tileMap.directionMask(tileX2, tileY2, 1) == 1) && 
        (tileMap.directionMask(tileX2 - 1, tileY2, 4) == 4)) {
        return 2;
      }
    }
    else if ((tileMap.directionMask(tileX2, tileY2, 1) == 1) && 
      (tileMap.directionMask(tileX2 + 1, tileY2, 4) == 4)) {
      return 2;
    }
    return 0;
  }
  
  /**
   * A zero distance comes back unchanged. Otherwise the TargetFinder search for that side returns
   * how far the box may move through tileMap, given the limit for that side.
   */
  protected int resolveX(int distance, int leftLimit, int rightLimit)
  {
    int result = distance;
    if (distance > 0) {
      result = this.motion.searchRight(distance, tileMap, rightLimit);
    } else if (distance < 0) {
      result = this.motion.searchLeft(distance, tileMap, leftLimit);
    }
    return result;
  }
  
  protected int resolveY(int distance, int topLimit, int bottomLimit)
  {
    int result = distance;
    if (distance > 0) {
      result = this.motion.searchBottom(distance, tileMap, bottomLimit);
    } else if (distance < 0) {
      result = this.motion.searchTop(distance, tileMap, topLimit);
    }
    return result;
  }
  
  protected int getDeltaX(int distance)
  {
    int limit = getStepHeight();
    return resolveX(distance, limit, limit);
  }
  
  protected int getDeltaY(int distance)
  {
    int limit = 6;
    return resolveX(distance, limit, limit);
  }
  
  protected int getDeltaTop(int distance)
  {
    int limit = 6;
    return resolveY(distance, limit, limit);
  }
  
  protected int getDeltaBottom(int distance)
  {
    // The downward limit has bit 0x20 added, so with the default height 70 | 0x20 gives 102, while
    // the upward limit stays 70.
    return resolveY(distance, getStepHeight(), getStepHeight() | 0x20);
  }
  
  protected int getDeltaSide(int distance)
  {
    int limit = getStepHeight();
    return resolveY(distance, limit, limit);
  }
  
  /**
   * Uses the same limit as a downward search; any nonzero first tile value under the box means the
   * actor stands on something.
   */
  protected boolean isOnGround()
  {
    return this.motion.firstValueInEffective(tileMap, getStepHeight() | 0x20) != 0;
  }
  
  /**
   * Subclasses may override this; it feeds the horizontal walking search and the downward and side
   * vertical searches.
   */
  protected int getStepHeight()
  {
    return 70;
  }
  
  protected void setTargetXAndSpeed(int x, int speed)
  {
    setTargetX(x);
    this.speedX = ((short)speed);
  }
  
  /**
   * Acts only while speedX opposes targetX, that is, while slowing down. Example: targetX -6 and
   * speedX 2 move -6, then -4, then -2; the next value, 0, is not below 0, so stopSliding ends the
   * slide after 12 pixels.
   */
  protected void applyFriction()
  {
    int forwardPush = (this.speedX > 0) && (this.targetX < 0) ? 1 : 0;
    int backPush = (this.speedX < 0) && (this.targetX > 0) ? 1 : 0;
    if ((forwardPush != 0) || (backPush != 0))
    {
      tryMove(this.targetX, 1);
      int next = this.targetX + this.speedX;
      if (((forwardPush != 0) && (next < 0)) || ((backPush != 0) && (next > 0))) {
        setTargetX(next);
      } else {
        stopSliding();
      }
    }
  }
  
  protected void stopSliding()
  {
    this.speedX = 0;
    setTargetX(0);
  }
  
  /**
   * Only facing 3 negates the value; 4 and any other value keep it positive.
   */
  public static int scaleByDirection(int value, byte direction)
  {
    int scaled = TileMath.scale(value);
    if (direction == 3) {
      return -scaled;
    }
    return scaled;
  }
  
  public void setX(int x)
  {
    if (getX() != x)
    {
      moveXTo(x);
      this.movedX = true;
    }
  }
  
  public void setY(int y)
  {
    if (getY() != y)
    {
      moveYTo(y);
      this.movedY = true;
    }
  }
  
  /**
   * Keeps three copies of x in step: the position field, the view offset if there is a view, and
   * the collision box offset. prevX takes the old value first.
   */
  protected void moveXTo(int x)
  {
    this.prevX = ((short)getX());
    this.posX = ((short)x);
    if (this.view != null) {
      this.view.offsetX = x;
    }
    this.motion.setOffsetX(x);
  }
  
  protected void moveYTo(int y)
  {
    this.prevY = ((short)getY());
    this.posY = ((short)y);
    if (this.view != null) {
      this.view.offsetY = y;
    }
    this.motion.setOffsetY(y);
  }
  
  protected void moveTo(int x, int y)
  {
    moveXTo(x);
    moveYTo(y);
  }
  
  /**
   * Changes the state only once the current animation is on its last frame; view must not be null.
   */
  public void tryStartAnimation(byte state)
  {
    if (this.view.isLastFrame()) {
      setState(state);
    }
  }
  
  public void setGridPosition(int x, int y)
  {
    // Centres the actor horizontally in the cell and puts y on the cell's bottom edge, which is
    // the top of row y + 1, matching getTopY taking y as the feet.
    moveTo(toGridX(x), toGridY(y));
  }
  
  public static int toGridX(int gridX)
  {
    return tileMap.toPixelX(gridX) + (tileMap.getTileWidth() >> 1);
  }
  
  public static int toGridY(int gridY)
  {
    return tileMap.toPixelY(gridY + 1);
  }
  
  public final short getPrevX()
  {
    return this.prevX;
  }
  
  public final short getPrevY()
  {
    return this.prevY;
  }
  
  // Copies the source rectangle with a margin around it, used for visibility checks
  public static final void expandBounds(Rect source)
  {
    sharedBounds.copyFrom(source);
    sharedBounds.x -= 32;
    sharedBounds.width += 64;
    sharedBounds.y -= 16;
    sharedBounds.height += 32;
  }
  
  public void updateVisibility()
  {
    // Caches the result for isInView, paintVisible and updateAllAndCull until the next call.
    this.inView = getBoundsUpdated().intersects(sharedBounds);
  }
  
  public boolean isInView()
  {
    return this.inView;
  }
  
  public int getScreenX()
  {
    // Converts through the tile map's tracker, so the result follows the current scroll.
    return tileMap.getTracker().toScreenX(getX());
  }
  
  public int getScreenY()
  {
    return tileMap.getTracker().toScreenY(getY());
  }
  
  public int getTileX()
  {
    return tileMap.toTileX(getX());
  }
  
  public int getTileY()
  {
    return tileMap.toTileY(getY());
  }
  
  public void moveBy(int dx, int dy)
  {
    moveX(dx);
    moveY(dy);
  }
  
  /**
   * Goes through setX, so the view, the collision box, prevX and movedX all update. Always returns
   * false in this class.
   */
  public boolean moveX(int distance)
  {
    if (distance != 0) {
      setX(getX() + distance);
    }
    return false;
  }
  
  public void moveY(int distance)
  {
    if (distance != 0) {
      setY(getY() + distance);
    }
  }
  
  public byte getState()
  {
    return this.state;
  }
  
  public byte getFacing()
  {
    return this.facing;
  }
  
  public void faceToward(Movable other)
  {
    // Equal x counts as the other actor being on the decreasing side, which gives facing 3.
    setFacing(getX() >= other.getX() ? (byte)3 : (byte)4);
  }
  
  public boolean isFacingEachOther(Actor other)
  {
    // The actor with the smaller or equal x must face 4 and the other must face 3.
    if (getX() <= other.getX())
    {
      if ((getFacing() == 4) && (other.getFacing() == 3)) {
        return true;
      }
    }
    else if ((getFacing() == 3) && (other.getFacing() == 4)) {
      return true;
    }
    return false;
  }
  
  /**
   * Pairs 3 with 4 and 1 with 2; any other value maps to 0.
   */
  public static byte oppositeFacing(byte facing)
  {
    int opposite = 0;
    if (facing == 3) {
      opposite = 4;
    } else if (facing == 4) {
      opposite = 3;
    } else if (facing == 1) {
      opposite = 2;
    } else if (facing == 2) {
      opposite = 1;
    }
    return (byte)opposite;
  }
  
  public Rect getBounds()
  {
    // Returns the actor's own Rect, refilled on each call, so a caller holding it sees it change
    // on the next call.
    this.bounds.copyFrom(this.motion.getEffectiveRect());
    return this.bounds;
  }
  
  public Rect getBoundsUpdated()
  {
    this.bounds.copyFrom(this.motion.getEffectiveRect());
    return this.bounds;
  }
  
  /**
   * A null source leaves target untouched. Otherwise the order is copy, apply the view's sequence
   * transform, then move to the actor's position.
   */
  protected void fillBounds(Rect target, Rect source)
  {
    if (source != null)
    {
      target.copyFrom(source);
      if (this.view != null) {
        target.transform(this.view.getSequenceState());
      }
      target.translate(getX(), getY());
    }
  }
  
  protected boolean isMovingWith(Actor other)
  {
    return this.motion.intersects(other.motion);
  }
  
  /**
   * Reads the first tile value in the given layer under the collision box.
   */
  protected int getTileAt(int layer)
  {
    return this.motion.firstValueAtEffective(tileMap, layer);
  }
  
  protected void setAnimationBySprite(byte sprite)
  {
    // Sprites 3 and 5 select sequence state 2 and everything else selects 0. The view and the
    // collision box get the same value, so the box transforms the same way as the image.
    int frame = 0;
    if ((sprite == 3) || (sprite == 5)) {
      frame = 2;
    }
    this.view.setSequenceState(frame);
    this.motion.setTransform(frame);
  }
  
  protected void setAnimationAlt(byte sprite)
  {
    // Same as setAnimationBySprite, but sprites 4 and 6 select state 2.
    int frame = 0;
    if ((sprite == 4) || (sprite == 6)) {
      frame = 2;
    }
    this.view.setSequenceState(frame);
    this.motion.setTransform(frame);
  }
  
  public void draw(Graphics graphics)
  {
    // Actors whose isActive() is true are skipped, the same flag the update helpers use to drop
    // them from their lists.
    if (isActive()) {
      return;
    }
    if (!this.visible) {
      return;
    }
    if (this.view != null)
    {
      int screenX = getScreenX();
      int screenY = getScreenY();
      this.view.draw(graphics, screenX, screenY);
    }
  }
  
  /**
   * Draws at the given point whatever the visible and active flags are.
   */
  public void paintAt(Graphics graphics, int x, int y)
  {
    if (this.view != null) {
      this.view.draw(graphics, x, y);
    }
  }
  
  public boolean isInside(Rect rect)
  {
    return rect.intersects(this.motion.getEffectiveRect());
  }
  
  protected static boolean isInsideOf(Actor actor, Rect rect)
  {
    return rect.intersects(actor.motion.getEffectiveRect());
  }
  
  protected void selectSprite(int index)
  {
    // An index of -1 takes the view's current frame. The box becomes hit box 0 of that frame with
    // its height reduced by 1.
    int frame = index == -1 ? this.view.getFrameId() : index;
    Rect rect = this.view.data.getHitBox(frame, 0);
    rect.height -= 1;
    this.motion.setRectFrom(rect);
  }
  
  protected void syncMotion()
  {
    // Uses the frame's full box with no height adjustment, unlike selectSprite.
    int frame = this.view.getFrameId();
    Rect rect = this.view.data.getFrameBox(frame);
    this.motion.setRectFrom(rect);
  }
  
  public void onCollideWith(Actor other) {}
  
  public boolean canEnter(Hit hit)
  {
    return true;
  }
  
  public void takeDamage(int damage) {}
  
  public void setTimer(int t)
  {
    this.timer = ((short)t);
  }
  
  /**
   * Example: after setTimer(3), the next ticks go to 2 and 1 with state 28, then 0 with state 1.
   * The tick after that leaves -1, and later calls return at once.
   */
  protected void updateTimer()
  {
    if (this.timer < 0) {
      return;
    }
    this.timer -= 1;
    if (this.timer > 0) {
      setState((byte)28);
    } else if (this.timer == 0) {
      setState((byte)1);
    }
  }
  
  public boolean canBeHit(Hit hit)
  {
    return false;
  }
  
  /**
   * The actor turns against direction. Example: direction 4 makes facing 3, and pushBack negates
   * -scaled, so the actor moves toward increasing x and up by amount. With amount 0 it slides
   * along direction and slows by defaultSpeed.
   */
  public void jumpTo(int distance, int amount, byte direction)
  {
    setFacing(oppositeFacing(direction));
    if (amount != 0) {
      pushBack(distance, amount);
    } else if (distance > 0) {
      pushAwayBy(direction, distance, defaultSpeed);
    }
  }
  
  public boolean canPass(Hit hit)
  {
    return true;
  }
  
  public boolean canStand(Hit hit)
  {
    return true;
  }
  
  public void setVisible(boolean show)
  {
    this.visible = show;
  }
  
  public boolean isVisible()
  {
    return this.visible;
  }
  
  public static void updateAll(Vector actors)
  {
    // Walks from the end so that removeElementAt does not shift elements that have not been
    // visited yet.
    int size = actors.size();
    while (--size >= 0)
    {
      Actor actor = (Actor)actors.elementAt(size);
      actor.updateVisibility();
      actor.update();
      if (actor.isActive()) {
        actors.removeElementAt(size);
      }
    }
  }
  
  public static void updateAllKeep(Vector actors)
  {
    // Updates every actor and never removes any.
    int size = actors.size();
    while (--size >= 0)
    {
      Actor actor = (Actor)actors.elementAt(size);
      actor.updateVisibility();
      actor.update();
    }
  }
  
  public static void updateAllAndCull(Vector actors)
  {
    // Only actors in view are updated, but an active actor is still removed, in view or not.
    int size = actors.size();
    while (--size >= 0)
    {
      Actor actor = (Actor)actors.elementAt(size);
      actor.updateVisibility();
      if (actor.isInView()) {
        actor.update();
      }
      if (actor.isActive()) {
        actors.removeElementAt(size);
      }
    }
  }
  
  public static void paintAll(Graphics graphics, Vector actors)
  {
    // Draws in index order, so later entries paint over earlier ones.
    int size = actors.size();
    for (int i = 0; i < size; i++) {
      ((Actor)actors.elementAt(i)).draw(graphics);
    }
  }
  
  public static void paintVisible(Graphics graphics, Vector actors)
  {
    // Uses the cached inView flag, so updateVisibility must have run this frame.
    int size = actors.size();
    for (int i = 0; i < size; i++)
    {
      Actor actor = (Actor)actors.elementAt(i);
      if (actor.isInView()) {
        actor.draw(graphics);
      }
    }
  }
  
  /**
   * Runs one tick of the current item in the list. State 0 starts the command and marks it
   * selected; state 1 steps it. Returns true when the list ends: the item type is 0 or less, or
   * its nextIndex field is outside the list.
   */
  protected boolean runItems(ItemList items)
  {
    boolean finished = false;
    ActionData current = items.getCurrent();
    if (current.type <= 0) {
      return true;
    }
    // itemState is read before setStateSelected, so the tick that starts a command never steps it;
    // the first step comes on a later tick.
    byte itemState = items.getState();
    if (itemState == 0)
    {
      runCommand(current);
      items.setStateSelected();
    }
    boolean stepDone = false;
    if (itemState == 1) {
      stepDone = runCommandStep(current);
    }
    ActionData next = items.getCurrent();
    // Completion counts only when the item now current in the list has the same type as the one
    // that ran.
    if ((current.type == next.type) && (stepDone))
    {
      items.setStateDone();
      // nextIndex holds the index of the next item to run. Any value from 0 to size-1 jumps there, and
      // anything else ends the list.
      short index = current.nextIndex;
      if ((index >= 0) && (index < items.size())) {
        items.setIndex(index);
      } else {
        finished = true;
      }
    }
    return finished;
  }
  
  /**
   * Advances the frame only on ticks where the state did not change and idle is false.
   */
  protected void checkIdle(boolean idle)
  {
    if (!isStateChanged()) {
      if (!idle) {
        if (this.view != null) {
          this.view.nextFrame();
        }
      }
    }
  }
  
  public ActionData createCommand(int type, int index, int duration, int value, int arg0, int arg1, int arg2)
  {
    // args gets three entries, enough for runCommandSetState and waitCommand, which read indexes 0
    // to 2.
    ActionData action = new ActionData(type);
    action.index = index;
    action.duration = duration;
    action.value = value;
    action.args = new int[3];
    action.args[0] = arg0;
    action.args[1] = arg1;
    action.args[2] = arg2;
    return action;
  }
  
  protected void runCommandSetState(ActionData action)
  {
    // args[0] of 0 keeps the current state. args[1] of -1 keeps the facing and -2 flips it.
    // waitCount is reset so waitCommand counts from zero.
    byte newState = (byte)action.args[0];
    byte currentState = getState();
    if (newState == 0) {
      newState = currentState;
    }
    byte newFacing = (byte)action.args[1];
    byte currentFacing = getFacing();
    if (newFacing == -1) {
      newFacing = currentFacing;
    } else if (newFacing == -2) {
      newFacing = oppositeFacing(currentFacing);
    }
    setStateAndFacing(newState, newFacing);
    this.waitCount = 0;
  }
  
  protected boolean waitCommand(ActionData action)
  {
    // -1 waits for the last animation frame, 0 finishes at once, and n counts steps. Example: with
    // 3, the first two steps return false and the third returns true.
    int waitFrames = action.args[2];
    if (waitFrames == -1)
    {
      if (this.view.isLastFrame()) {
        return true;
      }
      return false;
    }
    if (waitFrames == 0) {
      return true;
    }
    this.waitCount = ((short)(this.waitCount + 1));
    if (this.waitCount >= waitFrames) {
      return true;
    }
    return false;
  }
  
  protected void runSetState(ActionData action)
  {
    setState((byte)action.args[0]);
  }
  
  protected void runMoveTo(ActionData action)
  {
    // args[0] is the target x, args[1] the per-step distance, args[2] the per-step change, and
    // args[3] whether to scale both and point them at the target. args[5] records whether the
    // target is at or beyond the current x for runTween, so args needs at least six entries.
    int currentX = getX();
    boolean forward = action.args[0] >= currentX;
    action.args[5] = ActionData.toInt(forward);
    int distance = action.args[1];
    int speed = action.args[2];
    if (ActionData.toBool(action.args[3]))
    {
      distance = TileMath.scale(distance);
      speed = TileMath.scale(speed);
      if (!forward)
      {
        distance = -distance;
        speed = -speed;
      }
    }
    setTargetX(distance);
    setSpeedX(speed);
  }
  
  protected boolean runTween(ActionData action)
  {
    // args[4] selects a collision-checked step, and args[5] says whether the target lies toward
    // increasing x.
    return tweenX(action.args[0], 
      ActionData.toBool(action.args[4]), 
      ActionData.toBool(action.args[5]));
  }
  
  protected boolean tweenX(int target, boolean step, boolean reverse)
  {
    // Example: x 100, target 130, targetX 8, speedX 0 and reverse true give 108, 116 and 124, then
    // 132, which snaps to 130 and reports done on the fourth step.
    int speed = getTargetX();
    int speedStep = getSpeedX();
    if (step) {
      tryMove(speed, 1);
    } else {
      moveX(speed);
    }
    int nextTarget = speed + speedStep;
    int x = getX();
    boolean reached = false;
    if (reverse)
    {
      if (x >= target)
      {
        x = target;
        reached = true;
      }
    }
    else if (x <= target)
    {
      x = target;
      reached = true;
    }
    setX(x);
    setTargetX(nextTarget);
    return reached;
  }
  
  protected void runMoveY(ActionData action)
  {
    // Same layout as runMoveTo, applied to y, targetY and speedY.
    int currentY = getY();
    boolean forward = action.args[0] >= currentY;
    action.args[5] = ActionData.toInt(forward);
    int distance = action.args[1];
    int speed = action.args[2];
    if (ActionData.toBool(action.args[3]))
    {
      distance = TileMath.scale(distance);
      speed = TileMath.scale(speed);
      if (!forward)
      {
        distance = -distance;
        speed = -speed;
      }
    }
    setTargetY(distance);
    setSpeedY(speed);
  }
  
  protected boolean runTweenY(ActionData action)
  {
    return tweenY(action.args[0], 
      ActionData.toBool(action.args[4]), 
      ActionData.toBool(action.args[5]));
  }
  
  protected boolean tweenY(int target, boolean step, boolean reverse)
  {
    // A blocked stepping move returns true at once, without snapping to target or updating
    // targetY.
    int y = getTargetY();
    int speedStep = getSpeedY();
    if (step)
    {
      if (tryMoveY(y, 1)) {
        return true;
      }
    }
    else {
      moveY(y);
    }
    int nextY = y + speedStep;
    int currentY = getY();
    boolean reached = false;
    if (reverse)
    {
      if (currentY >= target)
      {
        currentY = target;
        reached = true;
      }
    }
    else if (currentY <= target)
    {
      currentY = target;
      reached = true;
    }
    setY(currentY);
    setTargetY(nextY);
    return reached;
  }
  
  public static ActionData createCommandFull(int arg0, int arg1, int arg2, int arg3)
  {
    // Type 20 with four arguments.
    ActionData action = new ActionData(20);
    action.args = new int[4];
    action.args[0] = arg0;
    action.args[1] = arg1;
    action.args[2] = arg2;
    action.args[3] = arg3;
    return action;
  }
  
  public ActionData createCommandSimple(short type, byte arg0, int arg1, int arg2)
  {
    ActionData action = new ActionData(type);
    action.args = new int[3];
    action.args[0] = arg0;
    action.args[1] = arg1;
    action.args[2] = arg2;
    return action;
  }
  
  protected void runJump(ActionData action)
  {
    // args[0] is the state, args[1] the x to face toward and args[2] the distance. speedX 0 keeps
    // the per-tick distance constant.
    byte newState = (byte)action.args[0];
    int currentX = getX();
    int targetX = action.args[1];
    int distance = action.args[2];
    int direction = currentX <= targetX ? 4 : 3;
    int scaled = scaleByDirection(distance, (byte)direction);
    setStateAndFacing(newState, (byte)direction);
    setTargetX(scaled);
    setSpeedX(0);
  }
  
  protected boolean runWaitFacing(ActionData action)
  {
    // Facing 4 means moving toward increasing x, so the tween finishes once x reaches args[1] from
    // below.
    return tweenX(action.args[1], true, getFacing() == 4);
  }
  
  public void onEnd() {}
  
  /**
   * Places the actor from the event's region: tileX and tileY give the grid cell and facing gives
   * the facing. It then settles the actor and fires the flag in region.flagId.
   */
  public void playEvent(int eventId)
  {
    Region region = GameScreen.level.getLine(eventId);
    setGridPosition(region.tileX, region.tileY);
    setFacing(region.facing);
    // Action state 1 zeroes the velocity and both speeds, so the actor starts the event at rest.
    setActionState((byte)1);
    GameScreen.level.fireTrigger(region.flagId);
  }
  
  public void runCommand(ActionData action)
  {
    // Handles types 130, 134, 131 and 132; any other type starts nothing.
    switch (action.type)
    {
    case 130: 
      runCommandSetState(action);
      break;
    case 134: 
      runSetState(action);
      break;
    case 131: 
      runMoveTo(action);
      break;
    case 132: 
      runMoveY(action);
    }
  }
  
  public boolean runCommandStep(ActionData action)
  {
    // Any other type, including 134, finishes on its first step.
    boolean done;
    switch (action.type)
    {
    case 130: 
      done = waitCommand(action);
      break;
    case 131: 
      done = runTween(action);
      break;
    case 132: 
      done = runTweenY(action);
      break;
    default: 
      done = true;
    }
    return done;
  }
  
  public boolean isInterruptible()
  {
    return true;
  }
  
  public void setFrozen(boolean value)
  {
    this.frozen = value;
  }
  
  public void unfreeze()
  {
    this.frozen = false;
  }
  
  protected boolean moveWithin(int delta, int min, int max)
  {
    boolean clamped = false;
    // Clamps only while the actor starts inside the range and is not frozen; otherwise it moves
    // freely. Example: min 0, max 200 and width 20 give 10 to 190, and x 15 with delta -10 ends at
    // 10 and returns true.
    int halfWidth = getBounds().width >> 1;
    int low = min + halfWidth;
    int high = max - halfWidth;
    int x = getX();
    int target = x + delta;
    if ((x >= low) && (x <= high) && (!this.frozen)) {
      if (target < low)
      {
        target = low;
        clamped = true;
      }
      else if (target > high)
      {
        target = high;
        clamped = true;
      }
    }
    setX(target);
    return clamped;
  }
  
  protected void clampMoveInBounds(int delta, int min, int max)
  {
    // Same rule as moveWithin, applied vertically using half the box height; it reports nothing.
    int halfHeight = getBounds().height >> 1;
    int low = min + halfHeight;
    int high = max - halfHeight;
    int y = getY();
    int target = y + delta;
    if ((y >= low) && (y <= high) && (!this.frozen)) {
      if (target < low) {
        target = low;
      } else if (target > high) {
        target = high;
      }
    }
    setY(target);
  }
  
  public boolean isSolid()
  {
    return true;
  }
  
  protected void recoverFromHit(byte walkState, byte idleState)
  {
    // Once recovered in action 1 or 13, a living actor takes walkState and any other actor takes
    // idleState.
    if (isHitRecovered())
    {
      byte action = getActionState();
      if ((action == 1) || (action == 13)) {
        if (isAlive()) {
          setState(walkState);
        } else {
          setState(idleState);
        }
      }
    }
  }
  
  protected boolean isHitRecovered()
  {
    boolean moving = false;
    // Friction runs only in action 1 or 13. Recovery needs both targetX back at 0 and the
    // animation on its last frame, which is then held.
    byte action = getActionState();
    if ((action != 2) && ((action == 1) || (action == 13)))
    {
      applyFriction();
      if ((getTargetX() == 0) && 
        (this.view.isLastFrame())) {
        moving = true;
      }
    }
    if (this.view.isLastFrame()) {
      this.view.setFrame(this.view.getFrameCount() - 1);
    }
    return moving;
  }
  
  public boolean isAlive()
  {
    return true;
  }
  
  public void heal(int amount) {}
  
  public int getLife()
  {
    return 0;
  }
  
  public int getMaxLife()
  {
    return 0;
  }
  
  /**
   * Falling 24 pixels below ground level marks the actor active. Otherwise, when it can be hit, a tile
   * value of 8 fires takeDamage(1) and 16 marks the actor active.
   */
  protected void checkAttack()
  {
    if (getY() >= tileMap.getPixelHeight() + 24) {
      setActive(true);
    } else if (canBeHit(null)) {
      switch (getTileAt(24))
      {
      case 8: 
        takeDamage(1);
        break;
      case 16: 
        setActive(true);
      }
    }
  }
  
  protected boolean isStuck()
  {
    return isOnGround();
  }
  
  /**
   * isLocked only blocks the switch to state 12; the movement reset always happens.
   */
  protected void resetAndWait()
  {
    resetMovement();
    if (!isLocked()) {
      setState((byte)12);
    }
  }
  
  public void resetAnimation()
  {
    this.animating = false;
    this.animationFrame = 0;
    if (this.view != null) {
      this.view.visible = true;
    }
  }
  
  protected void advanceAnimation(boolean flip)
  {
    // Counts down animationFrame. With flip set, the view shows on even counts. Example: starting
    // at 3 gives hidden, shown, hidden, shown, then resetAnimation makes it visible.
    if (this.animating)
    {
      if (flip)
      {
        boolean active = this.animationFrame % 2 == 0;
        if (this.view != null) {
          this.view.visible = active;
        }
      }
      this.animationFrame -= 1;
      if (this.animationFrame < 0) {
        resetAnimation();
      }
    }
  }
  
  protected Hit createLink(int x, int y)
  {
    // Returns null when no world is set.
    Hit hit = null;
    if (this.world != null) {
      hit = new Hit(this.world, x, y, getFacing());
    }
    return hit;
  }
  
  public boolean tryEnter(Vector actors, Rect rect, Hit hit, Vector modifiers, boolean flag)
  {
    // A null rect returns false before any Hit is built. Otherwise a new Hit built from the given
    // one carries the modifiers into AttackHelper.
    if (rect == null) {
      return false;
    }
    Hit copy = new Hit(hit);
    copy.applyModifiers(modifiers);
    return AttackHelper.tryHitAll(this, actors, rect, copy, flag);
  }
  
  public boolean tryEnterWith(Actor target, Rect rect, Hit hit, Vector modifiers)
  {
    if (rect == null) {
      return false;
    }
    Hit copy = new Hit(hit);
    copy.applyModifiers(modifiers);
    return AttackHelper.tryHitTarget(this, target, rect, copy);
  }
  
  public int adjustDamage(int x, Hit hit)
  {
    return x;
  }
  
  public void onLevelUp() {}
  
  public int getBottom()
  {
    // Sits 30 pixels above the actor's screen y.
    return getScreenY() - 30;
  }
  
  // the top of the body, where effects and popups over the actor start
  public int getTopY()
  {
    return getY() - getBounds().height;
  }
  
  public Overlay getChild()
  {
    return null;
  }
  
  public void onStart() {}
  
  public void reloadGearSprites() {}
  
  public int getPortraitFrame()
  {
    return 0;
  }
  
  public static final int expReward(int x, int unit)
  {
    // Example: x 5, systemParamC 10, systemParamD 20 and unit 2 give (50 + 20) * 2 = 140.
    return (x * DataManager.systemParamC + DataManager.systemParamD) * unit;
  }
  
  public static final int goldReward(int y, int unit)
  {
    // Same formula as expReward, using systemParamA as the factor and systemParamB as the offset.
    return (y * DataManager.systemParamA + DataManager.systemParamB) * unit;
  }
  
  public void paintOn(Graphics graphics, ScrollView scrollView, int x, int y) {}
  
  public void onStatsRecalculated() {}
}
