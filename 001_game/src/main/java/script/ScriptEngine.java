package script;

import lib.engine.core.io.PackEntry;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Runs the .sse talk scripts of /r29. A script is a table of entry points followed by a list of
 * instructions; each call instruction names a method that ScriptCommands knows and carries its
 * arguments, which the commands read back through getInt and getString.
 *
 * Layout: short nEntries, nEntries x (short id, short first instruction); short nInstructions,
 * then per instruction a byte op:
 *   1 call: UTF method name, byte argc, argc x (byte tag: 0 int, 1 UTF string, 2 last result)
 *   2 jump to short index when the last result is 0
 *   3 jump to short index
 *   4 end
 * Entry id -1 is where a script starts when no branch is pending.
 */
public class ScriptEngine {
	/**
	 * Set by init to the engine initialised last; runBranch acts only on it.
	 */
	private static ScriptEngine active;
	private ScriptCommands commands;
	private Vector scripts;
	private int pendingId;
	private int current;
	private int result;
	/**
	 * Shared by every call and sized 8, so a call carries at most 8 arguments. getInt and
	 * getString read those of the call running now.
	 */
	private Object[] args = new Object[8];

	public void init() {
		scripts = new Vector();
		pendingId = -1;
		current = -1;
		active = this;
	}

	public void setCommands(ScriptCommands commands) {
		this.commands = commands;
	}

	public void bind(ScriptCommands commands) {
		this.commands = commands;
	}

	/**
	 * Returns the handle of the loaded script, or -1 when it cannot be read.
	 */
	public int loadScript(PackEntry entry) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry.getData()));
			int n = in.readShort();
			int[][] entries = new int[n][2];
			for (int i = 0; i < n; i++) {
				entries[i][0] = in.readShort();
				entries[i][1] = in.readShort();
			}
			n = in.readShort();
			Object[][] code = new Object[n][];
			for (int i = 0; i < n; i++) {
				code[i] = readInstruction(in);
			}
			scripts.addElement(new Object[] { entries, code });
			// Handles are indexes in load order. Nothing is added when reading fails.
			return scripts.size() - 1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	private Object[] readInstruction(DataInputStream in) throws Exception {
		int op = in.readByte();
		if (op == 1) {
			String name = in.readUTF();
			int argc = in.readByte();
			Object[] ins = new Object[2 + argc];
			ins[0] = new Integer(op);
			// Upper-cased so that lookup sees one spelling of each method name.
			ins[1] = name.toUpperCase();
			for (int i = 0; i < argc; i++) {
				int tag = in.readByte();
				// Any tag other than 0 or 1 is stored as null, which the run reads as the last
				// result.
				ins[2 + i] = tag == 0 ? (Object) new Integer(in.readInt()) : tag == 1 ? (Object) in.readUTF() : null;
			}
			return ins;
		}
		if (op == 2 || op == 3) {
			return new Object[] { new Integer(op), new Integer(in.readShort()) };
		}
		// Any other op keeps only its code and ends the run when reached.
		return new Object[] { new Integer(op) };
	}

	public void setPendingId(int id) {
		pendingId = id;
	}

	// the script that later branches run in
	public void playScript(int handle, int mode) {
		current = handle;
	}

	/**
	 * Runs the script from the entry of the pending id to its end; an unknown id runs nothing.
	 */
	public void runScript(int handle) {
		if (handle < 0 || handle >= scripts.size()) {
			return;
		}
		Object[] script = (Object[]) scripts.elementAt(handle);
		int[][] entries = (int[][]) script[0];
		Object[][] code = (Object[][]) script[1];
		int pc = -1;
		// There is no break, so when two entries share the id the later one wins. With no match pc
		// stays -1 and nothing runs.
		for (int i = 0; i < entries.length; i++) {
			if (entries[i][0] == pendingId) {
				pc = entries[i][1];
			}
		}
		// Reset so that a tag-2 argument or an op 2 reached before any setResult sees 0.
		result = 0;
		// A jump outside the code also ends the run.
		while (pc >= 0 && pc < code.length) {
			Object[] ins = code[pc++];
			switch (((Integer) ins[0]).intValue()) {
			case 1:
				for (int i = 2; i < ins.length; i++) {
					args[i - 2] = ins[i] == null ? new Integer(result) : ins[i];
				}
				commands.execute(commands.lookup((String) ins[1]), ins.length - 2);
				break;
			case 2:
				if (result == 0) {
					pc = ((Integer) ins[1]).intValue();
				}
				break;
			case 3:
				pc = ((Integer) ins[1]).intValue();
				break;
			default:
				pc = -1;
			}
		}
	}

	/**
	 * Runs branch id of the script last played (a talk choice picked in the quest panel).
	 */
	public static void runBranch(int id) {
		if (active != null) {
			active.setPendingId(id);
			// current stays -1 until playScript is called, and runScript ignores such a handle.
			active.runScript(active.current);
		}
	}

	public void setResult(int value) {
		result = value;
	}

	public String getString(int index) {
		return (String) args[index];
	}

	public int getInt(int index) {
		return ((Integer) args[index]).intValue();
	}
}
