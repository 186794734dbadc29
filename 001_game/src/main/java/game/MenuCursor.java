/*
 * Moves a camera view, either by trailing an actor each frame or by travelling along an AxisMover
 * path to a target point kept inside a PathLayer's bounds. update dispatches on state (1 follows
 * the actor, 2 steps the path) and then always refreshes the bounds layer and any running shake.
 * loadConstants fills static offsets shared by every instance and must run before topOf is used,
 * or the offsets stay 0. moveTo takes a centre point, converts it to a clamped top-left corner,
 * and either jumps there at once or animates until isFinished turns true.
 */
package game;

import a.a.c.b.ScreenConfig;
import app.ui.tilemap.Oscillator;
import app.ui.tilemap.PositionTracker;
import game.actor2.Actor;
import game.actor2.Movable;
import movement.AxisMover;

import java.io.DataInputStream;

public class MenuCursor {
   /**
    * Read in order by loadConstants; the max values are derived from them.
    */
   private static short minX;
   private static short minY;
   private static short minW;
   private static short maxX;
   private static short maxY;
   private static short maxW;
   // 1 = following the target, 2 = moving along a path
   private byte state;
   private PositionTracker menuView;
   private PathLayer bounds;
   private Oscillator shake;
   private Actor target;
   public boolean alignBottom = false;
   private AxisMover path = new AxisMover();
   private int tx;
   private int ty;
   private boolean finished;

   /**
    * Reads three shorts in this order; the stream must hold at least six bytes. Example: screen
    * height 320 and minY 40 give maxY 280.
    */
   public static void loadConstants(DataInputStream inp) throws Exception {
      minX = inp.readShort();
      minY = inp.readShort();
      minW = inp.readShort();
      maxX = (short)(ScreenConfig.screenWidth - minX);
      maxY = (short)(ScreenConfig.screenHeight - minY);
      // This offset is taken from screen height, not width, and is used by topOf when the target
      // can move.
      maxW = (short)(ScreenConfig.screenHeight - minW);
   }

   public MenuCursor(PositionTracker track, PathLayer shape, Oscillator shake) {
      this.menuView = track;
      this.bounds = shape;
      this.shake = shake;
   }

   /**
    * State 0 moves nothing, but the view and shake still refresh every frame.
    */
   public void update() {
      if (this.state == 1) {
         this.updateTarget();
      } else if (this.state == 2) {
         this.followPath();
      }

      this.refreshView();
   }

   public void follow(Actor track, boolean instant) {
      this.target = track;
      if (instant) {
         // xOf and centerOf give a centre point, which clampToBounds turns back into a top-left
         // corner; strict makes the view jump there with no path.
         this.moveTo(this.xOf(track), this.centerOf(track), 0, true);
      }

      // Set after moveTo, which leaves state at 2, so the view follows the actor instead of a
      // path.
      this.state = 1;
   }

   private void updateTarget() {
      // Horizontal realignment happens only when the actor reports movement; clearing the flag
      // skips it on later frames until the actor moves again.
      if (this.target.movedX) {
         this.alignToTarget();
         this.target.movedX = false;
      }

      this.applyPosition();
   }

   private void alignToTarget() {
      if (this.bounds.isWiderThanView()) {
         // Example: target x 400 and view width 240 give tx 280, which is then held between the
         // left edge and right minus width.
         int tx = this.target.getX() - this.menuView.getWidth() / 2;
         // Kept on the map, as clampToBounds keeps a moveTo.
         this.menuView.setX(Math.max(this.bounds.getLeft(), Math.min(tx, this.bounds.getRight() - this.menuView.getWidth())));
      }
   }

   private void applyPosition() {
      int top = this.topOf(this.target);
      if (this.alignBottom) {
         this.menuView.setY(top);
      } else {
         // Outside bottom alignment the value is pushed as a sample rather than set directly.
         this.menuView.pushSample(top);
      }
   }

   private final int readX(Movable actor) {
      return actor.getX();
   }

   /**
    * With bottom alignment, this gives the top that centres the view on the actor's y.
    * Otherwise the top is lifted by maxY, or by maxW when the actor can move.
    */
   private final int topOf(Actor actor) {
      if (this.alignBottom) {
         return actor.getY() - this.menuView.getHeight() / 2;
      } else {
         short offset = maxY;
         if (actor.canMove()) {
            offset = maxW;
         }

         return actor.getY() - offset;
      }
   }

   public final int centerOf(Actor actor) {
      // Adds back half the view height; with bottom alignment this returns the actor's y exactly.
      return this.topOf(actor) + this.menuView.getHeight() / 2;
   }

   public final int xOf(Movable actor) {
      return this.readX(actor);
   }

   /**
    * tx and ty are a centre point. waypoint becomes the path speed. fx and fy hold the view's
    * origin before clamping and become the path start.
    */
   public void moveTo(int tx, int ty, int waypoint, boolean strict) {
      this.state = 2;
      this.tx = tx;
      this.ty = ty;
      int fx = this.menuView.getX();
      int fy = this.menuView.getY();
      this.clampToBounds();
      if (strict) {
         // Strict moves write the position history directly and mark the move finished, so
         // followPath does nothing.
         this.menuView.setPositionHistory(this.tx, this.ty);
         this.finished = true;
      } else {
         this.startPath(fx, fy, this.tx, this.ty, waypoint);
      }
   }

   private void startPath(int fx, int fy, int tx, int ty, int mid) {
      this.path.setSpeed(mid, 0);
      this.path.moveTo(fx, fy, tx, ty);
   }

   public boolean isFinished() {
      return this.finished;
   }

   private void clampToBounds() {
      int width = this.menuView.getWidth();
      int height = this.menuView.getHeight();
      // Converts centre to top-left. Example: width 240, tx 300 gives 180; with left 0 and right
      // 400, 180 + 240 > 400, so tx becomes 160.
      this.tx -= width / 2;
      this.ty -= height / 2;
      int left = this.bounds.getLeft();
      int right = this.bounds.getRight();
      int top = this.bounds.getTop();
      int bottom = this.bounds.getBottom();
      if (this.tx < left) {
         this.tx = left;
      } else if (this.tx + width > right) {
         this.tx = right - width;
      }

      if (this.ty < top) {
         this.ty = top;
      } else if (this.ty + height > bottom) {
         this.ty = bottom - height;
      }

      // The strict branch of moveTo sets this back to true right after.
      this.finished = false;
   }

   private void followPath() {
      if (!this.finished) {
         // On the step where the path ends, the final position is still applied below.
         if (this.path.advance()) {
            this.finished = true;
         }

         int x = this.path.getCurrentX();
         int y = this.path.getCurrentY();
         this.menuView.setPosition(x, y);
      }
   }

   private void refreshView() {
      // Runs every frame in any state.
      this.bounds.refresh();
      if (this.shake.isRunning()) {
         this.shake.step();
      }
   }
}
