package game;

import app.ui.Rect;
import app.ui.SpriteData;
import app.ui.TileMap;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of everything on the map: position, facing, the action state machine, movement inside the
 * map and hits. Facing 3 is left and 4 is right; posY is the actor's feet.
 */
public abstract class Actor {
	public static TileMap tileMap;

	public byte type;
	public int id;
	public int hp;
	public int hpMax;
	public short posX;
	public short posY;
	/**
	 * Starts facing right.
	 */
	public byte facing = 4;
	public byte state;
	public boolean dead;
	public boolean animFrozen;
	public boolean blocking;
	public boolean busy;
	public AnimPlayer input;
	public int tick;
	public int moveStep;
	public int moveOffset;
	public int waitTicks;

	private int timer;
	private byte nextState;

	public abstract void update();

	public static void drawAll(Graphics g, Vector actors) {
		for (int i = 0; i < actors.size(); i++) {
			((Actor) actors.elementAt(i)).paint(g);
		}
	}

	public static void tickAll(Vector actors) {
		for (int i = 0; i < actors.size(); i++) {
			((Actor) actors.elementAt(i)).update();
		}
	}

	/** Updates every actor of the list, then drops the ones that are dead. */
	public static void removeDead(Vector actors) {
		// Updates run first, so an actor that dies during its update is removed in the same call;
		// the reverse loop keeps removals from skipping elements.
		tickAll(actors);
		for (int i = actors.size() - 1; i >= 0; i--) {
			if (((Actor) actors.elementAt(i)).dead) {
				actors.removeElementAt(i);
			}
		}
	}

	/** Ends the frame: hits of this frame are forgotten, so each target takes one hit a frame. */
	public static void finishFrame() {
		// Must run once per frame, or targets hit earlier stay immune.
		hitThisFrame.removeAllElements();
	}

	private static final Vector hitThisFrame = new Vector();

	/** A contact attack: hitDamage is dealt every hitDelay ticks. */
	public static int[] makeContactHit(int delay, int damage) {
		// Index 0 is the delay and index 1 the damage.
		return new int[] {delay, damage};
	}

	public static void applyContactHit(Actor attacker, Actor target, Rect hitRect, int[] targets) {
		// A delay of 0 or less never hits and never divides by zero; with a delay of 5, hits land
		// on ticks 0, 5, 10.
		if (hitRect != null && targets[0] > 0 && attacker.tick % targets[0] == 0) {
			attacker.hit(target, hitRect, targets[1], false);
		}
	}

	/** Hits the opponents overlapping hitRect: the player's are the fighters and the boss. */
	public boolean hitCheck(Actor attacker, Rect hitRect, int value, boolean heavy) {
		GameMain game = GameMain.getInstance();
		boolean hit = false;
		if (attacker.type == 1) {
			for (int i = 0; i < game.fighters.size(); i++) {
				// |= does not short-circuit, so every fighter is tried even after one is hit.
				hit |= attacker.hit((Actor) game.fighters.elementAt(i), hitRect, value, heavy);
			}
			if (game.script != null) {
				hit |= attacker.hit(game.script, hitRect, value, heavy);
			}
		} else {
			hit = attacker.hit(game.player, hitRect, value, heavy);
		}
		return hit;
	}

	private boolean hit(Actor target, Rect hitRect, int value, boolean heavy) {
		// A target is skipped when dead, when still inside its after-hit timer, when blocking,
		// when already hit this frame, or when out of reach.
		if (!target.isAlive() || target.isTimerRunning() || target.blocking || hitThisFrame.contains(target)
				|| !hitRect.intersects(target.getHitbox())) {
			return false;
		}
		// The target is recorded before it takes damage, so a second hit box in the same frame
		// skips it.
		hitThisFrame.addElement(target);
		// A negative value still deals damage.
		target.onHit(Math.abs(value));
		if (heavy) {
			// a heavy hit pushes the target away from the attacker
			target.moveOffset = rangeFor(8, facing);
		}
		return true;
	}

	public void onHit(int damage) {
		takeHit(damage);
	}

	public void takeHit(int damage) {
		hp -= damage;
		if (hp < 0) {
			hp = 0;
		}
		// Action 24 is passed on every hit, but changeState only queues it once hp is 0.
		changeState((byte) 24, damage, 0);
	}

	/** Shows the hit spark (effect sprite 1) on the body. */
	public void onDamaged(int damage) {
		GameMain.spawnAt((byte) 1, (byte) 0, posX, posY - getHitbox().height / 2);
	}

	/**
	 * After a hit: a short time in which no other hit lands, and action 24 once killed. Three
	 * frames, under a combo stage's four, so each stage of a combo lands once.
	 */
	public void changeState(byte action, int damage, int unused) {
		// The next three advanceFrame calls see the timer running.
		setTimer(3);
		if (hp == 0) {
			// Queued, not started; it begins at the next checkStateEnd.
			queueAction(action, facing);
		}
	}

	/** a signed by the direction b: 3 (left) gives -a. */
	public int rangeFor(int a, int b) {
		return b == 3 ? -a : a;
	}

	public void setSprites(Image image, SpriteData data) {
		input = new AnimPlayer(this, image, data);
		applyFlag(facing);
	}

	public void paint(Graphics g) {
		draw(g);
	}

	public void draw(Graphics g) {
		if (input != null && !dead) {
			input.draw(g, getCenterX(), getTopY());
		}
	}

	public void setPosition(int x, int y) {
		posX = (short) x;
		posY = (short) y;
	}

	public void setFacing(byte facing) {
		this.facing = facing;
		applyFlag(facing);
	}

	public void startAction(byte action, byte facing) {
		state = action;
		this.facing = facing;
		// tick restarts and any pending action is cleared, so it cannot fire just after the new
		// one starts.
		tick = 0;
		nextState = 0;
		onAction(action, facing);
	}

	/** Subclasses pick the animation of the action here. */
	public void onAction(byte action, byte facing) {
		applyFlag(facing);
	}

	public void applyFlag(byte facing) {
		if (input != null) {
			input.setMirror(facing == 3);
		}
	}

	public void setAction(byte action) {
		setAction(action, facing);
	}

	public void setAction(byte action, byte facing) {
		// The same action with the same facing does not restart, so tick and the animation keep
		// running.
		if (action != state || facing != this.facing) {
			startAction(action, facing);
		}
	}

	public void setNextState(byte action) {
		nextState = action;
	}

	public void queueAction(byte action, byte facing) {
		this.facing = facing;
		setNextState(action);
	}

	/** When the animation has ended: action a if still alive, otherwise action b. */
	public void setActionAfter(byte a, byte b) {
		// Needs sprites; input must not be null.
		if (input.isEnded()) {
			setNextState(isAlive() ? a : b);
		}
	}

	/** Starts the requested next action, at once when now is set, else at the animation's end. */
	public void checkStateEnd(boolean now) {
		// 0 means nothing is queued, so action 0 can never be queued.
		if (nextState != 0 && (now || input.isEnded())) {
			startAction(nextState, facing);
		}
	}

	public void resetState() {
		nextState = 0;
	}

	public void reset() {
		resetState();
		dead = false;
		tick = 0;
	}

	public void setAnim(int frame) {
		input.setFrame(frame);
	}

	public void resetAnim() {
		tick = 0;
		setAnim(0);
	}

	public void advanceFrame() {
		tick++;
		if (timer > 0) {
			timer--;
		}
		// Passing true starts a queued action on the next frame without waiting for the animation
		// to end.
		checkStateEnd(true);
	}

	/** The frame step of an actor whose update does not play its own animation. */
	public void tick() {
		advanceFrame();
		if (!animFrozen) {
			input.update();
		}
	}

	public void setTimer(int frames) {
		timer = frames;
	}

	/** True while the timer set by setTimer still runs. */
	public boolean isTimerRunning() {
		return timer > 0;
	}

	public boolean isAlive() {
		return !dead && hp > 0;
	}

	/** Moves by dx inside the map; true when the edge stopped it. */
	public boolean tryMove(int dx) {
		int x = posX + dx;
		boolean blocked = false;
		// x is clamped to [minX, maxX] before it is stored as a short.
		if (x < tileMap.minX) {
			x = tileMap.minX;
			blocked = true;
		} else if (x > tileMap.maxX) {
			x = tileMap.maxX;
			blocked = true;
		}
		posX = (short) x;
		return blocked;
	}

	/** Slides by moveOffset, slowing down by one each frame. */
	public void updateMovement() {
		if (moveOffset != 0) {
			tryMove(moveOffset);
			// Moves toward 0 by one each frame.
			moveOffset -= moveOffset > 0 ? 1 : -1;
		}
	}

	/** Keeps the actor inside the map. */
	public void applyPhysics(boolean moving) {
		// A move of 0 only re-clamps x; y is clamped at the bottom, never at the top.
		tryMove(0);
		if (posY > tileMap.maxY) {
			posY = (short) tileMap.maxY;
		}
	}

	/** Walks towards targetX at the move speed; true once there. */
	public boolean moveBy(int targetX, boolean walk, boolean right) {
		// A slide sets the pace, otherwise the move step, and 4 when both are 0.
		int step = Math.abs(moveOffset != 0 ? moveOffset : moveStep);
		if (step == 0) {
			step = 4;
		}
		int dx = targetX - posX;
		// Within one step it snaps to targetX.
		if (Math.abs(dx) <= step) {
			tryMove(dx);
			return true;
		}
		tryMove(dx > 0 ? step : -step);
		return false;
	}

	public void setX(int x) {
		posX = (short) x;
	}

	public int toLocal(int x) {
		return posX + x;
	}

	public byte oppositeFacing(byte facing) {
		// Any value other than 3 gives 3.
		return facing == 3 ? (byte) 4 : (byte) 3;
	}

	public void faceTowards(Actor other) {
		// At equal x the actor faces right.
		setFacing(other.posX < posX ? (byte) 3 : (byte) 4);
	}

	public int getCenterX() {
		return tileMap.toScreenX(posX);
	}

	public int getTopY() {
		return tileMap.toScreenY(posY);
	}

	/** The body box of the current frame, on the map. */
	public Rect getHitbox() {
		if (input == null) {
			// Without sprites the body is a zero-size box at the feet.
			return new Rect(posX, posY, 0, 0);
		}
		return input.getBounds();
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public void setResult(boolean done) {
		// The reverse of setBusy: busy until done.
		busy = !done;
	}

	/** Called by subclasses when their own timer runs out. */
	protected void finish() {
	}
}
