/*
 * Runs the player's battle actor as a byte-coded state machine, reached through one lazily built
 * instance. Each frame update() reads keys from GameCanvas.inputHandler, runs the handler for the
 * current state, ticks skill build timers and advances the sprite. applyState() maps each state to
 * a sprite sequence on view. Scripted ActionData commands start through runCommand() and are then
 * stepped by runCommandStep() until they report done. Health, energy and rage move between the
 * Resource fields and SaveManager.playerData in prepareRoles(), onEnd() and saveStageState().
 * setup() and createSkills() must run before anything that reads world, scene or skills.
 */
package game.actor2;

import game.GameScreen;
import game.Level;
import game.SaveManager;
import game.SpriteCache;
import game.data.ChangeArmData;
import game.data.DataManager;
import game.data.PlayerType;
import game.effects.popup.EffectManager;
import game.hitbox.Region;
import game.action.ActionQueue;
import game.battle.skill.Attacker;
import game.battle.skill.Creature;
import game.battle.skill.Hit;
import game.battle.skill.Inventory;
import game.battle.skill.Modifier;
import game.battle.skill.Progression;
import game.battle.skill.Tower;
import game.battle.ActionData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.ui.Rect;
import app.ui.AnimatedSprite;
import a.a.c.c.ActionIds;
import lib.engine.core.stat.Resource;
import a.a.c.b.GameCanvas;

/**
 * Player actor for battles. There is one shared instance from getInstance(). Most behaviour is a
 * state machine: update() runs the logic for the current state byte, and applyState() picks
 * the animation for it.
 */
public class BattleScene extends Actor {

	/**
	 * Sequence indices passed to view.setSequence() in applyState(); several states there use
	 * literal sequence numbers instead.
	 */
	private static byte actionIdle = 0, actionIdleGuard = 1,
			actionHurt = 2, actionDefeat = 3,
			actionExit = 4;
	private static byte actionMove = 18;

	private static byte actionSkillA = 10;
	private static byte actionSkillB = 11;
	private static byte actionSkillC = 12;
	private static byte actionSkillD = 13;
	private static byte actionCounter = 14;
	private static byte actionSkillE = 15;
	private static byte actionSkillF = 16;
	private static byte actionSkillG = 17;

	private static byte actionCast = 19;
	private static byte actionGuard = 20;
	private static byte actionRest = 22;
	private static byte actionRecover = 22;
	private static byte actionBlock = 21;
	private static byte actionPrompt = 41;
	private static byte actionRetreat = 23;
	private static byte actionEnd = 30;

	/**
	 * applyState() clears comboPending and hitLanded on entry to each combo step, and
	 * performCombo() chains to the next step only when both have been set during the step.
	 */
	private boolean comboPending;
	private boolean hitLanded;
	/**
	 * Cleared on entry to the dash state 14; set while the dash direction is held, and at the end
	 * of the dash it chooses the run state 15 over the stop state 16.
	 */
	private boolean finisher;

	/**
	 * Input masks filled by initKeyBindings(); they stay 0 until it is called.
	 */
	public static long keyUp;
	public static long keyDown;
	public static long keyLeft;
	public static long keyGuard;
	public static long keyAttack;
	public static long keyRight;
	public static long keyCancel;
	public static long keySoftLeft;
	public static long keySoftRight;
	public static long keySpecial;
	public static long keyPause;
	public static long keyMenu;
	public static long keyHelp;
	/**
	 * Built by initHitBoxes() relative to the actor's position, centred on x and ending at y.
	 */
	private Rect hitBox;
	private Rect bounds2;
	/**
	 * 数据
	 */
	public PlayerType roleData;

	private static BattleScene instance;
	/**
	 * The changeValue/changeCount pair of the body sprite now loaded; reloadGearSprites() reloads
	 * only when the equipment data gives a different pair.
	 */
	private int mapWidth;
	private int mapHeight;
	/**
	 * The same pair for the overlay sprite drawn on top of the body.
	 */
	private int cachedMapWidth;
	private int cachedMapHeight;

	/**
	 * True when the item in scene slot 0 has armData tier 1; it picks the idle sequence, the
	 * attack chain and which skills the two skill buttons start.
	 */
	public boolean altWeapon;

	/**
	 * Outside states 73 and 77 this is set on every collision; inside them it flips each time, so
	 * the hit effect shows on every other collision.
	 */
	private boolean showHitEffect;
	/**
	 * Hits in the current chain; commitCombo() raises it and takeDamage() drops it to 0.
	 */
	private int comboCount;
	public int maxCombo;
	/**
	 * Region line id that playEvent(-1) uses to place the actor.
	 */
	private int savedSlot;
	/**
	 * 能量
	 */
	public Resource energy;
	/**
	 * 怒气
	 */
	public Resource rage;

	public ActionQueue actionQueue;
	/**
	 * 装备
	 */
	private AnimatedSprite overlayDrawable;
	/**
	 * HUD
	 */
	private Hud hud;

	/**
	 * Given a value here so the instance has a health Resource before setup() replaces it.
	 */
	public Resource health = new Resource();

	/**
	 * 技能
	 */
	public static Tower[] skills;

	/**
	 * 技能槽
	 */
	static final int[][] skillSlots =
	{

			{ 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 8, 9 }

	};

	/**
	 * Set by startSkill() and cleared when the skill's last state finishes; while set, canBeHit()
	 * and canInteract() return false and build ticks pause.
	 */
	public boolean skillActive;

	/**
	 * The Tower that startSkill() last started; the skill attack methods pull modifiers from it,
	 * so it must be set before they run.
	 */
	private Tower activeSkill;

	/**
	 * Chosen by findTarget() for skill 5; performAttack() and state 111 read it.
	 */
	public Actor target;

	public Progression damageMeter;

	// coins: quest rewards and sales add to them, purchases take from them
	public int gold;

	/**
	 * Fills the key masks; keyAttack ORs two masks so either key counts as attack.
	 */
	public static void initKeyBindings() {

		keyUp = ActionIds.UP;

		keyDown = ActionIds.DOWN;

		keyLeft = ActionIds.LEFT;

		keyGuard = ActionIds.RIGHT;

		keyAttack = ActionIds.FIRE | ActionIds.NUM5;

		keyRight = ActionIds.LEFT;

		keyCancel = ActionIds.CANCEL;

		keySoftLeft = ActionIds.SOFT_LEFT;

		keySoftRight = ActionIds.SOFT_RIGHT;

		keySpecial = ActionIds.SPECIAL;

		keyHelp = ActionIds.HELP;

		keyPause = ActionIds.PAUSE;

		keyMenu = ActionIds.MENU;

	}

	/**
	 * Reads one signed byte as the saved line id.
	 */
	public void readSavedSlot(DataInputStream stream) throws Exception {

		savedSlot = stream.readByte();

	}

	/**
	 * Private so that getInstance() is the only way to build the actor; the hit handler, HUD and
	 * action queue each keep a reference to this instance.
	 */
	private BattleScene() {

		data.mode = 1;

		hitHandler = new Attacker(this);

		hud = new Hud(this);

		actionQueue = new ActionQueue(this);

	}

	public static BattleScene getInstance() {

		if (instance == null) {

			instance = new BattleScene();

		}

		return instance;

	}

	/**
	 * Resets flags and animation first, then places the actor at the saved line only when the
	 * screen has no chaser, recounts stats and zeroes both combo counters.
	 */
	public void enter() {

		skillActive = false;

		resetBattle();

		if (GameScreen.getInstance().chaser == null) {

			playEvent(-1);

		}

		world.recalculate();

		comboCount = 0;

		maxCombo = 0;

	}

	/**
	 * Replaces all three Resources with fresh ones, so values held before are lost; the growth
	 * model starts at level 1 and the level meter is capped at 99 using the role's three curve
	 * values.
	 */
	public void setup() {

		health = new Resource();

		energy = new Resource();

		rage = new Resource();

		scene = new Inventory();

		world = new Creature(this, DataManager.getObjGrowUpExpressions(1));

		roleData = (PlayerType) DataManager.playerTypes.get(1);

		world.level = 1;

		damageMeter = new Progression(world);

		damageMeter.setMaxLevel(99);

		damageMeter.setCurve(roleData.expCurveA, roleData.expCurveB, roleData.expCurveC);

	}

	/**
	 * Clears freeze and the active flag (update() and draw() return at once while active),
	 * restarts the animation and rebuilds the hit boxes.
	 */
	private void resetBattle() {

		unfreeze();

		setActive(false);

		resetAnimation();

		initHitBoxes();

	}

	/**
	 * Loads body and overlay sprites for the equipped items: slot 1 drives the body from "/r6" and
	 * slot 0 the overlay from "/r18". Each sprite is released and reloaded only when its data pair
	 * differs from the cached one; for example, going from (3,7) to (3,8) releases (3,7), loads
	 * variants 1 and 2 of (3,[8]) and takes the tile at (3,8).
	 */
	public void reloadGearSprites() {

		ChangeArmData changeData = DataManager.getChangeArmData(scene.get(1).definition.id);

		boolean changed = false;

		if (mapWidth != changeData.changeValue || mapHeight != changeData.changeCount) {

			changed = true;

			SpriteCache.releaseSprite(mapWidth, mapHeight);

			view = null;

			mapWidth = changeData.changeValue;

			mapHeight = changeData.changeCount;

			int[] sizes = new int[] { mapHeight };

			SpriteCache.loadSingle("/r6", mapWidth, sizes, (byte) 1, false);

			SpriteCache.loadSingle("/r6", mapWidth, sizes, (byte) 2, false);

			view = SpriteCache.getTileAt(mapWidth, mapHeight);

		}

		EventObject member = scene.get(0);

		ChangeArmData actorData = DataManager.getChangeArmData(member.definition.id);

		if (cachedMapWidth != actorData.changeValue || cachedMapHeight != actorData.changeCount) {

			SpriteCache.releaseSprite(cachedMapWidth, cachedMapHeight);

			overlayDrawable = null;

			cachedMapWidth = actorData.changeValue;

			cachedMapHeight = actorData.changeCount;

			int[] sizes = new int[] { cachedMapHeight };

			SpriteCache.loadSingle("/r18", cachedMapWidth, sizes, (byte) 1, false);

			SpriteCache.loadSingle("/r18", cachedMapWidth, sizes, (byte) 2, false);

			overlayDrawable = SpriteCache.getTileAt(cachedMapWidth, cachedMapHeight);

		}

		// Recomputed on every call, even when neither sprite was reloaded.
		altWeapon = member.definition.armData.tier == 1;

		if (changed) {

			// Only a new body sprite needs this: re-entering the current state lets applyState()
			// set the sequence on the new view, and moveTo() places it.
			changeState(getState(), getFacing());

			moveTo(getX(), getY());

		}

	}

	/**
	 * Restores battle resources from the save record after stats are recounted, so the maxima come
	 * from the current level.
	 */
	public void onEnd() {

		SaveData data = SaveManager.playerData;

		// a loaded record leaves the stats uncounted until now; the maxima below read them
		world.recalculate();

		health.setMax(world.getStat(8));

		health.setValue(data.health);

		// A saved health of 0 or below is refilled to the maximum, so a loaded game does not start
		// dead.
		if (health.getValue() <= 0) {

			health.fill();

		}

		energy.setMax(world.getStat(9));

		setEnergy(data.energy);

		// Rage gets no maximum here; only its value is restored.
		rage.setValue(data.rage);

	}

	/**
	 * A zero step returns false without calling moveWithin(); other steps are limited to the map's
	 * pixel width.
	 */
	public boolean moveX(int i1) {

		if (i1 != 0) {

			return moveWithin(i1, 0, Actor.tileMap.getPixelWidth());

		}

		return false;

	}

	/**
	 * Drops both sprites and zeroes the cached pairs, so the next reloadGearSprites() compares
	 * against 0.
	 */
	public void resetMapState() {

		view = null;

		overlayDrawable = null;

		mapWidth = 0;

		mapHeight = 0;

		cachedMapWidth = 0;

		cachedMapHeight = 0;

	}

	/**
	 * With no view loaded, nothing is set, not even the sprite selection at the end. The combo
	 * steps clear the combo flags so each step starts fresh; states not listed keep the current
	 * sequence.
	 */
	protected void applyState(byte state, byte sprite) {

		if (view == null) {

			return;

		}

		// Idle (1) and post-attack idle (33) share the idle sequence, which depends on altWeapon.
		switch (state) {
		case 1:
		case 33:

			if (altWeapon) {

				view.setSequence(actionIdleGuard);

			} else {

				view.setSequence(actionIdle);

			}
			break;

		case 2:

			view.setSequence(actionMove);
			break;
		case 3:

			resetCombat();

			view.setSequence(actionSkillA);
			break;
		case 4:

			resetCombat();

			view.setSequence(actionSkillB);
			break;
		case 5:

			resetCombat();

			view.setSequence(actionSkillC);
			break;
		case 6:

			resetCombat();

			view.setSequence(actionSkillD);
			break;
		case 14:

			view.setSequence(actionCast);

			finisher = false;
			break;
		case 15:

			view.setSequence(actionGuard);
			break;
		case 16:

			view.setSequence(actionRest);
			break;
		case 17:

			view.setSequence(actionRecover);
			break;
		case 18:

			view.setSequence(actionBlock);
			break;
		case 24:

			view.setSequence(actionHurt);
			break;
		case 25:

			// Entering defeat also restarts the animation from its start.
			view.setSequence(actionDefeat);

			resetAnimation();
			break;
		case 27:

			view.setSequence(actionExit);
			break;
		case 32:

			view.setSequence(7);
			break;
		case 34:

			view.setSequence(actionPrompt);
			break;
		case 35:

			view.setSequence(9);
			break;
		case 36:

			view.setSequence(actionRetreat);
			break;
		case 41:

			resetCombat();

			view.setSequence(actionCounter);
			break;
		case 42:

			resetCombat();

			view.setSequence(actionSkillE);
			break;
		case 44:

			resetCombat();

			view.setSequence(actionSkillF);
			break;
		case 45:

			resetCombat();

			view.setSequence(actionSkillG);
			break;
		case 61:

			view.setSequence(5);
			break;
		case 62:

			view.setSequence(6);
			break;
		case 70:

			view.setSequence(40);
			break;
		case 71:

			view.setSequence(24);
			break;
		case 72:

			view.setSequence(40);
			break;
		case 73:

			view.setSequence(27);
			break;
		case 74:

			view.setSequence(40);
			break;
		case 75:

			view.setSequence(28);
			break;
		case 76:

			view.setSequence(40);
			break;
		case 77:

			view.setSequence(29);
			break;
		case 78:

			view.setSequence(40);
			break;
		case 79:

			view.setSequence(33);
			break;
		case 80:

			view.setSequence(40);
			break;
		case 91:

			view.setSequence(actionEnd);
			break;
		case 110:

			view.setSequence(31);
			break;
		case 111:

			view.setSequence(32);
			break;
		case 112:

			view.setSequence(34);
			break;
		case 113:

			view.setSequence(35);
			break;
		case 115:

			view.setSequence(36);
			break;
		case 116:

			view.setSequence(37);
			break;
		case 118:

			view.setSequence(38);
			break;
		case 120:

			view.setSequence(42);
			break;
		case 121:

			view.setSequence(43);
			break;
		default:

			break;
		}

		// Runs for every state, listed or not.
		applySkillEffect(state);

		setAnimationBySprite(sprite);

	}

	/**
	 * Per-frame logic, skipped with no view or once the actor is active. The stateChanged flag is
	 * cleared before the state handler, so any setState() this frame is seen at the end and the
	 * frame is not advanced; a new sequence then starts on the frame applyState() set.
	 */
	public void update() {

		if (view == null) {

			return;

		}

		if (isActive()) {

			return;

		}

		actionQueue.update();

		byte state = getState();

		setStateChanged(false);

		switch (state) {
		case 1:
		case 33:

			handleAttack();
			break;
		case 2:

			handleWalk();
			break;
		// Combo steps: performCombo() may chain, then a held guard or a skill key can cut the step
		// short; a later setState() replaces an earlier one in the same frame.
		case 3:
		case 4:
		case 5:
		case 6:
		case 41:
		case 42:
		case 44:
		case 45:

			performCombo();

			tryPrompt();

			tryStartSkillKey();
			break;
		case 14:

			handleGuard();
			break;
		case 15:

			handleRetreat();
			break;
		case 16:
		case 17:

			handleIdle();
			break;
		case 18:

			handleWait();
			break;
		case 24:

			recoverFromHit((byte) 1, (byte) 25);
			break;
		case 25:

			spawnSkillEffect();
			break;
		// After exit the actor turns active and returns early, skipping animation and build ticks;
		// from then on update() and draw() do nothing.
		case 27:

			setActive(true);

			GameScreen.getInstance().checkItemsOwned();

			return;
		case 32:

			tryStartAnimation((byte) 35);
			break;
		// Guarding lasts only while the guard key is held; releasing it returns to idle.
		case 34:

			if (!GameCanvas.inputHandler.isHeld(keyGuard)) {

				setState((byte) 1);

			}
			break;
		case 35:

			tryStartAnimation((byte) 1);
			break;
		case 36:

			tryStartAnimation((byte) 34);

			if (!GameCanvas.inputHandler.isHeld(keyGuard)) {

				setState((byte) 1);

			}
			break;
		// Skill chains: skill 1 runs 70→71, skill 2 72→73, skill 3 74→75, skill 4 76→77→91, and
		// skill 5 78→110→111→79→112→80. Each chain that reaches idle clears skillActive.
		case 70:
			if (view.isLastFrame()) {
				GameScreen.getInstance().setState((byte) 2);
				setState((byte) 71);
			}
			break;
		case 71:
			// tryAttackNow() is true on every frame with a hit rect, so the sound plays once per
			// such frame.
			if (tryAttackNow()) {
				GameScreen.playSe("5.wav", 1);
			}
			if (view.isLastFrame()) {
				setState((byte) 1);

				skillActive = false;

			}
			break;
		case 72:
			if (view.isLastFrame()) {
				setState((byte) 73);
				GameScreen.getInstance().setState((byte) 14);
			}
			break;
		case 73: {
			tryAttackNow();
			if (view.isLastFrame()) {
				GameScreen.getInstance().setState((byte) 2);
				setState((byte) 1);
				skillActive = false;
			}
			break;
		}
		case 74:
			if (view.isLastFrame()) {
				setState((byte) 75);
				GameScreen.getInstance().setState((byte) 2);
			}
			break;
		case 75:
			if (tryAttackNow()) {
				GameScreen.playSe("6.wav", 1);
			}
			if (view.isLastFrame()) {
				GameScreen.getInstance().setState((byte) 2);
				setState((byte) 1);

				skillActive = false;

			}
			break;
		case 76:
			if (view.isLastFrame()) {
				setState((byte) 77);
				GameScreen.getInstance().setState((byte) 14);
			}
			break;
		case 77:
			// Here the sound also needs the active skill to report isFullyModified().
			if (tryAttackNow() && activeSkill.isFullyModified()) {
				GameScreen.playSe("6.wav", 1);
			}
			if (view.isLastFrame()) {
				setState((byte) 91);
				spawnMoveEffect();
			}
			break;
		case 78:

			tryStartAnimation((byte) 110);
			break;
		case 79:

			performAttack(false);

			tryStartAnimation((byte) 112);
			break;
		case 89:

			tryStartAnimation((byte) 1);
			break;
		case 91: {
			tryAttackNow();
			if (view.isLastFrame()) {
				GameScreen.getInstance().setState((byte) 2);
				setState((byte) 1);
				skillActive = false;
			}
			break;
		}
		case 110:

			tryStartAnimation((byte) 111);
			break;
		// Puts the actor 30 px from the target on the side it faces from, then clamps it inside
		// the map by half the bounds height. For example, facing 4 with the target at x 20 gives x
		// -10; with height 60, -10-30 ≤ 0, so x becomes 31.
		case 111: {

			if (getFacing() == 3) {
				setX(target.getX() + 30);
			} else {
				setX(target.getX() - 30);
			}
			int halfHeight = getBounds().height / 2;

			if (getX() - halfHeight <= 0) {

				setX(1 + halfHeight);

			} else if (getX() + halfHeight >= Actor.tileMap.getPixelWidth()) {

				setX(Actor.tileMap.getPixelWidth() - halfHeight - 1);

			}
			tryStartAnimation((byte) 79);
			break;
		}
		case 112:

			performAttack(false);

			if (view.isLastFrame()) {

				setState((byte) 80);

				spawnMoveEffect();

				GameScreen.getInstance().setMenuMode((byte) 2);

			}
			break;
		case 113:

			tryStartAnimation((byte) 115);
			break;
		case 120:
		case 121:

			tryStartAnimation((byte) 1);
			break;
		default:
			break;
		}

		// Second dispatch on the action state: 1 and 13 finish the move, 2 runs the airborne step
		// in handleTurnEnd().
		switch (getActionState()) {
		case 1:
		case 13:
			finishMove();
			break;
		case 2:
			handleTurnEnd();
			break;
		default:
			break;
		}

		advanceAnimation(true);

		// Skill build timers advance only while no skill is running.
		if (!isSkillActive()) {

			for (int i = 0; i < skills.length; i++) {

				skills[i].tickBuild();

			}

		}

		if (!isStateChanged()) {

			view.nextFrame();

		}

	}

	/**
	 * A held guard key enters state 34 and reports true so callers stop checking other input.
	 */
	private boolean tryPrompt() {

		if (GameCanvas.inputHandler.isHeld(keyGuard)) {

			setState((byte) 34);

			return true;

		}

		return false;

	}

	/**
	 * True whenever the current frame has a hit rect, whether or not anything was struck. Each
	 * such frame takes one modifier from activeSkill. In states 75 and 91 it also shakes the
	 * screen and spawns a missile 60 px ahead.
	 */
	private boolean tryAttackNow() {

		if (view.getFrameRect(0) != null) {
			if (getState() == 75 || getState() == 91) {

				GameScreen.getInstance().shake(1, false);

				int targetX = getFacing() == 4 ? getX() + 60 : getX() - 60;

				GameScreen.level.createMissile(1100002, 0, getFacing(), targetX, getY());

			}

			Vector vector = new Vector();

			Modifier modifier = activeSkill.nextModifier();

			if (modifier != null) {

				vector.addElement(modifier);

			}

			tryHitTargets(0, 0, false, vector);

			return true;

		}

		return false;

	}

	/**
	 * Non-positive damage is ignored. On boss levels health stops at 1, so health 5 and damage 8
	 * leave 1. A living actor in 34 or 36 goes to 36; otherwise it goes to hurt (24) only when no
	 * type 12 action is queued, and a dead one goes to 25. Combo reset, vibration and the hit
	 * counter happen in every case past the first check.
	 */
	public void takeDamage(int i1) {

		if (i1 <= 0) {

			return;

		}

		health.subtract(i1);

		if (GameScreen.level.hasBoss && health.getValue() <= 0) {

			health.setValue(1);

		}

		if (health.getValue() > 0) {

			if (isAttackState()) {

				setState((byte) 36);

			} else if (actionQueue.findByType(12) == null) {

				setState((byte) 24);

				GameScreen.getInstance().startWave();

			}

		} else {

			setState((byte) 25);

		}

		setComboCount(0);

		GameScreen.vibrate(500);

		GameScreen.hitsTaken++;

	}

	/**
	 * 处理攻击
	 */
	private void handleAttack() {

		// Input priority: double-tap dash, skill key, guard, attack, then walk.
		if (tryPlayerTurn()) {

			return;

		}

		if (tryStartSkillKey()) {

			return;

		}

		if (tryPrompt()) {

			return;

		}

		if (GameCanvas.inputHandler.isHeld(keyAttack)) {

			selectAttackAnim();

		} else if (GameCanvas.inputHandler.isHeld(keyUp)) {

			// Up walks toward negative x with facing 3, down toward positive x with facing 4.
			setStateAndFacing((byte) 2, (byte) 3);

			tryMove(-3, 1);

		} else if (GameCanvas.inputHandler.isHeld(keyDown)) {

			setStateAndFacing((byte) 2, (byte) 4);

			tryMove(3, 1);

		}

		tryStartAnimation((byte) 1);

	}

	private void selectAttackAnim() {

		if (altWeapon) {
			setState((byte) 41);
		} else {

			setState((byte) 3);

		}

	}

	/**
	 * Walking state: same priority as idle, but moves by walkSpeed each frame and returns to idle
	 * when no direction is held.
	 */
	private void handleWalk() {

		if (tryPlayerTurn()) {

			return;

		}

		if (tryStartSkillKey()) {

			return;

		}

		if (tryPrompt()) {

			return;

		}

		if (GameCanvas.inputHandler.isHeld(keyAttack)) {

			selectAttackAnim();

		} else if (GameCanvas.inputHandler.isPressed(keyGuard)) {

			setState((byte) 34);

		} else if (GameCanvas.inputHandler.isHeld(keyUp)) {

			if (getFacing() != 3) {

				setStateAndFacing((byte) 2, (byte) 3);

			}

			tryMove(-passThrough(roleData.walkSpeed), 1);

		} else if (GameCanvas.inputHandler.isHeld(keyDown)) {

			if (getFacing() != 4) {

				setStateAndFacing((byte) 2, (byte) 4);

			}

			tryMove(passThrough(roleData.walkSpeed), 1);

		} else {

			setState((byte) 1);

		}

	}

	/**
	 * Dash state 14: moves dashSpeed in the facing direction each frame; an attack press becomes a
	 * dash attack. Holding the facing direction at any point sets finisher, which turns the dash
	 * into a run (15) on its last frame; otherwise it stops (16) with a slide.
	 */
	private void handleGuard() {

		byte facing = getFacing();

		tryMove(Actor.scaleByDirection(passThrough(roleData.dashSpeed), facing), 1);

		if (tryStartAttackStep()) {

			return;

		}

		if ((GameCanvas.inputHandler.isHeld(keyUp) && facing == 3)
				|| (GameCanvas.inputHandler.isHeld(keyDown) && facing == 4)) {

			finisher = true;

		}

		if (view.isLastFrame()) {

			if (finisher) {

				setState((byte) 15);

			} else {

				setState((byte) 16);

				pushAway(roleData.dashSpeed, Actor.defaultSpeed);

			}

		}

	}

	/**
	 * Run state 15 lasts while the key matching the facing is held, moving runSpeed per frame;
	 * letting go enters 17 with a slide.
	 */
	private void handleRetreat() {

		byte facing = getFacing();

		if (tryStartAttackStep()) {

			return;

		}

		if (GameCanvas.inputHandler.isHeld(keyUp) && facing == 3) {

			tryMove(-passThrough(roleData.runSpeed), 1);

		} else if (GameCanvas.inputHandler.isHeld(keyDown) && facing == 4) {

			tryMove(passThrough(roleData.runSpeed), 1);

		} else {

			setState((byte) 17);

			pushAway(roleData.runSpeed, Actor.defaultSpeed);

		}

	}

	/**
	 * Stop states 16 and 17 can still be cancelled into a dash attack.
	 */
	private void handleIdle() {

		resetAndWait();

		if (tryStartAttackStep()) {

			return;

		}

		tryStartAnimation((byte) 1);

	}

	/**
	 * Dash attack 18 hits with zero attack and range values on each frame until its last frame,
	 * then drops to 33.
	 */
	private void handleWait() {

		resetAndWait();

		tryHitTargets(0, 0, false, null);

		if (view.isLastFrame()) {

			setState((byte) 33);

		}

	}

	/**
	 * Returns true only when a skill actually started; a press refused by canCastSkill() lets the
	 * later buttons still be checked.
	 */
	private boolean tryStartSkillKey() {

		if (altWeapon) {

			// When altWeapon is set, the two skill buttons map to skills 3 and 4 instead of 1 and
			// 2. Skill 5 is shared by both sets.
			if (GameCanvas.inputHandler.isPressed(ActionIds.HELP) || GameScreen.getInstance().isSlotTouched(0)) {

				if (canCastSkill((byte) 3)) {

					startSkill((byte) 3);

					return true;

				}

			}

			if (GameCanvas.inputHandler.isPressed(ActionIds.PAUSE) || GameScreen.getInstance().isSlotTouched(1)) {

				if (canCastSkill((byte) 4)) {

					startSkill((byte) 4);

					return true;

				}

			}

		} else {

			if (GameCanvas.inputHandler.isPressed(ActionIds.HELP) || GameScreen.getInstance().isSlotTouched(0)) {

				if (canCastSkill((byte) 1)) {

					startSkill((byte) 1);

					return true;

				}

			}

			if (GameCanvas.inputHandler.isPressed(ActionIds.PAUSE) || GameScreen.getInstance().isSlotTouched(1)) {

				if (canCastSkill((byte) 2)) {

					startSkill((byte) 2);

					return true;

				}

			}

		}

		if (GameCanvas.inputHandler.isPressed(keySpecial) || GameScreen.getInstance().isSlotTouched(2)) {

			if (canCastSkill((byte) 5)) {

				startSkill((byte) 5);

				return true;

			}

		}

		return false;

	}

	/**
	 * Three checks in order, each showing yellow floating text above the actor on refusal: the
	 * skill is not built, energy is below its cost (cost 30 with energy 20 refuses), or its build
	 * timer has not finished.
	 */
	private boolean canCastSkill(byte index) {

		Tower skill = getSkill(index);

		if (!skill.isBuilt()) {

			EffectManager.getInstance().addFloatingText("技能未学习", getX(), getY() - getBounds().height, 0xFFFF00, 0, 2);

			return false;

		}

		if (skill.getEnergyCost() > energy.getValue()) {

			EffectManager.getInstance().addFloatingText("体力不足", getX(), getY() - getBounds().height, 0xFFFF00, 0, 2);

			return false;

		}

		if (!skill.isBuildDone()) {

			EffectManager.getInstance().addFloatingText("技能冷却中", getX(), getY() - getBounds().height, 0xFFFF00, 0, 2);

			return false;

		}

		return true;

	}

	public boolean isSkillActive() {
		return skillActive;
	}

	/**
	 * 尝试玩家轮次移动
	 */
	private boolean tryPlayerTurn() {

		boolean flag = true;

		if (GameCanvas.inputHandler.isDoubleTapped(keyUp)) {
			setStateAndFacing((byte) 14, (byte) 3);
		} else if (GameCanvas.inputHandler.isDoubleTapped(keyDown)) {
			setStateAndFacing((byte) 14, (byte) 4);
		} else {
			flag = false;
		}

		return flag;

	}

	/**
	 * An attack press starts the dash attack 18 with a slide of dashAttackSlide and reports true.
	 */
	private boolean tryStartAttackStep() {

		boolean flag = true;

		if (GameCanvas.inputHandler.isPressed(keyAttack)) {

			setState((byte) 18);

			pushAway(roleData.dashAttackSlide, Actor.defaultSpeed);

		} else {

			flag = false;

		}

		return flag;

	}

	private void resetCombat() {

		comboPending = false;

		hitLanded = false;

	}

	/**
	 * Reads attack and range for the step from the role's tables: entries 0–3 for the normal chain
	 * and 4–7 for the altWeapon chain. The last step of each chain is heavy and plays a sound. For
	 * example, in state 4 a frame that hits sets hitLanded, a held attack key sets comboPending,
	 * and on the last frame the step chains to 5.
	 */
	private void performCombo() {

		short attack = 0;
		short range = 0;
		boolean heavy = false;
		byte state = getState();
		String sound = null;

		switch (state) {
		case 3: {
			attack = roleData.frameY[0];
			range = roleData.frameSize[0];
			break;
		}
		case 4: {
			attack = roleData.frameY[1];
			range = roleData.frameSize[1];
			break;
		}
		case 5: {
			attack = roleData.frameY[2];
			range = roleData.frameSize[2];
			break;
		}
		case 6: {
			attack = roleData.frameY[3];
			range = roleData.frameSize[3];
			sound = "4.wav";
			heavy = true;
			break;
		}
		case 18: {
			attack = roleData.reserved2;
			range = roleData.reserved3;
			break;
		}
		case 41: {
			attack = roleData.frameY[4];
			range = roleData.frameSize[4];
			break;
		}
		case 42: {
			attack = roleData.frameY[5];
			range = roleData.frameSize[5];
			break;
		}
		case 44: {
			attack = roleData.frameY[6];
			range = roleData.frameSize[6];
			break;
		}
		case 45: {
			attack = roleData.frameY[7];
			range = roleData.frameSize[7];
			sound = "4.wav";
			heavy = true;
			break;
		}
		default:
			break;
		}

		if (tryHitTargets(attack, range, heavy, null)) {

			hitLanded = true;

			if (sound != null) {
				GameScreen.playSe(sound, 1);
			}

		}

		if (GameCanvas.inputHandler.isHeld(keyAttack)) {

			comboPending = true;

		}

		// The chain only advances if this step both landed a hit and saw the attack key held at
		// some point during its animation. Chains are 3→4→5→6, or 41→42→44→45 when altWeapon. The
		// last step, or a missed step, ends in state 33.
		if (view.isLastFrame()) {

			if (hitLanded && comboPending) {

				if (altWeapon) {

					if (state == 41) {

						setState((byte) 42);

						return;

					} else if (state == 42) {
						setState((byte) 44);

						return;

					} else if (state == 44) {
						setState((byte) 45);

						return;

					}

				} else {

					if (state == 3) {

						setState((byte) 4);

						return;

					} else if (state == 4) {

						setState((byte) 5);

						return;

					} else if (state == 5) {

						setState((byte) 6);

						return;

					}

				}

			}

			setState((byte) 33);

		}

	}

	/**
	 * False when the current frame has no hit rect. Both actors and widgets are tried, and any hit
	 * adds exactly one to the combo per call, however many targets were struck; a heavy hit also
	 * shakes the screen.
	 */
	private boolean tryHitTargets(int i1, int i2, boolean heavy, Vector vector) {

		Rect rect = view.getFrameRect(0);

		if (rect == null) {

			return false;

		}

		Hit hit = createLink(i1, i2);

		boolean hit1 = tryEnter(GameScreen.level.actors, rect, hit, vector, false);

		boolean hit2 = tryEnter(GameScreen.level.widgets, rect, hit, vector, false);

		if (!hit1 && !hit2) {

			return false;

		} else {

			if (heavy) {

				GameScreen.getInstance().shake(1, false);

			}

			commitCombo();

			return true;

		}

	}

	/**
	 * 执行攻击
	 */
	public void performAttack(boolean z) {

		Rect rect = view.getFrameRect(0);

		if (rect != null) {

			Vector vector = new Vector();

			Modifier modifier = activeSkill.nextModifier();

			if (modifier != null) {

				vector.addElement(modifier);

			}

			Hit hit = createLink(0, 0);

			tryEnterWith(target, rect, hit, vector);

			if (z) {

				GameScreen.getInstance().shake(1, false);

			}

			commitCombo();

		}

	}

	/**
	 * Hits everything inside the tracker bounds, not the animation frame, then shakes, counts a
	 * combo and plays a sound.
	 */
	public void strike() {

		Rect rect = Actor.tileMap.getTracker().getBounds();

		Vector vector = new Vector();

		Modifier modifier = activeSkill.nextModifier();

		if (modifier != null) {

			vector.addElement(modifier);

		}

		Hit hit = createLink(0, 0);

		tryEnter(GameScreen.level.filterByRegion(rect), rect, hit, vector, false);

		GameScreen.getInstance().shake(1, false);

		commitCombo();

		GameScreen.playSe("6.wav", 1);

	}

	public void onCollideWith(Actor other) {

		int otherTopY = other.getTopY();

		if (getState() != 73 && getState() != 77) {

			showHitEffect = true;

		} else {

			showHitEffect = !showHitEffect;

		}

		if (showHitEffect) {

			GameScreen.level.createMissile(1100004, 0, getFacing(), other.getX(), otherTopY);

		}

	}

	/**
	 * Not hittable when out of health, frozen, in state 92, running a skill, or locked in defeat
	 * or exit.
	 */
	public boolean canBeHit(Hit hit) {

		if (!hasHealth() | frozen | getState() == 92) {

			return false;

		} else if (skillActive) {

			return false;

		} else if (isLocked()) {

			return false;

		} else {

			return true;

		}

	}

	public boolean canPass(Hit hit) {

		// Passing requires being hittable, not being in states 34 or 36, and having no type 12
		// action queued.
		if (!canBeHit(null)) {

			return false;

		} else if (isAttackState()) {

			return false;

		} else if (actionQueue.findByType(12) != null) {

			return false;

		} else {

			return true;

		}

	}

	/**
	 * States 34 and 36; there adjustDamage() cuts damage to a quarter, takeDamage() keeps the
	 * actor in 36 and canPass() refuses.
	 */
	private boolean isAttackState() {

		return getState() == 34 || getState() == 36;

	}

	/**
	 * Defeat state 25: on its last frame moves to exit 27; the state change keeps the death music
	 * from starting again.
	 */
	private void spawnSkillEffect() {

		if (view.isLastFrame()) {

			setState((byte) 27);

			GameScreen.playBgm("die.mid", 1);

		}

	}

	private void applySkillEffect(byte state) {

		selectSprite(roleData.startIndex);

	}

	/**
	 * The hit box spans from -width/2 to width/2 and from -height up to 0; unitWidth 20 and
	 * unitHeight 40 give (-10, -40, 20, 40).
	 */
	public void initHitBoxes() {

		bounds2 = new Rect();

		hitBox = new Rect(-(roleData.unitWidth >> 1), -roleData.unitHeight, roleData.unitWidth, roleData.unitHeight);

	}

	/**
	 * Airborne step while action state is 2: after stepping motion, 25 is passed as the landing
	 * state when health is gone, otherwise 32.
	 */
	private void handleTurnEnd() {

		setBounds(Actor.unitSize, Actor.gridSize);

		stepMovement();

		if (!hasHealth()) {

			updateMotion((byte) 61, (byte) 62, (byte) 25);

		} else {

			updateMotion((byte) 61, (byte) 62, (byte) 32);

		}

	}

	/**
	 * Knockback larger than 5 px either way enters state 61; -6 does, 5 does not.
	 */
	protected void pushBack(int i1, int i2) {

		super.pushBack(i1, i2);

		if (Math.abs(i1) > 5) {

			setState((byte) 61);

		}

	}

	/**
	 * Defeat (25) and exit (27) lock the actor, and canBeHit() then returns false.
	 */
	protected boolean isLocked() {

		byte state = getState();

		if (state != 25 && state != 27) {

			return false;

		} else {

			return true;

		}

	}

	public void setEnergy(int level) {

		energy.setValue(level);

	}

	/**
	 * Raises the chain and the best chain; count 4 with maximum 3 makes the maximum 4.
	 */
	public void commitCombo() {

		comboCount++;

		if (comboCount > maxCombo) {

			maxCombo = comboCount;

		}

		setComboCount(comboCount);

	}

	/**
	 * Also pushes the count to the screen, including 0 after a reset.
	 */
	public void setComboCount(int count) {

		this.comboCount = count;

		GameScreen.getInstance().showCombo(count);

	}

	/**
	 * Start phase of a scripted command, picked by type; unknown types do nothing. Types 100 and
	 * 109 both start a walk.
	 */
	public void runCommand(ActionData command) {

		switch (command.type) {
		case 100:
		case 109:

			runJump(command);
			break;
		case 110:

			onSpawnCommand(command);
			break;
		case 102:

			onStepCommand(command);
			break;
		case 132:

			runMoveY(command);
			break;
		case 130:

			runCommandSetState(command);
			break;
		case 111:

			onEndCommand(command);
			break;
		case 119:

			onMoveCommand(command);
			break;
		case 112:

			onSkillStart(command);
			break;
		default:
			break;
		}

	}

	/**
	 * Clears stateChanged before the step so the step's handler starts from a clean flag.
	 */
	public boolean runCommandStep(ActionData command) {

		setStateChanged(false);

		boolean done;

		switch (command.type) {
		case 132:
			done = runTweenY(command);
			break;
		case 102:
			done = onFollowCommand(command);
			break;
		case 109:
			done = runWaitFacing(command);
			break;
		case 110:
			done = onFocusCommand(command);
			break;
		case 130:
			done = waitCommand(command);
			break;
		case 111:
			done = onWaitCommand(command);
			break;
		case 112:
			done = onNoop(command);
			break;
		default:
			done = true;
			break;
		}

		// Every step reports done to checkIdle(). Unknown command types count as done
		// immediately.
		checkIdle(done);

		return done;

	}

	protected void onMoveCommand(ActionData command) {

		setPosition(command.args[0], command.args[1]);

	}

	/**
	 * Only acts in action state 1. Faces 4 when the actor's x is at or left of args[0], else 3; x
	 * 100 with a target at 150 gives 4.
	 */
	protected void runJump(ActionData command) {

		if (getActionState() == 1) {

			int x = getX();
			int y = getY();

			int dir = x <= command.args[0] ? 4 : 3;

			setPosition(x, y);

			setStateAndFacing((byte) 2, (byte) dir);

		}

	}

	/**
	 * 等待，同时检察朝向
	 * 
	 * @param command
	 * @return
	 */
	protected boolean runWaitFacing(ActionData command) {

		boolean flag = false;

		switch (getActionState()) {
		case 1:
		case 13: {
			int x = command.args[0];
			int y = command.args[1];
			flag = checkReachedTarget(x, y, command.args[2]);
			if (flag) {
				setState((byte) 1);
				setPosition(x, y);
			}
			finishMove();
			break;
		}
		case 2:
			handleTurnStart();
			if (getActionState() == 1) {
				runJump(command);
			}
			break;
		default:
			break;
		}

		endTurnIfReady2();

		return flag;

	}

	/**
	 * The animation advances only while the actor has health.
	 */
	private void endTurnIfReady2() {

		if (hasHealth()) {

			advanceAnimation(true);

		}

	}

	/**
	 * Airborne step used by scripted commands; landing passes idle (1) as the final state.
	 */
	private void handleTurnStart() {

		setBounds(Actor.unitSize, Actor.gridSize);

		stepMovement();

		updateMotion((byte) 61, (byte) 62, (byte) 1);

	}

	/**
	 * Moves first, then tests, so passing the target counts. Facing 4 at x 95 with speed 10
	 * reaches 105 ≥ 100 and returns true; callers then snap to the exact target. Facing other than
	 * 3 or 4 returns false.
	 */
	private boolean checkReachedTarget(int i1, int i2, int i3) {

		boolean flag = false;

		byte facing = getFacing();

		tryMove(Actor.scaleByDirection(i3, facing), 1);

		int x = getX();

		if (facing == 4) {

			if (x >= i1) {

				flag = true;

			}

		} else if (facing == 3 && x <= i1) {

			flag = true;

		}

		return flag;

	}

	/**
	 * In action state 1, starts a dash toward args[0].
	 */
	private void onStepCommand(ActionData command) {

		if (getActionState() == 1) {

			int x = getX();
			int y = getY();

			setStateAndFacing((byte) 14,
					x <= command.args[0] ? (byte) 4 : (byte) 3);

			setPosition(x, y);

		}

	}

	/**
	 * Scripted dash: moves at dashSpeed while in 14, switches to run (15) at the dash's last
	 * frame, then moves at runSpeed. Reaching args[0] ends in idle at the exact point.
	 */
	private boolean onFollowCommand(ActionData command) {

		boolean flag = false;

		switch (getActionState()) {
		case 1: {
			int x = command.args[0];
			int y = command.args[1];
			byte state = getState();
			if (state == 14) {
				flag = checkReachedTarget(x, y, roleData.dashSpeed);
				if (view.isLastFrame()) {
					setState((byte) 15);
				}
			} else if (state == 15) {
				flag = checkReachedTarget(x, y, roleData.runSpeed);
			}
			if (flag) {
				setState((byte) 1);
				setPosition(x, y);
			}
			finishMove();
			break;
		}
		case 2:
			handleTurnStart();
			if (getActionState() == 1) {
				onStepCommand(command);
			}
			break;
		default:
			break;
		}

		endTurnIfReady2();

		return flag;

	}

	/**
	 * Type 111: runCommand() sends it to onEndCommand(), and runCommandStep() steps it with
	 * onWaitCommand().
	 */
	public ActionData createEndCommand() {

		ActionData command = new ActionData();

		command.type = 111;
		command.index = 1;

		return command;

	}

	private void onEndCommand(ActionData command) {

		setState((byte) 18);

		pushAway(roleData.dashAttackSlide, Actor.defaultSpeed);

	}

	/**
	 * Slows the slide, hits each frame, and reports done with idle on the last frame of the
	 * attack.
	 */
	private boolean onWaitCommand(ActionData command) {

		boolean flag = false;

		switch (getActionState()) {
		case 1:
			applyFriction();
			tryHitTargets(0, 0, false, null);
			if (view.isLastFrame()) {
				setState((byte) 1);
				flag = true;
			}
			finishMove();
			break;
		case 2:
			handleTurnStart();
			break;
		default:
			break;
		}

		endTurnIfReady2();

		return flag;

	}

	/**
	 * Type 110: runCommand() sends it to onSpawnCommand(), which enters args[0] as a state;
	 * onFocusCommand() calls finishMove() only when args[1] is 1.
	 */
	public ActionData createMoveCommand(byte direction, boolean isJump) {

		ActionData command = new ActionData();

		command.type = 110;
		command.args = new int[2];
		command.args[0] = direction;
		command.args[1] = isJump ? 1 : 0;
		command.index = 1;

		return command;

	}

	private void onSpawnCommand(ActionData command) {

		setState((byte) command.args[0]);

	}

	/**
	 * Hits each grounded frame and reports done with idle on the last frame.
	 */
	private boolean onFocusCommand(ActionData command) {

		boolean flag = false;

		switch (getActionState()) {
		case 1:
			tryHitTargets(0, 0, false, null);
			if (view.isLastFrame()) {
				setState((byte) 1);
				flag = true;
			}
			if (command.args[1] == 1) {
				finishMove();
			}
			break;
		case 2:
			handleTurnStart();
			break;
		default:
			break;
		}

		endTurnIfReady2();

		return flag;

	}

	/**
	 * Type 112: runCommand() starts skill args[0] through startSkill(), and onNoop() reports done
	 * on the first step.
	 */
	public ActionData createSkillCommand(int skillIndex) {

		ActionData command = new ActionData();

		command.args = new int[1];
		command.args[0] = skillIndex;
		command.type = 112;
		command.index = 1;

		return command;

	}

	private void onSkillStart(ActionData command) {

		startSkill((byte) command.args[0]);

	}

	private boolean onNoop(ActionData command) {

		return true;

	}

	private int passThrough(int value) {

		return value;

	}

	/**
	 * Draws the body, then the overlay with the body's sequence and frame so the two stay in step.
	 */
	public void draw(Graphics graphics) {

		if (isActive()) {
			return;
		}
		if (!visible) {
			return;
		}
		if (view != null) {

			int screenX = getScreenX();

			int screenY = getScreenY();

			view.draw(graphics, screenX, screenY);

			overlayDrawable.setSequence(view.getSequence()); overlayDrawable.setFrame(view.getFrame()); overlayDrawable.draw(graphics, screenX, screenY);

		}

	}

	/**
	 * An id of -1 uses savedSlot. Places the actor on the region's tile with its facing, sets
	 * action state 1 and fires the region's trigger.
	 */
	public void playEvent(int eventId) {

		int id = eventId == -1 ? savedSlot : eventId;

		Region region = GameScreen.level.getLine(id);

		setGridPosition(region.tileX, region.tileY);

		setStateAndFacing((byte) 1, region.facing);

		setActionState((byte) 1);

		GameScreen.level.fireTrigger(region.flagId);

	}

	/**
	 * New-game setup: fills the inventory (reloadGearSprites() reads slots 0 and 1), builds skills
	 * 1 and 3 (the first skill of each button set), and writes full level-1 health and energy, map
	 * and stage 1 and zero rage to the save record.
	 */
	public void prepareRoles() {

		SaveData data = SaveManager.playerData;

		scene.put(Level.createEvent(1));

		scene.put(Level.createEvent(201));

		scene.put(Level.createEvent(301));

		scene.put(Level.createEvent(401));

		skills[0].markBuilt();

		skills[2].markBuilt();

		world.level = 1;

		world.recalculate();

		// saveStageState() and onEnd() use the same save fields.
		data.health = world.getStat(8);

		data.mapId = 1;

		data.stageIndex = 1;

		data.energy = world.getStat(9);

		data.rage = 0;

	}

	/**
	 * Chapter and section are stored only for chapters below 7; otherwise the saved map and stage
	 * stay as they were.
	 */
	public void saveStageState() {

		GameScreen context = GameScreen.getInstance();

		if (context.chapter < 7) {

			SaveManager.playerData.mapId = context.chapter;

			SaveManager.playerData.stageIndex = context.section;

		}

		SaveManager.playerData.health = health.getValue();

		SaveManager.playerData.energy = energy.getValue();

		SaveManager.playerData.rage = rage.getValue();

	}

	public Hud getHud() {

		return hud;

	}

	public boolean canEnter(Hit hit) {

		return false;

	}

	public void heal(int i1) {

		health.add(i1);

	}

	public int getHealthValue() {

		return health.getValue();

	}

	public int getMaxHealth() {

		return health.getMax();

	}

	public boolean hasHealth() {

		return health.getValue() > 0;

	}

	/**
	 * In guard states the damage is shifted right by 2 and a guard effect spawns 10 px ahead; 30
	 * becomes 7 and 3 becomes 0.
	 */
	public int adjustDamage(int i1, Hit hit) {

		if (isAttackState()) {

			int x = getFacing() == 4 ? getX() + 10 : getX() - 10;

			GameScreen.level.createMissile(1100005, 0, getFacing(), x, getTopY() - 15);

			return i1 >> 2;

		} else {

			return i1;

		}

	}

	/**
	 * Five skills numbered 1 to 5, all on one shared sprite, each with its frame pair from
	 * skillSlots.
	 */
	public static void createSkills() {

		skills = new Tower[5];

		AnimatedSprite drawable = SpriteCache.getTile(5004013);

		for (int i = 0; i < skills.length; i++) {

			skills[i] = new Tower(i + 1);

			skills[i].setSprites(drawable, skillSlots[i][0], skillSlots[i][1]);

		}

	}

	/**
	 * Level 3 in skill 1 unlocks skill 2, level 3 in skill 3 unlocks skill 4, and level 3 in both
	 * 2 and 4 unlocks skill 5. Runs after each cast, which adds experience.
	 */
	private void unlockSkills() {

		if (skills[0].level >= 3 && !skills[1].isBuilt()) {

			skills[1].markBuilt();

		}

		if (skills[2].level >= 3 && !skills[3].isBuilt()) {

			skills[3].markBuilt();

		}

		int i1 = skills[1].level >= 3 ? 1 : 0;

		int i2 = skills[3].level >= 3 ? 1 : 0;

		if ((i1 != 0) && (i2 != 0) && !skills[4].isBuilt()) {

			skills[4].markBuilt();

		}

	}

	/**
	 * Writes the skills in array order; loadSkills() reads them back in the same order.
	 */
	public void saveSkills(DataOutputStream stream) throws Exception {

		for (int i = 0; i < skills.length; i++) {

			skills[i].save(stream);

		}

	}

	public void loadSkills(DataInputStream stream) throws Exception {

		for (int i = 0; i < skills.length; i++) {

			skills[i].load(stream);

		}

	}

	/**
	 * One-based: index 1 is skills[0], and 0 or anything above 5 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Tower getSkill(byte skillIndex) {

		return skills[skillIndex - 1];

	}

	/**
	 * Skills 1–4 switch the screen state, enter the skill's first state and spawn the cast effect.
	 * Skill 5 needs a target; without one it returns before any cost is paid. The shared tail
	 * marks the skill active, adds 1 experience, restarts its build timer, pays energy and checks
	 * unlocks.
	 */
	public void startSkill(byte skillIndex) {

		switch (skillIndex) {
		case 1: {
			GameScreen.getInstance().setState((byte) 21);
			setState((byte) 70);
			spawnMoveEffect();
			break;
		}

		case 2: {
			GameScreen.getInstance().setState((byte) 21);
			setState((byte) 72);
			spawnMoveEffect();
			break;
		}

		case 3: {
			GameScreen.getInstance().setState((byte) 21);
			setState((byte) 74);
			spawnMoveEffect();
			break;
		}

		case 4: {
			GameScreen.getInstance().setState((byte) 21);
			setState((byte) 76);
			spawnMoveEffect();
			break;
		}

		case 5:
			findTarget();
			if (target == null) {
				return;
			}
			// The target is halted: grounded targets go idle, others take state 62.
			target.setTargetX(0);
			if (target.getActionState() == 1) {
				target.setState((byte) 1);
			} else {
				target.setState((byte) 62);
			}
			setState((byte) 78);
			GameScreen.getInstance().setState((byte) 22);
			GameScreen.getInstance().setMenuMode((byte) 1);
			GameScreen.level.createMissile(1100001, 0, getFacing(), getX(), getTopY() - 10);
			break;
		default:
			return;

		}

		GameScreen.playSe("1.wav", 1);

		skillActive = true;

		activeSkill = skills[skillIndex - 1];

		activeSkill.progression.addExperience(1, -1);

		activeSkill.resetBuildTicks();

		// The cost equals getEnergyCost(). canCastSkill() has already refused the cast when
		// energy was below this value, so energy does not go negative here.
		energy.subtract(activeSkill.getEnergyCost());

		unlockSkills();

	}

	private void spawnMoveEffect() {

		GameScreen.level.createMissile(1100001, 0, getFacing(), getX(), getTopY() - 10);

	}

	/**
	 * Picks the nearest actor by x inside the tracker bounds that faces this actor, is not active,
	 * is alive and is within 64 px vertically. With candidates 40 px and 25 px away, the 25 px one
	 * wins, and a tie keeps the earlier one.
	 */
	private void findTarget() {

		target = null;

		Rect rect = tileMap.getTracker().getBounds();

		Vector vector = GameScreen.level.filterByRegion(rect);

		for (int i = 0; i < vector.size(); i++) {

			Actor other = (Actor) vector.elementAt(i);

			if (isFacingEachOther(other) && !other.isActive() && other.isAlive()
					&& Math.abs(getY() - other.getY()) <= 64) {

				if (target == null) {

					target = other;

				} else {

					if (Math.abs(getX() - target.getX()) > Math.abs(getX() - other.getX())) {

						target = other;

					}

				}

			}

		}

	}

	/**
	 * False while a skill runs or in states 32 and 35.
	 */
	public boolean canInteract() {

		if (skillActive) {

			return false;

		}

		byte state = getState();

		if (state != 32 && state != 35) {

			return true;

		} else {

			return false;

		}

	}

	/**
	 * Raises both maxima from the new stats and refills health and energy; the effect spawns above
	 * the level's hero.
	 */
	public void onLevelUp() {

		Actor hero = GameScreen.level.hero;

		GameScreen.level.createMissile(1100009, 0, (byte) 3, hero.getX(), hero.getY() - hero.getBounds().height);

		health.setMax(world.getStat(8));

		energy.setMax(world.getStat(9));

		energy.fill();

		health.fill();

	}

	/**
	 * Updates only the maxima; current values are kept.
	 */
	public void onStatsRecalculated() {

		health.setMax(world.getStat(8));

		energy.setMax(world.getStat(9));
	}

}
