package engine.core.motion;

import app.evtanex.FixedPoint;
import app.evtanex.FixedVector;

/**
 * A straight move in fixed point: each step goes speed along the direction to the target, and
 * the speed then grows by the acceleration.
 */
public class StepPath
{
  private long speed;

  private long acceleration;

  private long x;

  private long y;

  private long targetX;

  private long targetY;

  private final FixedVector direction = new FixedVector();

  public void setSpeed(long speed)
  {
    this.speed = speed;
  }

  public void setAcceleration(long acceleration)
  {
    this.acceleration = acceleration;
  }

  public void setStart(long fx, long fy)
  {
    x = fx;
    y = fy;
  }

  public void setTarget(long fx, long fy)
  {
    targetX = fx;
    targetY = fy;
  }

  // the unit direction from the position to the target
  public void build()
  {
    // This uses the current position, so call it after setStart and setTarget.
    direction.set(targetX - x, targetY - y);
    direction.normalize();
  }

  public void step()
  {
    // The speed is used before the acceleration is added, so the first step goes the starting
    // speed. Nothing stops at the target; steps go on past it.
    x += FixedPoint.multiply(direction.x, speed);
    y += FixedPoint.multiply(direction.y, speed);
    speed += acceleration;
  }

  public long getX()
  {
    return x;
  }

  public long getY()
  {
    return y;
  }
}
