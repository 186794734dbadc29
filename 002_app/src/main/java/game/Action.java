package game;

import app.ui.TreeNode;

public class Action {
    public int value;
	public TreeNode event;
	public boolean active;
	public boolean enabled;
	public int delay;
	public int count;
	public boolean valid;
	/**
	 * -1 marks an action with no type set; valid is true for every new instance.
	 */
	public byte type = -1;
	{
		valid = true;
	}
}
