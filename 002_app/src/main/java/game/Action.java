package game;

import app.ui.TreeNode;

public class Action {
    public int id;
	public TreeNode root;
	public boolean checkedHit;
	public boolean uncheckedHit;
	public int hitDelay;
	public int hitDamage;
	public boolean vulnerable;
	/**
	 * -1 marks an action with no code set; vulnerable is true for every new instance.
	 */
	public byte actionCode = -1;
	{
		vulnerable = true;
	}
}
