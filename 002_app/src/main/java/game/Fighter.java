/*
 * Drives one map enemy: readFrom loads its spawn record, start sizes it from the per-index tables
 * in GameMain, and update runs once per frame. While standing or walking it either patrols a
 * horizontal band (phase 1) or chases and punches the player (phase 2), switching whenever
 * isPlayerNear changes. Any changeState call queues action 24, which runs through states 25 and 27
 * to mark it dead, notify the listener once and turn on its switch. The cooldown, the band bounds
 * and the retreating flag are shared by the patrol, chase and retreat paths.
 */
package game;

import app.ui.Rect;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Fighter extends Actor {
	private static GameMain gameData;

	private short startX;
	private short startY;
	private byte startDir;
	
	/**
	 * Patrol band bounds, set by resetRange or setRetreatRange; lockY records the row they were
	 * built on so the chase can tell when the fighter has changed rows.
	 */
	private short minX;
	private short maxX;
	private short lockY;
	private byte phase;//1: 在 minX~maxX 间走动；2: 追近玩家
	
	private Entity listener;
	
	public int index;
	public short kind;
	private boolean finished;
	
	public int maxHp;
	
	private short walkStep = 4;
	private int attackDamage;
	private int attackFrames;
	
	private short cooldown;//攻击冷却，大于0时不会发起攻击
	/**
	 * True while walking a one-sided band from setRetreatRange; reaching its edge rebuilds the
	 * normal band there.
	 */
	private boolean retreating;
	private byte dir;
	private boolean aggressive;       

	
	private static final String[] labels = { "轻级拳手", "凌厉拳手" };
	private static final int[] colors = { 0x03FB37, 0xFE0511 };

	public void setListener(Entity e) {
		listener = e;
	}

	/**
	 * The finished flag guarantees onDefeat fires at most once, even if state 27 ends again.
	 */
	private void markFinished() {
		if (!finished) {
			if (listener != null) {
				listener.onDefeat();
			}
			finished = true;
		}
	}

	public Fighter() {
		if (gameData == null) {
			gameData = GameMain.getInstance();
		}
		type = 2;
	}

	public void readFrom(DataInputStream d) throws Exception {
		id = d.readShort();
		kind = d.readShort();
		startX = d.readShort();
		startY = d.readShort();
		startDir = d.readByte();
	}

	public void start() {
		// index must already be set, since every table lookup here uses it.
		maxHp = gameData.actorHp[index];
		attackFrames = 5;
		attackDamage = gameData.actorDamage[index];
		hpMax = gameData.actorHp[index];
		hp = this.hpMax;
		setAnim(0);
		startAction((byte) 1, startDir);
		setPosition(startX, startY);
		// Must follow setPosition, because the band is centred on the new posX.
		resetRange();
		phase = 1;
		resetState();
	}

	public void onAction(byte id, byte arg) {
		switch (id) {
		case 1:
			input.playSequence(0);
			break;
		case 2:
			input.playSequence(1);
			break;
		case 14:
			input.playSequence(2);
			break;
		case 24:
			input.playSequence(3);
			break;
		case 25:
			input.playSequence(4);
			aggressive = false;
			break;
		case 27:
			input.playSequence(5);
			break;
		case 78:
			input.playSequence(0);
			break;
		}
		applyFlag(arg);
	}

	public void update() {
		if (dead) {
			return;
		}
		advanceFrame();
		updateMovement();
		applyPhysics(false);
		switch (state) {
		// No break: after resetting the idle action, state 1 falls into the same phase dispatch as
		// walking.
		case 1:
			setAction((byte) 1);
		case 2:
			switch (phase) {
			case 1:
				patrolStep();
				break;
			case 2:
				approach();
				break;
			}
			break;
		case 14:
			Rect r = input.getRect(0);
			if (r != null) {
				hitCheck(this, r, rangeFor(attackDamage, attackFrames), false);
			}
			setAction((byte) 1);
			break;
		case 24:
			setActionAfter((byte) 1, (byte) 25);
			break;
		case 25:
			// The next timer only starts once the state-25 sequence ends; state 27 then waits for
			// that 15-tick timer to stop before the fighter is removed.
			if (input.isEnded()) {
				setTimer(15);
				GameMain.getInstance().spawnRandom(gameData.actorSpeeds[index],
						posX, posY, facing, true);
				setNextState((byte) 27);
			}
			break;
		case 27:
			checkStateEnd(true);
			if (!isTimerRunning()) {
				dead = true;
				markFinished();
				gameData.turnOnSwitch(gameData.actorH[index]);
			}
			break;
		case 78:
			setAction((byte) 2);
			break;
		}
		// The cooldown counts down only while alive, one per frame, so 20 gives roughly 20 frames
		// between punches.
		if (!dead && isAlive()) {
			tickCooldown();
		}
		if (!animFrozen)
			input.update();
	}

	private void approach() {
		Actor playerA = gameData.player;
		switch (state) {
		case 1:
		case 2:
			if (isPlayerNear()) {
				aggressive = true;
				faceTowards(playerA);
				boolean inRange = false;
				// Closer than 70 counts as near, but a punch needs 25 or less; between the two it
				// walks toward the player.
				if (Math.abs(posX - playerA.posX) <= 25) {
					inRange = true;
					if (cooldown == 0) {
						cooldown = 20;
						setNextState((byte) 14);
						return;
					}
				}
				if (!inRange && walkStep > 0) {
					fleeOrHold((byte) 2);
				} else {
					setNextState((byte) 1);
				}
			} else {
				// On giving up the chase the band is rebuilt only if the fighter left its old row.
				if (posY != lockY)
					resetRange();
				phase = 1;
				aggressive = false;
			}
			break;
		}
	}

	private void patrolStep() {
		boolean nearby = true;
		byte currentState = state, currentFacing = facing;
		switch (currentState) {
		case 1:
			// Stands for three full animation cycles, then turns round and walks.
			if (walkStep > 0 && tick >= input.getCycleLength() * 3) {
				startAction((byte) 2, oppositeFacing(currentFacing));
				tryMove(rangeFor(walkStep, facing));
			}
			break;
		case 2:
			if (walkStep > 0) {
				int range = rangeFor(walkStep, currentFacing);
				// Edge test depends on facing: 4 stops at maxX, 3 at minX.
				if ((currentFacing == 4 && posX >= maxX)
						|| (currentFacing == 3 && posX <= minX)) {
					if (retreating) {
						retreating = false;
						resetRange();
					} else {
						setNextState((byte) 1);
					}
					break;
				}
				if (tryMove(range)) {
					setNextState((byte) 1);
				}
			} else {
				setNextState((byte) 1);
			}
			break;
		default:
			nearby = false;
			break;
		}
		if (nearby && isPlayerNear()) {
			phase = 2;
			cooldown = 20;
			aggressive = true;
		}
	}
	
	/**
	 * Every state change from outside also queues action 24, the start of the removal sequence.
	 */
	public void changeState(byte a1, int a2, int a3) {
		super.changeState(a1, a2, a3);
		queueAction((byte) 24, facing);
	}

	private void resetRange() {
		int r = Math.abs(gameData.actorRange[index]);
		// Example: posX 100 with range 30 gives a band of 70 to 130.
		minX = (short) (posX - r);
		maxX = (short) (posX + r);
		lockY = posY;
	}

	private void setRetreatRange() {
		int r = Math.abs(gameData.actorW[index]);
		if (r == 0) {
			resetRange();
			retreating = false;
		} else {
			byte pdir = facing;
			if (pdir == 3) {
				minX = (short) (posX - r);
				maxX = posX;
			} else {
				minX = posX;
				maxX = (short) (posX + r);
			}
			lockY = posY;
			retreating = true;
			dir = pdir;
		}
	}

	private boolean isPlayerNear() {
		Actor player = gameData.player;
		if (player.isAlive())
			return Math.abs(player.posX - posX) < 70;
		else
			return false;
	}

	private void tickCooldown() {
		if (cooldown > 0)
			cooldown--;
	}

	public void fleeOrHold(byte fallback) {
		byte currentFacing = facing;
		// A true result from tryMove drops the fighter back to idle; otherwise it keeps the
		// fallback state.
		if (tryMove(rangeFor(walkStep, currentFacing))) {
			setNextState((byte) 1);
		} else {
			setNextState(fallback);
		}
	}

	public boolean canFight() {
		if (GameMain.getInstance().actorTypes[index] == 1)
			return false;
		else
			return true;
	}

	public boolean canFightAlt() {
		if (GameMain.getInstance().actorTypes[index] == 1)
			return false;
		else
			return true;
	}

	public boolean canInterrupt() {
		return isAlive();
	}

	public void onLost() {
		setNextState((byte) 1);
		setRetreatRange();
	}

	public void draw(Graphics g) {
		super.draw(g);
		drawStatus(g);
	}

	private void drawStatus(Graphics g) {
		// The bar and label show only while the fighter is alive and engaged.
		if (dead || !isAlive() || !aggressive)
			return;
		// x is centre minus 10, so the 20-wide bar sits centred over the fighter.
		int x = getCenterX() - 10;
		int y = getTopY() - getHitbox().height - 8;
		GameMain.drawHBar(g, x, y, 20, hp, hpMax, GameMain.healthColors, 0x808080,
				0xFFFFFF, false);
		short s = GameMain.getInstance().actorTypes[index];
        // A type of -1 draws the bar with no label; otherwise the type picks both the label and
        // its colour.
        if (s != -1) {
        	g.setColor(colors[s]);
			g.drawString(labels[s], getCenterX(), y, 33);
        }
	}

	public void onHit(int x) {
		takeHit(x);
	}
}
