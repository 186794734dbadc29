/*
 * Holds committed command lists and advances each of them on every runAll call. A list's current
 * command is started once, then polled until it reports done, and then the list jumps to that
 * command's nextIndex or finishes. Finished lists are dropped, and runAll returns true once
 * nothing is pending. Commands of type below 100 go to GameScreen; types 100 to 599 go to the
 * level object selected by index, duration and value.
 */
package script;

import game.GameScreen;
import game.battle.ActionData;
import game.battle.ItemList;

import java.util.Vector;

public final class ScriptQueue {
	private Vector pending;
	private static ScriptQueue instance;

	private ScriptQueue() {
		this.pending = new Vector();
	}

	public static ScriptQueue getInstance() {
		if (instance == null)
			instance = new ScriptQueue();
		return instance;
	}

	public void clear() {
		this.pending.removeAllElements();
	}

	public boolean runAll() {
		int idx = this.pending.size();
		// Walks from the newest list to the oldest.
		while (--idx >= 0) {
			ItemList list = (ItemList) this.pending.elementAt(idx);
			this.runOne(list);
			if (list.isDone())
				this.pending.removeElement(list);
			// A runAll nested in runOne may have removed lists, so go on below those still queued.
			if (idx > this.pending.size())
				idx = this.pending.size();
		}
		return this.pending.size() == 0;
	}

	private boolean runOne(ItemList list) {
		if (list == null)
			return true;
		ActionData current = list.getCurrent();
		// A type of zero or less counts as nothing to run.
		if (current.type <= 0)
			return true;
		byte state = list.getState();
		// State 0 starts the command; if it is done straight away, it is polled in this same call.
		if (state == 0) {
			this.dispatch(current);
			list.setStateSelected();
			if (current.done)
				state = 1;
		}
		boolean checked = false;
		if (state == 1) {
			checked = this.dispatchChecked(current, checked);
		}
		ActionData next = list.getCurrent();
		boolean changed = false;
		// A command type change means the command moved itself on; otherwise a passed step follows
		// the nextIndex link.
		if (current.type != next.type)
			changed = true;
		else if (checked) {
			short nextIdx = current.nextIndex;
			if (nextIdx < 0 || nextIdx >= list.size()) {
				list.setStateDone();
				return true;
			}
			list.setIndex(nextIdx);
			next = list.getCurrent();
			changed = true;
		}
		// When the list has moved on to a command already marked done, the whole queue runs again
		// at once instead of waiting for the next call.
		return changed && next.done ? this.runAll() : false;
	}

	private void dispatch(ActionData cmd) {
		switch (cmd.type / 100) {
		case 0:
			GameScreen.getInstance().runCommandData(cmd);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			GameScreen.level.getObject(cmd.index, cmd.duration, cmd.value).runCommand(cmd);
			break;
		}
	}

	/**
	 * Types outside 0 to 599 return the passed-in value unchanged, which runOne passes as false.
	 */
	private boolean dispatchChecked(ActionData cmd, boolean result) {
		switch (cmd.type / 100) {
		case 0:
			result = GameScreen.getInstance().isCommandDone(cmd);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			result = GameScreen.level.getObject(cmd.index, cmd.duration, cmd.value).runCommandStep(cmd);
			break;
		}
		return result;
	}

	public void enqueue(ItemList list) {
		this.pending.addElement(list);
	}
}
