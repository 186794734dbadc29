/*
 * Mutable action record with a short type code, an int argument array and progress fields, plus
 * boolean-to-int conversion helpers.
 */
package game.battle;

public final class ActionData {
	public short type;
	public short nextIndex;
	public int[] args;
	public int duration;
	public boolean done;
	public int value;
	public int index;

	public ActionData() {
	}

	public ActionData(int type) {
		this.type = (short)type;
	}

	public static int toInt(boolean b) {
		return b?1:0;
	}

	public static boolean toBool(int i) {
		return i != 0;
	}
}
