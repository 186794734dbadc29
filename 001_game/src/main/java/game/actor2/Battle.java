/*
 * A battle actor with a life pool whose behaviour comes from StateConfig entries, each holding a
 * chain of ActionData steps. setup loads the boss type and stat creature, then onEnd builds the
 * view, fills the pool from stat 8, makes the rule templates in initHandles and the entries in
 * createRules, and selects entry 1. Each update either steps movement physics, when the action
 * state is 2, or runs the current entry's chain. runCommand starts a step by its type code and
 * runCommandStep polls it until it is done. takeDamage switches to entry 3 or 4 and updates the HP
 * phase level.
 */
package game.actor2;

import game.GameScreen;
import game.battle.skill.Attacker;
import game.battle.skill.Creature;
import game.battle.skill.Hit;
import game.battle.skill.StatTable;
import game.battle.ActionData;
import game.battle.ItemList;
import game.data.BossType;
import game.data.DataManager;
import app.ui.Rect;
import app.shape.Geometry;
import lib.engine.core.util.IntMap;
import lib.engine.core.stat.Resource;

/**
 * Subclasses supply onReady, which picks the next entry when a chain ends, and onCompleted, which
 * runs once the defeat animation ends.
 */
public abstract class Battle extends Actor {
		public boolean isAlive() {
			// Alive while the pool is above zero.
			return this.pool.getValue() > 0;
		}

		public void heal(int _args) {
			this.pool.add(_args);
		}

		public int getLife() {
			return this.pool.getValue();
		}

		public int getMaxLife() {
			return this.pool.getMax();
		}

		/**
		 * A zero delta returns false without moving; otherwise the move is clamped to the
		 * tracker's span from its x to x plus width, and the result is whatever moveWithin
		 * reports.
		 */
		public boolean moveX(int _x) {
			if (_x != 0) {
				return this.moveWithin(_x, Actor.tileMap.getTracker().getX(), Actor.tileMap.getTracker().getX() + Actor.tileMap.getTracker().getWidth());
			}
			return false;
		}

		public Battle() {
			this.pool = new Resource();
			this.entries = new IntMap();
			this.data.mode = 3;
			this.hitHandler = new Attacker(this);
		}

		/**
		 * data.level receives the type id, while world.level receives _level. onEnd reads info and
		 * world, so this has to run first.
		 */
		public void setup(int _type, int _level) {
			this.info = DataManager.getBossType(_type);
			this.data.level = (short) _type;
			this.stopDistance = this.info.defBonus;
			StatTable table = DataManager.getObjGrowUpExpressions(this.info.statTableId);
			this.world = new Creature(this, table);
			this.world.level = (short) _level;
		}

		/**
		 * Order matters here: recalculate comes before setMax so that stat 8 reflects the level,
		 * and initHandles comes before createRules because the entries copy the rule fields.
		 * selectEntry(1) needs the entries to exist already.
		 */
		public void onEnd() {
			this.data.setAll(this.info.spriteId);
			this.createView();
			this.world.recalculate();
			this.pool.setMax(this.world.getStat(8));
			this.pool.fill();
			this.initHandles();
			this.createRules();
			this.setActionState((byte) 1);
			this.setStateAndFacing((byte) 1, this.startState);
			this.selectSprite(this.info.startLevel);
			this.setGridPosition(this.startX, this.startY);
			this.unfreeze();
			this.selectEntry(1);
		}

		/**
		 * Entries are keyed by stateId, which getEntry and selectEntry look up.
		 */
		protected void addEntry(StateConfig _component) {
			this.entries.put(_component.stateId, _component);
		}

		protected StateConfig getEntry(int _index) {
			return (StateConfig) this.entries.get(_index);
		}

		protected int getCurrentId() {
			return this.currentEntry.stateId;
		}

		/**
		 * The id must have been added by createRules, because the entry is dereferenced at once.
		 * Resetting the index makes the chain restart at its first action.
		 */
		protected void selectEntry(int _type) {
			this.currentEntry = this.getEntry(_type);
			this.currentEntry.nextAnim.setIndex(0);
		}

		protected void setActions(StateConfig _component, ActionData[] _actions) {
			_component.nextAnim = this.buildList(_actions);
		}

		/**
		 * Parameters land in fields with other names: _offsetX goes to delay, _offsetY to priority
		 * and _radius to layer. runCommandStep later passes these as radius, speed and value to
		 * performAttack.
		 */
		protected void configure(StateConfig _component, boolean _isLoop, int _offsetX, int _offsetY, int _radius) {
			_component.loop = _isLoop;
			_component.delay = (short) _offsetX;
			_component.priority = (byte) _offsetY;
			_component.layer = (byte) _radius;
		}

		protected void setEnabled(StateConfig _component, boolean _enabled) {
			_component.enabled = _enabled;
		}

		/**
		 * Four entries are built, with ids 1, 3, 4 and 10, each a one-action chain from the move,
		 * attack, rest and spawn templates.
		 */
		protected void createRules() {
			this.createMoveRule();
			this.createAttackRule();
			this.createRestRule();
			this.createSpawnRule();
		}

		private void createMoveRule() {
			StateConfig entry = new StateConfig(1);
			this.setActions(entry, new ActionData[] { this.moveRule });
			this.setEnabled(entry, true);
			this.addEntry(entry);
		}

		/**
		 * onEntryChanged selects this entry after a hit that does not kill.
		 */
		private void createAttackRule() {
			StateConfig entry = new StateConfig(3);
			this.setActions(entry, new ActionData[] { this.attackRule });
			this.setEnabled(entry, true);
			this.addEntry(entry);
		}

		private void createSpawnRule() {
			StateConfig entry = new StateConfig(10);
			this.setActions(entry, new ActionData[] { this.spawnRule });
			this.setEnabled(entry, true);
			this.addEntry(entry);
		}

		private void createRestRule() {
			StateConfig entry = new StateConfig(4);
			this.setActions(entry, new ActionData[] { this.restRule });
			// The rest entry starts disabled, so canBeHit reports false while it is current.
			this.setEnabled(entry, false);
			this.addEntry(entry);
		}

		/**
		 * The list is sized to the number of actions, and each slot holds a copy linked to the
		 * next one by linkAction.
		 */
		private ItemList buildList(ActionData[] _actions) {
			int length = _actions.length;
			ItemList list = new ItemList(length);

			for (int index = 0; index < length; ++index) {
				// Each action is copied so that changing nextIndex or args for one chain leaves the
				// shared rule template untouched.
				linkAction(list, _actions[index], index, length);
			}

			return list;
		}

		private static void linkAction(ItemList _list, ActionData _data, int _index, int _length) {
			ActionData copy = copyAction(_data);
			// -1 marks the last action of the chain
			if (_index == _length - 1) {
				copy.nextIndex = -1;
			} else {
				// nextIndex points at the next step; for three actions they become 1, 2, -1.
				copy.nextIndex = (short) (_index + 1);
			}

			// The slot index equals the action's position, so nextIndex values address slots in
			// this same list.
			_list.setItem(_index, copy);
		}

		/**
		 * Only args and type carry over. nextIndex is set afterwards by linkAction, and index is
		 * not copied.
		 */
		private static ActionData copyAction(ActionData _data) {
			ActionData copy = new ActionData();
			copy.args = _data.args;
			copy.type = _data.type;
			return copy;
		}

		/**
		 * update calls this when a chain finishes while the actor is alive and unlocked, and only
		 * if BattleScene allows interaction.
		 */
		public abstract void onReady();

		protected void pushBack(int _direction, int _type) {
			super.pushBack(_direction, _type);
			// State 61 maps to sequence 12 in applyState, and it is also the first state that
			// update hands to updateMotion.
			this.setState((byte) 61);
		}

		/**
		 * An active actor is skipped entirely; checkEndWait sets active once the defeat animation
		 * ends.
		 */
		public void update() {
			if (this.isActive()) {
				return;
			} else {
				this.setStateChanged(false);
				if (this.getActionState() == 2) {
					this.setBounds(Actor.unitSize, Actor.gridSize);
					this.stepMovement();
					// The frame advances only if the motion step did not change the state, so a
					// new state starts on its own first frame.
					this.updateMotion((byte) 61, (byte) 62, (byte) 1);
					if (!this.isStateChanged()) {
						this.advanceFrame();
					}

				} else {
					++this.frameCount;
					this.applyFriction();
					boolean done = false;
					if (this.currentEntry.nextAnim != null && this.isNotLocked()) {
						done = this.runItems(this.currentEntry.nextAnim);
					}

					// When the chain ends and interaction is not allowed, the actor falls back to
					// the move entry. Both flags are cleared whichever branch runs.
					if (done && this.isNotLocked() && this.pool.getValue() > 0) {
						if (BattleScene.getInstance().canInteract()) {
							this.onReady();
						} else {
							this.selectEntry(1);
						}

						this.finished = false;
						this.acting = false;
					}

				}
			}
		}

		protected boolean isNotLocked() {
			// State 27 blocks chain running and chain completion; applyState shows it as sequence
			// 5.
			if (this.getState() == 27) {
				return false;
			}
			return true;
		}

		/**
		 * These templates are copied into entries by createRules. stopDistance comes from
		 * info.defBonus in setup. Both timed waits pass false, so args[2] is 1 and checkTimed
		 * steps frames instead of restarting the state. The spawn wait lasts 30 polls and the heal
		 * wait 8.
		 */
		protected void initHandles() {
			this.moveRule = this.createStateAction((byte) 1);
			this.idleRule = this.createStateAction((byte) 3);
			this.turnRule = this.createStateAction((byte) 4);
			this.pauseRule = this.createStateAction((byte) 5);
			this.stopRule = this.createStateAction((byte) 6);
			this.patrolRule = this.createAimAction(14, this.stopDistance, this.info.hpBonus);
			this.followRule = this.createMoveAction(2, this.stopDistance, this.info.atkBonus);
			this.waitRule = this.createWaitRule();
			this.restRule = this.createFaceAction((byte) 25);
			this.attackRule = this.createStateAction((byte) 24);
			this.rotateRule = this.createFrameAction((byte) 71, this.info.hpBonus);
			this.aimRule = this.createFrameAction((byte) 73, this.info.dropBonus);
			this.guardRule = this.createJumpAction((byte) 14, this.info.hpBonus);
			this.spawnRule = this.createTimedWait((byte) 101, 30, false);
			this.healRule = this.createTimedWait((byte) 70, 8, false);
		}

		/**
		 * Start phase of a step; unknown type codes do nothing here.
		 */
		public void runCommand(ActionData _data) {
			switch (_data.type) {
				case 305: {
					this.onTimedStart(_data);
					break;
				}
				case 307: {
					this.onFaceTarget(_data);
					break;
				}
				case 309: {
					this.onMoveToward(_data);
					break;
				}
				case 310: {
					this.onMoveSide(_data);
					break;
				}
				case 501: {
					this.onWaitSet(_data);
					break;
				}
				case 502: {
					this.runJump(_data);
					break;
				}
				case 504: {
					this.onSetState(_data);
					break;
				}
				case 506: {
					this.onSetStateFacing(_data);
					break;
				}
				case 512: {
					this.onCompare(_data);
					break;
				}
				case 518: {
					this.onSetStateFrame(_data);
					break;
				}
				case 519: {
					this.onRunJump(_data);
					break;
				}
				default: {
					break;
				}
			}

		}

		/**
		 * Poll phase. A step ends only when the base class and this type's check both report done,
		 * and unknown types count as done here. Type 307 has no case, so turning toward the hero
		 * completes in one poll.
		 */
		public boolean runCommandStep(ActionData _data) {
			boolean baseDone = super.runCommandStep(_data);
			this.setStateChanged(false);
			boolean stepDone;
			switch (_data.type) {
				case 305: {
					stepDone = this.checkTimed(_data);
					break;
				}
				case 309: {
					stepDone = this.checkMoveToward(_data);
					break;
				}
				case 310: {
					stepDone = this.checkTween(_data);
					break;
				}
				case 501: {
					stepDone = this.checkWait(_data);
					break;
				}
				case 502: {
					stepDone = this.runWaitFacing(_data);
					break;
				}
				case 504: {
					stepDone = this.checkFinished(_data);
					break;
				}
				case 506: {
					stepDone = this.checkEndWait(_data);
					break;
				}
				case 512: {
					stepDone = this.checkAnimDone(_data);
					break;
				}
				case 518: {
					stepDone = this.moveXAndCheck(_data);
					break;
				}
				case 519: {
					stepDone = this.checkRunFacing(_data);
					break;
				}
				default: {
					stepDone = true;
				}
			}

			// A looping entry attacks on every poll, whether or not the step is done.
			if (this.currentEntry.loop) {
				this.performAttack(this.currentEntry.delay, this.currentEntry.priority, this.currentEntry.layer);
			}

			boolean result = stepDone & baseDone;
			this.checkIdle(result);
			return result;
		}

		/**
		 * The hit area is frame rect 0 of the view, tested against the hero; a null rect skips the
		 * attack for this poll.
		 */
		protected void performAttack(int _radius, int _speed, int _value) {
			Rect rect = this.view.getFrameRect(0);
			if (rect != null) {
				this.tryEnterWith(GameScreen.level.hero, rect, createLink(_speed, _value), null);
			}

		}

		private void onSetState(ActionData _data) {
			this.setState((byte) _data.args[0]);
		}

		private boolean checkFinished(ActionData _data) {
			boolean done = false;
			// Type 504 ends when the animation reaches its last frame.
			if (this.view.isLastFrame()) {
				return true;
			}
			return done;
		}

		/**
		 * Below phase2HpPercent the level is 2. For example, with max 200, phase1 50 and phase2
		 * 25, current 40 gives 4000, which is under both 10000 and 5000, so level 2. stateLevel is
		 * written only when it changes.
		 */
		protected byte updateState() {
			int current = this.pool.getValue();
			int max = this.pool.getMax();
			int level;
			// Thresholds are percentages: with max 200 and phase1HpPercent 50, current 100 or more gives
			// level 0.
			if (current * 100 >= max * this.info.phase1HpPercent) {
				level = 0;
			} else if (current * 100 >= max * this.info.phase2HpPercent) {
				level = 1;
			} else {
				level = 2;
			}

			if (level != this.stateLevel) {
				this.setStateLevel((byte) level);
			}

			return (byte) level;
		}

		public void setStateLevel(byte _level) {
			this.stateLevel = _level;
		}

		/**
		 * Type 506 sets the given state and then ends the fight in checkEndWait. restRule uses it
		 * with 25, and entry 4 is selected when life hits 0.
		 */
		public ActionData createFaceAction(byte _animId) {
			ActionData ret = new ActionData(506);
			ret.args = new int[1];
			ret.args[0] = _animId;
			ret.index = 3;
			return ret;
		}

		private void onSetStateFacing(ActionData _data) {
			this.setStateAndFacing((byte) _data.args[0], this.getFacing());
		}

		private boolean checkEndWait(ActionData _data) {
			if (this.view.isLastFrame()) {
				// Marking the actor active makes update return early and canBeHit report false
				// from now on. Experience and gold both scale with world.level.
				this.setActive(true);
				this.onCompleted();
				GameScreen.addRewardExp(Actor.expReward(this.world.level, DataManager.systemParamF));
				GameScreen.addRewardGold(Actor.goldReward(this.world.level, 20));
				return true;
			}
			return false;
		}

		abstract void onCompleted();

		/**
		 * Only args[0] is filled in. The step ends at the last frame of that state's animation.
		 */
		public ActionData createStateAction(byte _state) {
			ActionData ret = new ActionData(501);
			ret.args = new int[2];
			ret.args[0] = _state;
			ret.index = 3;
			return ret;
		}

		private void onWaitSet(ActionData _data) {
			this.setStateAndFacing((byte) _data.args[0], this.getFacing());
		}

		private boolean checkWait(ActionData _data) {
			boolean done = false;
			if (this.view.isLastFrame()) {
				done = true;
			}
			return done;
		}

		/**
		 * The args are the state, a poll limit, and a flag stored inverted: true becomes 0 and
		 * false becomes 1.
		 */
		public ActionData createTimedWait(byte _animId, int _data, boolean _flag) {
			ActionData ret = new ActionData(305);
			ret.args = new int[3];
			ret.args[0] = _animId;
			ret.args[1] = _data;
			ret.args[2] = _flag ? 0 : 1;
			ret.index = 3;
			return ret;
		}

		private void onTimedStart(ActionData _data) {
			this.setStateAndFacing((byte) _data.args[0], this.getFacing());
			this.elapsed = 0;
		}

		/**
		 * elapsed counts polls since onTimedStart, so a limit of 8 completes on the eighth poll.
		 * Before that, reaching the last frame either restarts the state or steps the view on,
		 * depending on args[2].
		 */
		private boolean checkTimed(ActionData _data) {
			boolean done = false;
			short limit = (short) _data.args[1];
			++this.elapsed;
			if (this.elapsed >= limit) {
				done = true;
			} else if (this.view.isLastFrame()) {
				if (_data.args[2] == 0) {
					this.setStateAndFacing((byte) _data.args[0], this.getFacing());
				} else {
					this.view.nextFrame();
				}
			}

			return done;
		}

		private void onCompare(ActionData _data) {
			// Type 512 sets state args[0]; checkAnimDone then waits for the last frame.
			byte state = (byte) _data.args[0];
			int heroX = GameScreen.level.hero.getX();
			if (this.getX() >= heroX) {
				int facing = 3;
			} else {
				int facing = 4;
			}

			this.setState(state);
		}

		private boolean checkAnimDone(ActionData _data) {
			boolean done = false;
			if (this.view.isLastFrame()) {
				done = true;
			}
			return done;
		}

		/**
		 * Type 307 has no args and no poll case, so it turns toward the hero and finishes at once.
		 */
		public ActionData createWaitRule() {
			ActionData ret = new ActionData(307);
			ret.index = 3;
			ret.args = new int[0];
			ret.index = 3;
			return ret;
		}

		private void onFaceTarget(ActionData _data) {
			this.faceToward(GameScreen.level.hero);
		}

		/**
		 * args[1] is a horizontal step applied on each poll. rotateRule uses hpBonus and aimRule
		 * uses dropBonus.
		 */
		public ActionData createFrameAction(byte _animId, int _data) {
			ActionData ret = new ActionData(518);
			ret.args = new int[2];
			ret.args[0] = _animId;
			ret.args[1] = _data;
			ret.index = 3;
			return ret;
		}

		private void onSetStateFrame(ActionData _data) {
			this.setState((byte) _data.args[0]);
		}

		private boolean moveXAndCheck(ActionData _data) {
			// The move is scaled by facing, so the same args[1] moves either way, and the step
			// ends at the last frame.
			this.moveX(Actor.scaleByDirection(_data.args[1], this.getFacing()));
			return this.view.isLastFrame();
		}

		public ActionData createJumpAction(byte _idx, int _args) {
			return createCommandSimple((short) 519, _idx, 0, _args);
		}

		private void onRunJump(ActionData _data) {
			// The jump target x is chosen again each time the step starts.
			_data.args[1] = this.pickX();
			this.runJump(_data);
		}

		// random x on the half of the viewport away from the hero
		private int pickX() {
			// 20-unit margins on each side. With tracker x 0 and width 240, left is 20, right 220
			// and middle 120; a hero at 150 gives a pick between 20 and 120.
			int left = Actor.tileMap.getTracker().getX() + 20;
			int right = Actor.tileMap.getTracker().getX() + Actor.tileMap.getTracker().getWidth() - 20;
			int middle = (left + right) / 2;
			if (GameScreen.level.hero.getX() > middle) {
				return Geometry.randomInt(left, middle);
			}
			return Geometry.randomInt(middle, right);
		}

		private boolean checkRunFacing(ActionData _data) {
			return this.runWaitFacing(_data);
		}

		/**
		 * The args are [speed, destination, state, offset]. args[1] starts at 0 and onMoveSide
		 * fills it in.
		 */
		public ActionData createAimAction(int _state, int _args, int _idx) {
			ActionData ret = new ActionData(310);
			ret.args = new int[4];
			ret.args[0] = _idx;
			ret.args[1] = 0;
			ret.args[2] = _state;
			ret.args[3] = _args;
			ret.index = 3;
			return ret;
		}

		public void onMoveSide(ActionData _data) {
			// The destination is computed once at start, so checkTween heads for a fixed x even if
			// the hero moves.
			_data.args[1] = this.computeTarget(GameScreen.level.hero, _data.args[3], _data.args[0]);
			this.setStateAndFacing((byte) _data.args[2], this.getFacing());
		}

		/**
		 * The offset is capped at the current distance. With the hero at 100, self at 125 and
		 * _data 40, the distance 25 becomes the offset; facing 3 then gives a destination of 125
		 * and a speed of -_speed. The signed speed goes to setTargetX.
		 */
		private int computeTarget(Movable _movable, int _data, int _speed) {
			this.faceToward(_movable);
			int targetX = _movable.getX();
			int distance = Math.abs(targetX - this.getX());
			if (distance < _data) {
				_data = distance;
			}

			int speed;
			int destination;
			if (this.getFacing() == 3) {
				speed = -_speed;
				destination = targetX + _data;
			} else {
				destination = targetX - _data;
				speed = _speed;
			}

			this.setTargetX(speed);
			return destination;
		}

		private boolean checkTween(ActionData _data) {
			// The third argument is true only when facing is 4.
			return this.tweenX(_data.args[1], true, this.getFacing() == 4);
		}

		/**
		 * The args are [speed, state, stop distance, 0]. followRule uses state 2, stopDistance and
		 * atkBonus.
		 */
		private ActionData createMoveAction(int _state, int _args, int _idx) {
			ActionData ret = new ActionData(309);
			ret.args = new int[4];
			ret.args[0] = _idx;
			ret.args[1] = _state;
			ret.args[2] = _args;
			ret.args[3] = 0;
			ret.index = 3;
			return ret;
		}

		private void onMoveToward(ActionData _data) {
			// Only the facing and speed side effects are used at start; the returned destination
			// is dropped.
			this.computeTarget(GameScreen.level.hero, _data.args[2], _data.args[0]);
			this.setStateAndFacing((byte) _data.args[1], this.getFacing());
		}

		private boolean checkMoveToward(ActionData _data) {
			Actor hero = GameScreen.level.hero;
			// Within args[2] of the hero the step is done. Otherwise the destination is recomputed
			// on every poll, so the actor tracks a moving hero.
			if (this.distanceX(hero) <= _data.args[2]) {
				return true;
			}
			this.tweenX(this.computeTarget(hero, _data.args[2], _data.args[0]), true, this.getFacing() == 4);
			return false;
		}

		private int distanceX(Movable _movable) {
			return Math.abs(_movable.getX() - this.getX());
		}

		/**
		 * During the intro every hit lands. Otherwise only an alive, inactive actor is hittable:
		 * always during a cutscene, and else per the current entry's enabled flag.
		 */
		public boolean canBeHit(Hit _hit) {
			if (GameScreen.getInstance().isIntroPlaying()) {
				return true;
			}
			if (!this.isActive() && this.isAlive()) {
				if (GameScreen.getInstance().isCutscene()) {
					return true;
				}
				return this.currentEntry.enabled;
			}
			return false;
		}

		/**
		 * Takes the damage from the pool; while input is allowed it keeps at least 1 and only shows
		 * state 24.
		 */
		public void takeDamage(int _idx) {
			this.pool.subtract(_idx);
			if (this.pool.getValue() < 0) {
				this.pool.subtract(0);
			}

			// Intro hits keep the actor alive and only play state 24, without changing entries.
			if (GameScreen.getInstance().isIntroPlaying()) {
				if (this.pool.getValue() <= 0) {
					this.pool.setValue(1);
				}

				this.setState((byte) 24);
				return;
			}

			// update clears finished once the next chain completes.
			this.finished = true;
			// Exactly 0 selects entry 4, whose 506 step plays out the defeat and grants rewards.
			if (this.pool.getValue() == 0) {
				this.selectEntry(4);
			} else {
				GameScreen.setFocus(this);
				++this.turnCount;
				this.onEntryChanged();
				this.updateState();
			}
		}

		/**
		 * Subclasses may override this; by default a hit switches to the attack entry 3.
		 */
		protected void onEntryChanged() {
			this.selectEntry(3);
		}

		/**
		 * Passing is allowed only while alive, inactive and during the intro.
		 */
		public boolean canPass(Hit _hit) {
			if (this.isAlive() && !this.isActive()) {
				return GameScreen.getInstance().isIntroPlaying();
			}
			return false;
		}

		/**
		 * Maps states to view sequences. States 61 and 125 share sequence 12, and 70 and 101 share
		 * 8. State 70 also fires a missile 10 above the top, in the current facing. Unmapped
		 * states keep the current sequence.
		 */
		public void applyState(byte _state, byte _animationId) {
			switch (_state) {
				case 1: view.setSequence(0); break;
				case 2: view.setSequence(1); break;
				case 3: view.setSequence(6); break;
				case 4: view.setSequence(7); break;
				case 5: view.setSequence(9); break;
				case 6: view.setSequence(10); break;
				case 14: view.setSequence(2); break;
				case 24: view.setSequence(3); break;
				case 25: view.setSequence(4); break;
				case 27: view.setSequence(5); break;
				case 61: case 125: view.setSequence(12); break;
				case 70: {
					GameScreen.level.createMissile(1100001, 0, this.getFacing(), this.getX(), this.getTopY() - 10);
					view.setSequence(8);
					break;
				}
				case 73: view.setSequence(11); break;
				case 101: view.setSequence(8); break;
				default: break;
			}

			this.setAnimationAlt(_animationId);
		}

		/**
		 * Life; its max comes from stat 8 in onEnd.
		 */
		protected Resource pool;
		protected ActionData moveRule;
		protected ActionData attackRule;
		protected ActionData restRule;
		protected ActionData waitRule;
		protected ActionData followRule;
		protected ActionData patrolRule;
		protected ActionData healRule;
		protected ActionData rotateRule;
		protected ActionData aimRule;
		protected ActionData guardRule;
		protected ActionData spawnRule;
		protected ActionData idleRule;
		protected ActionData turnRule;
		protected ActionData pauseRule;
		protected ActionData stopRule;
		/**
		 * The entry whose chain update runs; it is replaced by selectEntry.
		 */
		protected StateConfig currentEntry;
		protected int frameCount;
		public BossType info;
		/**
		 * Counts hits that do not kill, outside the intro.
		 */
		protected int turnCount;
		/**
		 * HP phase from updateState: 0, 1 or 2.
		 */
		public byte stateLevel;
		/**
		 * Grid position applied in onEnd.
		 */
		public short startX;
		public short startY;
		/**
		 * Facing passed with state 1 in onEnd.
		 */
		public byte startState;
		public boolean finished;
		public boolean acting;
		/**
		 * Poll counter for type 305 steps; onTimedStart resets it.
		 */
		public int elapsed;
		public int stopDistance;
		/**
		 * StateConfig entries keyed by stateId.
		 */
		private IntMap entries;
	}
