/*
 * Tree node with a fixed-size child array whose slots stay null until setChild, and one child
 * marked active by select. state is 0 after select, 1 after setStateActive and 2 after
 * setStateDone; the node never reads its other fields itself.
 */
package app.ui;

public final class TreeNode
{
	public short type;
	public short nextChild;
	public int[] values;
	public boolean visible;
	public TreeNode[] children;
	public short activeChild;
	public byte state;
	
	public TreeNode() {}
	
	public TreeNode(int type) {
		this.type = (short) type;
	}
	
	public static TreeNode createWithChildren(int childCount)
	{
		TreeNode node = new TreeNode();
		node.children = new TreeNode[childCount];
		return node;
	}
	
	public void setChild(int slot, TreeNode child) {
		children[slot] = child;
	}
	
	public TreeNode getActiveChild() {
		return children[activeChild];
	}
	
	public void select(int childIndex)
	{
		activeChild = (short) childIndex;
		state = 0;
	}
	
	public void setStateActive() {
		state = 1;
	}
	
	public void setStateDone() {
		state = 2;
	}
}
