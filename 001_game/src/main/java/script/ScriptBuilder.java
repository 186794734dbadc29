/*
 * Collects script commands into one list between begin and commit. commit then hands the list to
 * ScriptQueue and sets the game screen's next sub-state to 2. There is one shared builder, so only
 * one list is open at a time. begin must come before any append, and commit needs at least one
 * append. Each helper either fills a new ActionData with its type and arguments or asks GameScreen
 * or Actor for a prebuilt command, then appends it.
 */
package script;

import game.GameScreen;
import game.actor2.Actor;
import game.battle.ActionData;
import game.battle.ItemList;

public class ScriptBuilder {
	private static ScriptBuilder instance;
	private ItemList commands;
	private int count;

	public static ScriptBuilder getInstance() {
		if (instance == null) {
			instance = new ScriptBuilder();
		}
		return instance;
	}

	private ScriptBuilder() {
	}

	/**
	 * Calling begin again discards any list that has not been committed.
	 */
	public void begin(int maxCount) {
		this.commands = new ItemList(maxCount);
		this.count = 0;
	}

	/**
	 * Each command's nextIndex holds the index of the next slot, so commands chain in append order;
	 * the third append gets nextIndex 3.
	 */
	public void append(ActionData data) {
		this.commands.setItem(this.count, data);
		this.count++;
		data.nextIndex = (short) this.count;
	}

	public void commit() {
		// append pointed the last command's link one past the end; -1 ends the chain instead.
		// commands is cleared, so the next script needs a fresh begin.
		this.commands.getItem(this.count - 1).nextIndex = -1;
		ScriptQueue.getInstance().enqueue(this.commands);
		GameScreen.getInstance().setSubStateNext((byte) 2);
		this.commands = null;
	}

	public void appendType109(int arg0, int arg1, int arg2) {
		// Tile coordinates are converted to pixels before they are stored; index is fixed at 1 for
		// this command.
		arg0 = Actor.tileMap.toPixelX(arg0);
		arg1 = Actor.tileMap.toPixelY(arg1);
		ActionData cmd = new ActionData();
		cmd.type = 109;
		cmd.args = new int[3];
		cmd.args[0] = arg0;
		cmd.args[1] = arg1;
		cmd.args[2] = arg2;
		cmd.index = 1;
		this.append(cmd);
	}

	public void appendType133(int arg0, int arg1, int arg2, int arg3, int arg4) {
		// arg0 to arg2 go into index, duration and value, which ScriptQueue passes to
		// level.getObject to find the object that runs the command; arg3 and arg4 become its args.
		ActionData cmd = new ActionData(133);
		cmd.args = new int[2];
		cmd.args[0] = arg3;
		cmd.args[1] = arg4;
		cmd.index = arg0;
		cmd.duration = arg1;
		cmd.value = arg2;
		this.append(cmd);
	}

	public void appendType134(int arg0, int arg1, int arg2, int arg3) {
		// Uses the same object addressing as type 133, with one trailing argument.
		ActionData cmd = new ActionData(134);
		cmd.args = new int[1];
		cmd.args[0] = arg3;
		cmd.index = arg0;
		cmd.duration = arg1;
		cmd.value = arg2;
		this.append(cmd);
	}

	public void appendTalk(int arg0) {
		this.append(GameScreen.getInstance().scriptCommand(arg0));
	}

	public void appendType28(int arg0) {
		// Types below 100 are run by GameScreen itself once queued, not by a level object.
		ActionData cmd = new ActionData(28);
		cmd.args = new int[1];
		cmd.args[0] = arg0;
		this.append(cmd);
	}

	public void appendType30(int arg0, int arg1, int arg2, int arg3) {
		ActionData cmd = new ActionData(30);
		cmd.args = new int[4];
		cmd.args[0] = arg0;
		cmd.args[1] = arg1;
		cmd.args[2] = arg2;
		cmd.args[3] = arg3;
		this.append(cmd);
	}

	public void appendType31(int arg0) {
		ActionData cmd = new ActionData(31);
		cmd.args = new int[1];
		cmd.args[0] = arg0;
		this.append(cmd);
	}

	public void appendScreenAppear(int arg0, int arg1) {
		this.append(GameScreen.getInstance().waitCommand(arg0, arg1));
	}

	public void appendScreenDisappear(int arg0, int arg1) {
		this.append(GameScreen.getInstance().decreaseCommand(arg0, arg1));
	}

	public void appendFocusToObj(int arg0, int arg1, int arg2, int arg3) {
		this.append(GameScreen.getInstance().panToActorCommand(arg0, arg1, arg2, arg3));
	}

	public void appendFocusAtObj(int arg0, int arg1, int arg2) {
		this.append(GameScreen.getInstance().focusCommand(arg0, arg1, arg2));
	}

	public void appendFocusToPoint(int arg0, int arg1, int arg2) {
		this.append(GameScreen.getInstance().panCommand(arg0, arg1, arg2));
	}

	public void appendType32(int arg0, int arg1, int arg2, int arg3) {
		ActionData cmd = new ActionData(32);
		cmd.args = new int[4];
		cmd.args[0] = arg0;
		cmd.args[1] = arg1;
		cmd.args[2] = arg2;
		cmd.args[3] = arg3;
		this.append(cmd);
	}

	public void appendType33(int arg0, int arg1, int arg2) {
		ActionData cmd = new ActionData(33);
		cmd.args = new int[3];
		cmd.args[0] = arg0;
		cmd.args[1] = arg1;
		cmd.args[2] = arg2;
		this.append(cmd);
	}

	public void appendWait(int arg0) {
		this.append(GameScreen.getInstance().newFrameCountdown(arg0));
	}

	public void appendFlashScreen(int arg0) {
		this.append(GameScreen.getInstance().blinkCommand(arg0));
	}

	/**
	 * This command carries no arguments.
	 */
	public void appendType35() {
		this.append(new ActionData(35));
	}

	public void appendCreateStaticEffect(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
		this.append(GameScreen.getInstance().newCreateCommand(arg0, arg1, arg2, arg3, arg4, arg5));
	}

	public void appendSetObjUsable(int arg0, int arg1, int arg2, int arg3) {
		this.append(Actor.createCommandFull(arg0, arg1, arg2, arg3));
	}

	public void appendSetGameState(int arg0) {
		this.append(GameScreen.getInstance().newSwitchCommand(arg0));
	}

	public void appendType36(int arg0) {
		ActionData cmd = new ActionData(36);
		cmd.args = new int[1];
		cmd.args[0] = arg0;
		this.append(cmd);
	}
}
