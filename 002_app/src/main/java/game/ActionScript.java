/*
 * Runs a scripted actor as a state machine in which each state is an Action keyed by id in a
 * Hashtable, with a root TreeNode whose children are copies of prototype nodes chained through
 * nextChild. On each update, processNode executes the active child once by type and then evaluates
 * it every later tick until it passes, after which the next child is selected. When the last child
 * passes, advanceState picks the next state. While a child is being evaluated, contact hits from
 * the current state are applied to the player. load must run before start, and start before
 * update: the nodes and states read speed, stage, level and countUp, and update needs current to
 * be set.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import app.ui.GameCanvas;
import app.ui.Rect;
import app.ui.TileMap;
import app.ui.TreeNode;
import javax.microedition.lcdui.Graphics;

public class ActionScript extends Actor {
	/**
	 * Prototype nodes built by initNodes; copyNode hands each state the same values array, so a
	 * write such as lockNode's to values[1] is seen through every copy.
	 */
	protected TreeNode startNode;
	protected TreeNode pauseNode;
	protected TreeNode endNode;
	protected TreeNode idleNode;
	protected TreeNode moveNode;
	protected TreeNode waitNode;
	protected TreeNode menuNode;
	protected TreeNode itemNode;
	protected TreeNode callNode;
	protected TreeNode attackNode;
	
	/**
	 * Null until start calls enterState, so runCurrentState cannot run before start.
	 */
	protected Action current;
	
	/**
	 * Integer state id to Action; enterState with an id that was never put stores null, and the
	 * following select call throws NullPointerException.
	 */
	private Hashtable stateMap;
	
	public short originX;
	public short originY;
	public byte speed;
	/**
	 * Read as tile coordinates in load and converted to pixels there.
	 */
	public short targetX;
	public short targetY;
	
	public int timeLimit;
	public short flags;
	
	public boolean moved = false;
	public boolean paused = false;
	
	/**
	 * Raised by countDownNode on each evaluation and cleared only by resetAndJump.
	 */
	public int counter;
	
	public int countUp;
	
	public int level = 1;
	
	/**
	 * The last actionCode other than -1 seen on the current state, refreshed every update.
	 */
	public byte lastDo;
	
	public ScriptTrack stage;
	
	// Counts updates; once it reaches idleThreshold the next
	// state switch enters state 32 instead of state 31
	private int idleTicks;
	public int idleThreshold = 100;
	
	/**
	 * Tick count for countUpAndCheck, cleared when a type 8 node executes; all nodes share it.
	 */
	private int range;
	/**
	 * Overwrites state.id with the key so that the map key and the id read by advanceState always
	 * agree; a repeated id replaces the earlier state.
	 */
	protected void putState(int id, Action state) {
		state.id = id;
		Integer key = new Integer(id);
		stateMap.put(key, state);
	}

	public ActionScript() {
		this.stateMap = new Hashtable();
		this.type = 3;
	}
	/**
	 * select(0) restarts the chain at its first child, even when re-entering the same state.
	 */
	public void enterState(int index) {
		Integer key = new Integer(index);
		this.current = ((Action)this.stateMap.get(key));
		this.current.root.select(0);
	}

	protected Action createState(int id) {
		Action state = new Action();
		state.id = id;
		return state;
	}

	protected void bindNode(Action state, TreeNode node) {
		state.root = node;
	}

	protected void setStateOptions(Action state, boolean checkedHit, boolean uncheckedHit, int hitDelay, int hitDamage) {
		state.checkedHit = checkedHit;
		state.uncheckedHit = uncheckedHit;
		state.hitDelay = hitDelay;
		state.hitDamage = hitDamage;
	}

	protected void setVulnerable(Action state, boolean vulnerable) {
		state.vulnerable = vulnerable;
	}

	/**
	 * initNodes must precede buildStates because the builders copy the prototypes, and stage must
	 * already be set by load for startFacing and the contact values; hp is refilled and the actor
	 * begins in state 1.
	 */
	public void start() {
		initNodes();
		buildStates();
		
		this.hp = this.hpMax;
		
		setAction((byte)1, this.speed);
		
		setFacing((byte) this.stage.startFacing);
		setPosition(this.originX, this.originY);
		reset();
		enterState(1);
	}
	/**
	 * idleTicks counts every live update, not only those that finish a state, so the threshold
	 * measures time.
	 */
	public void update() {
		if (this.dead) {
			return;
		}
		runCurrentState();
		this.idleTicks++;
	}

	/**
	 * With a null root, execute stays false and the state never advances; moved and paused are
	 * cleared only when a state finishes.
	 */
	private void runCurrentState() {
		tick();
		
		boolean execute = false;
		if (this.current.root != null) {
			execute = processNode(this.current.root);
			if (this.current.actionCode != -1) {
				this.lastDo = this.current.actionCode;
			}
		}
		if (!execute) {
			return;
		}
		advanceState();
		this.moved = false;
		this.paused = false; // Reset paused flag
	}
	/**
	 * Switches to the next state once the current one has finished
	 */
	protected void advanceState() {
		// With idleThreshold 100, a finished state 1, 5, 31 or 32 enters 31 until idleTicks
		// reaches 100; the next finish then enters 32 and restarts the count. Finishing state 6
		// kills the actor and ends the turn; any other id leaves current unchanged.
		switch (this.current.id) {
			case 1:
			case 5:
			case 31:
			case 32:
				if (idleTicks >= idleThreshold) {
					idleTicks=0;
					enterState(32);
				} else {
					enterState(31);
				}
				break;
			case 6:
				this.dead = true;
				finishTurn();
				break;
		}
	}
	protected void buildStates() {
		//	State: Start
		buildStartState();
		
		// State: Pause
		buildPauseState();
		
		// State: End
		buildEndState();
		
		// State: Walk
		buildMoveState();
		
		// State: Attack
		buildAttackState();
	}
		
		private void buildStartState() {
			Action state = createState(1);
			bindNode(state, combineNodes(new TreeNode[] {
				this.startNode
			}));
			setVulnerable(state, true);
			
			putState(1, state);
		}

		private void buildPauseState() {
			Action state = createState(5);
			bindNode(state, combineNodes(new TreeNode[] {
				this.pauseNode
			}));
			setVulnerable(state, true);
			
			putState(5, state);
		}

		private void buildEndState() {
			Action state = createState(6);
			bindNode(state, combineNodes(new TreeNode[] {
				this.endNode
			}));
			setVulnerable(state, false);
			
			putState(6, state);
		}

		/**
		 * Children run as move, idle, menu, then item; checkedHit makes every evaluation apply the
		 * stage's contact delay and damage, and vulnerability keeps Action's default.
		 */
		private void buildMoveState() {
			Action state = createState(31);
			bindNode(state, combineNodes(new TreeNode[] {
				this.moveNode,
				this.idleNode,
				this.menuNode,
				this.itemNode
			}));
			setStateOptions(state, true, false, this.stage.contactDelay, this.stage.contactDamage);
			
			putState(31, state);
		}

		/**
		 * Same contact options as the move state, but not vulnerable, so onHit ignores damage
		 * while it is active.
		 */
		private void buildAttackState() {
			Action state = createState(32);
			bindNode(state, combineNodes(new TreeNode[] {
				this.idleNode,
				this.callNode,
				this.attackNode
			}));
			setStateOptions(state, true, false, this.stage.contactDelay, this.stage.contactDamage);
			setVulnerable(state, false);
			
			putState(32, state);
		}

 /**
  * Every source is copied, so one prototype can sit in several states, each with its own
  * nextChild.
  */
 public TreeNode combineNodes(TreeNode[] source) {
		int size = source.length;
		TreeNode node = TreeNode.createWithChildren(size);
		for (int i = 0; i < size; i++) {
			linkNode(node, source[i], i, size);
		}
		return node;
	}

	/**
	 * The nextChild field stores the index of the next child to select. For a size of 3 the values are
	 * 1, 2, -1. Because -1 is out of range, processNode reports done after the last child.
	 */
	private static void linkNode(TreeNode node, TreeNode source, int index, int size) {
		TreeNode childNode = copyNode(source);
		if (index == size - 1) {
			childNode.nextChild = -1; // Mark as leaf/end node
		} else {
			childNode.nextChild = (short)(index + 1);
		}

		node.setChild(index, childNode);
	}

	/**
	 * Only type and the values reference are copied; the array itself is shared.
	 */
	private static TreeNode copyNode(TreeNode source) {
		TreeNode node = new TreeNode();
		node.values = source.values;
		node.type = source.type;

		return node;
	}
	/**
	 * Reads 30 bytes: nine shorts (id, stage id, origin x and y, speed, hp, countUp, target x and
	 * y), one int timeLimit, then flags, level and two discarded shorts. Speed is cut to a byte,
	 * so 300 becomes 44.
	 */
	public void load(DataInputStream dataInput) throws IOException {
		this.id = dataInput.readShort();
		
		short num = dataInput.readShort();

		this.stage = GameMain.getInstance().findById(num);
		

		this.originX = dataInput.readShort();
		this.originY = dataInput.readShort();
		
		this.speed = (byte)dataInput.readShort();
		
		this.hpMax = this.hp = dataInput.readShort();
		
		this.countUp = dataInput.readShort();
		
		this.targetX = dataInput.readShort();
		this.targetY = dataInput.readShort();
		
		this.timeLimit = dataInput.readInt();
		
		this.flags = dataInput.readShort();
		
		this.targetX = (short)TileMap.tileToPixelX(this.targetX);
		this.targetY = (short)TileMap.tileToPixelY(this.targetY);
		
		this.level = dataInput.readShort();
		
		dataInput.readShort();
		dataInput.readShort();
	}
	/**
	 * Plain nodes are type 1 with values [v, 0], the timed node is type 11 [v, dir], counter nodes
	 * are type 7 [v3, v1, v2, 0], the empty node is type 10 with no values, and the single node is
	 * type 4 [v]. level and countUp are copied in here, so later changes to them do not reach the
	 * nodes.
	 */
	public void initNodes() {
		this.startNode = createPlainNode((byte)1);
		this.menuNode = createPlainNode((byte)72);
		this.itemNode = createPlainNode((byte)73);
		this.callNode = createPlainNode((byte)81);
		this.attackNode = createTimedNode((byte)82, 3);
		this.moveNode = createCounterNode(3, this.level, this.countUp);
		this.idleNode = createEmptyNode();
		this.endNode = createSingleNode((byte)25);
		this.pauseNode = createPlainNode((byte)24);
		this.waitNode = createCounterNode(2, this.level, 48);
	}
	/**
	 * Called once when a child becomes active; a type with no case does nothing.
	 */
	public void executeNode(TreeNode node) {
		switch (node.type) {
		case 1: 
			jumpTo(node);
			break;
		case 2: 
			setTimerBranch(node);
			break;
		case 3: 
			triggerEvent(node);
			break;
		case 4: 
			jumpToArg(node);
			break;
		case 5: 
			chooseBranch(node);
			break;
		case 6: 
			lockNode(node);
			break;
		case 7: 
			applyOffset(node);
			break;
		case 8: 
			resetCounter(node);
			break;
		case 9: 
			resetAndJump(node);
			break;
		case 10: 
			resetCursor(node);
			break;
		case 11: 
			triggerBranch(node);
		}
	}

	/**
	 * Runs every tick while a child is in phase 1. The empty type 10 and unknown types default to
	 * true, so they pass on their first evaluation. checkedHit takes precedence over uncheckedHit,
	 * and only the checked path skips a null rect.
	 */
	public boolean evaluateNode(TreeNode node) {
        setBusy(false);
		
        boolean result = true;
        switch (node.type) {
            case 1:
                result = isIdleReady(node);
                break;
            case 2:
                result = checkTimedBranch(node);
                break;
            case 3:
                result = isReady(node);
                break;
            case 4:
                result = waitForCondition(node);
                break;
            case 5:
                result = isGoReady(node);
                break;
            case 6:
                result = checkFlagsNode(node);
                break;
            case 7:
                result = waitUntilDistance(node);
                break;
            case 8:
                result = countUpAndCheck(node);
                break;
            case 9:
                result = countDownNode(node);
                break;
            case 11:
                result = pushEvent(node);
        }
		
		int[] contactHit = Actor.makeContactHit(this.current.hitDelay, this.current.hitDamage);
		if (this.current.checkedHit) {
			broadcastTargets(contactHit);
		} else if (this.current.uncheckedHit) {
			Actor.applyContactHit(this, GameMain.getInstance().player, this.input.getRect(0), contactHit);
		}
		setResult(result);
		return result;
	}
	private void broadcastTargets(int[] contactHit) {
		Rect activeRect = this.input.getRect(0);
		if (activeRect != null) {
			Actor.applyContactHit(this, GameMain.getInstance().player, activeRect, contactHit);
		}
	}
	private void triggerEvent(TreeNode node) {
		setAction((byte)node.values[0]);
	}
	/**
	 * Passes once the input sequence has ended.
	 */
	private boolean isReady(TreeNode node) {
		boolean result = false;
		if (this.input.isEnded()) {
			result = true;
		}
		return result;
	}
	public TreeNode createSingleNode(byte value) {
		TreeNode node = new TreeNode(4);
		node.values = new int[1];
		node.values[0] = value;

		return node;
	}
	private void jumpToArg(TreeNode node) {
		setAction((byte)node.values[0], this.facing);
	}
	/**
	 * When the sequence ends, action 27 starts, which onAction maps to the stage's params[8]
	 * sequence.
	 */
	private boolean waitForCondition(TreeNode node) {
		if (this.input.isEnded()) {
			setAction((byte)27, this.facing);
			return true;
		}
		return false;
	}
	protected void finishTurn() {
		GameScreen.getInstance().setState((byte)20);
		GameMain.getInstance().player.resetState();
	}
	public TreeNode createPlainNode(byte value) {
		TreeNode node = new TreeNode(1);
		int[] vars = new int[2];
		vars[0] = value;
		node.values = vars;

		return node;
	}
	public void jumpTo(TreeNode node) {
		setAction((byte)node.values[0], this.facing);
	}
	public boolean isIdleReady(TreeNode node) {
		boolean result = false;
		if (this.input.isEnded()) {
			result = true;
		}
		return result;
	}
	private void resetAndJump(TreeNode node) {
		setAction((byte)node.values[0], this.facing);
		this.counter = 0;
	}
	/**
	 * Passes once counter reaches values[1]; until then, each ended sequence replays action
	 * values[0]. With values[1] at 3 and counter at 0, it passes on the third evaluation.
	 */
	private boolean countDownNode(TreeNode node) {
		boolean result = false;
		this.counter += 1;
		short th = (short)node.values[1];
		if (this.counter >= th) {
			result = true;
		} else if (this.input.isEnded()) {
			setAction((byte)node.values[0], this.facing);
		}
		return result;
	}
	/**
	 * Facing 3 when this actor is at or beyond the player's posX, otherwise 4.
	 */
	public void chooseBranch(TreeNode node) {
		byte db = (byte)node.values[0];
		
		short p_x = GameMain.getInstance().player.posX;
		byte dir;
		if (this.posX >= p_x) {
			dir = 3;
		} else {
			dir = 4;
		}
		setAction(db, dir);
	}
	public boolean isGoReady(TreeNode node) {
		return this.input.isEnded();
	}
	public TreeNode createTimedNode(byte value, int dir) {
		TreeNode node = new TreeNode(11);
		node.values = new int[2];
		node.values[0] = value;
		node.values[1] = dir;

		return node;
	}
	private void triggerBranch(TreeNode node) {
		setAction((byte)node.values[0]);
	}
	/**
	 * The timer is reset from rangeFor on every evaluation, not only once.
	 */
	private boolean pushEvent(TreeNode node) {
		boolean result = false;

		setTimer(rangeFor(node.values[1], this.facing));
		if (this.input.isEnded()) {
			result = true;
		}
		return result;
	}
	public TreeNode createEmptyNode() {
		TreeNode node = new TreeNode(10);
		node.values = new int[0];

		return node;
	}
	public void resetCursor(TreeNode node) {
		faceTowards(GameMain.getInstance().player);
	}
	/**
	 * Stores the target x in values[1], where checkFlagsNode's moveBy reads it during evaluation.
	 */
	public void lockNode(TreeNode node) {
		node.values[1] = computeTarget(GameMain.getInstance().player, node.values[3], node.values[0]);
		setAction((byte)node.values[2], this.facing);
	}
	/**
	 * faceTowards runs first, so the branch uses the new facing. Actor at x 100, offset 20, opcode
	 * 4, facing 3: moveOffset becomes -4 and 80 is returned.
	 */
	private int computeTarget(Actor actor, int offset, int opcode) {
		int x = 0;
		int dx;
		faceTowards(actor);
		short actorX = actor.posX;
		if (this.facing == 3) {
			dx = -opcode;
			x = actorX - offset;
		} else {
			dx = opcode;
			x = actorX + offset;
		}
		this.moveOffset = dx;
		return x;
	}
	public boolean checkFlagsNode(TreeNode node) {
		return moveBy(node.values[1], true, this.facing == 4);
	}
	public TreeNode createCounterNode(int v1, int v2, int v3) {
		TreeNode node = new TreeNode(7);
		int[] vars = new int[4];
		vars[0] = v3;
		vars[1] = v1;
		vars[2] = v2;
		vars[3] = 0;
		node.values = vars;

		return node;
	}
	/**
	 * For moveNode with level 1 and countUp 5, this faces the player, sets moveOffset to ±5 and
	 * starts action 3.
	 */
	public void applyOffset(TreeNode node) {
		computeTarget(GameMain.getInstance().player, node.values[2], node.values[0]);
		setAction((byte)node.values[1], this.facing);
	}
	/**
	 * Passes once the horizontal gap is at or below values[2]; otherwise it steps toward a point
	 * offset by values[2] from the player.
	 */
	public boolean waitUntilDistance(TreeNode node) {
		Skill actor = GameMain.getInstance().player;
		if (distanceTo(actor) <= node.values[2]) {
			return true;
		}
		moveBy(computeTarget(actor, node.values[2], node.values[0]), true, this.facing == 4);
		
		return false;
	}
	public void resetCounter(TreeNode node) {
		this.range = 0;
	}
	/**
	 * With values[0] at 3 and range cleared, evaluations one to three fail and the fourth passes.
	 */
	public boolean countUpAndCheck(TreeNode node) {
		this.range += 1;
		boolean result = false;

		// node.values[0] = -1 means use player input instead of counter
		// positive value = use counter threshold
		if (node.values[0] == -1) {
			if (this.input.isEnded()) {
				result = true;
			}
		} else if (this.range > node.values[0]) {
			result = true;
		}
		return result;
	}
	/**
	 * Horizontal distance only; y is ignored.
	 */
	private int distanceTo(Actor actor) {
		short x = actor.posX;
		int dx = Math.abs(x - this.posX);
		
		return dx;
	}
	/**
	 * Dead or not alive gives false; otherwise the current state's flag decides.
	 */
	public boolean isVulnerable() {
		if (!this.dead)
			if (isAlive()) {
				return this.current.vulnerable;
			}
		return false;
	}
	/**
	 * Maps each action code to an input sequence index, then applies the source flag for every
	 * value, including those with no case.
	 */
	public void onAction(byte value, byte source) {
		switch (value) {
		case 1: 
			this.input.playSequence(0);
			break;
		case 2: 
			this.input.playSequence(7);
			break;
		case 3: 
			this.input.playSequence(1);
			break;
		case 24: 
			this.input.playSequence(6);
			break;
		case 25: 
			this.input.playSequence(7);
			break;
		case 27: 
			this.input.playSequence(stage.params[8]);
			break;
		case 72: 
			this.input.playSequence(2);
			break;
		case 73: 
			this.input.playSequence(3);
			break;
		case 81: 
			this.input.playSequence(4);
			break;
		case 82: 
			this.input.playSequence(5);
		}
		applyFlag(source);
	}
	/**
	 * The 60-pixel bar is centred horizontally and drawn 10 pixels above the bottom; with centerX
	 * 120 it starts at x 90.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		
		if (!isAlive()) {
			return;
		}
		int width = 60;
		GameMain.drawHBar(g, GameCanvas.centerX - width / 2, GameCanvas.screenHeight - 10, width,
				this.hp, this.hpMax, 
				GameMain.healthColors, 8421504, 16777215, false);
	}
	/**
	 * Damage counts only while vulnerable. hp is clamped to 0 and state 6 is entered, which is not
	 * vulnerable, so later hits are ignored.
	 */
	public void onHit(int damage) {
		if (isVulnerable()) {
			this.hp -= damage;
			
			onDamaged(damage);
			
			this.moved = true;
			
			if (this.hp <= 0) {
				this.hp = 0;
				enterState(6);
			} else {
				setAction((byte)24);
			}
		}
	}
	/**
	 * Runs one step of the node chain: executes the current child once,
	 * then evaluates it until it passes and moves on to the next child.
	 * Returns true when the last child has passed.
	 */
	protected boolean processNode(TreeNode node) {
		// After executing in phase 0, the local phase is still 0, so evaluation starts on the next
		// tick; phase 2 passes without evaluating. A pass counts only if the active child's type
		// did not change during this step, and phase returns to 0 for the next child.
		boolean done = false;
		TreeNode child = node.getActiveChild();
		// A child with type 0 or below ends the chain at once.
		if (child.type <= 0) {
			return true;
		}
		byte phase = node.state;
		if (phase == 0) {
			executeNode(child);
			node.setStateActive();
		}
		boolean passed = false;
		if (phase == 1) {
			passed = evaluateNode(child);
		} else if (phase == 2) {
			passed = true;
		}
		TreeNode after = node.getActiveChild();
		if (child.type == after.type && passed) {
			node.state = 0;
			short next = child.nextChild;
			if (next >= 0 && next < node.children.length) {
				node.select(next);
			} else {
				done = true;
			}
		}
		return done;
	}
	/**
	 * Picks facing 4 when posX is at most values[1], else 3; posX 50 with values[1] 80 gives 4. It
	 * also clears waitTicks.
	 */
	protected void setTimerBranch(TreeNode node) {
		short x = this.posX;
		int nd = node.values[1];
		
		int ds = node.values[2];
		byte action;
		if (x <= nd) {
			action = 4;
		} else {
			action = 3;
		}
		int dx = rangeFor(ds, action);
		setAction((byte)node.values[0], action);
		
		this.moveOffset = dx;
		this.waitTicks = 0;
	}
	protected boolean checkTimedBranch(TreeNode node) {
		return moveBy(node.values[1], true, this.facing == 4);
	}
	/**
	 * isBlocked, isTimerRunning and isPaused return false unconditionally.
	 */
	public boolean isBlocked() {
		return false;
	}
	public boolean isTimerRunning() {
		return false;
	}
	public boolean isPaused() {
		return false;
	}
}
