/*
 * Finds a route through the node graph loaded from the MapNode table by searching breadth-first on
 * node count, and turns the route's first hop into a world position. loadMapData must run before
 * findPath. findPath packs both tile positions into keys and returns a Vector of MapNodes from
 * start to end. It returns null when the start is not in the table or the end cannot be reached.
 * The search state lives in fields that are rebuilt on each call, so the shared instance serves
 * one search at a time.
 */
package game.battle;

import lib.engine.core.util.IntMap;
import game.GameScreen;
import game.actor2.Movable;
import game.data.DataManager;
import game.data.DataRecord;

import java.util.Vector;

public class PathFinder {
	private static PathFinder instance;
	private IntMap nodes = new IntMap();
	private Vector solutions;
	private Vector openPaths;
	private IntMap visited;

	private PathFinder() {
	}

	public static PathFinder getInstance() {
		if(instance == null) {
			instance = new PathFinder();
		}

		return instance;
	}

	private MapNode getNode(int key) {
		return (MapNode)nodes.get(key);
	}

	public void loadMapData() {
		DataManager.loadTable("/r15", "MapNode.std", this.nodes, new MapNode());
	}

	public Vector findPath(int startX, int startY, int endX, int endY) {
		int startKey = packKey(startX, startY);
		int endKey = packKey(endX, endY);
		return this.search(startKey, endKey);
	}

	// Breadth-first expansion of paths from the start node; returns the shortest path reaching the end node.
	private Vector search(int startKey, int endKey) {
		this.solutions = new Vector();
		this.openPaths = new Vector();
		this.visited = new IntMap();
		DataRecord startNode = this.getNode(startKey);
		if(startNode == null) {
			return null;
		} else {
			this.visited.put(startNode.id, startNode);
			Vector initialPath = new Vector();
			initialPath.addElement(startNode);
			this.openPaths.addElement(initialPath);

			// Each round expands the paths that were open when it began; new paths are appended
			// past index i and wait for the next round.
			do {
				int i = this.openPaths.size();

				while(--i >= 0) {
					Vector currentPath = (Vector)this.openPaths.elementAt(i);
					MapNode last = (MapNode)currentPath.lastElement();
					if(!this.isDeadEnd(currentPath, last)) {
						for(int j = 0; j < last.neighborKeys.length; ++j) {
							MapNode neighbor = this.getNode(last.neighborKeys[j]);
							if(neighbor != null) {
								this.extendPath(endKey, currentPath, j, neighbor);
							}
						}
					}

					// The expanded path is removed whether or not it produced any extensions.
					this.openPaths.removeElement(currentPath);
				}

				this.prunePaths(endKey);
			} while(this.openPaths.size() != 0);

			return this.pickShortest();
		}
	}

	/**
	 * Removes open paths that end at a node visited in an earlier round, then marks the ends of
	 * the surviving paths as visited, so each node is expanded only in its earliest round; several
	 * paths reaching the same new node in one round all survive.
	 */
	private void prunePaths(int endKey) {
		Vector endpoints = new Vector();
		int i = this.openPaths.size();

		while(--i >= 0) {
			Vector p = (Vector)this.openPaths.elementAt(i);
			DataRecord end = (MapNode)p.elementAt(p.size() - 1);
			if(this.visited.get(end.id) != null) {
				this.openPaths.removeElement(p);
			} else {
				endpoints.addElement(end);
			}

			if(end.id == endKey) {
				this.openPaths.removeElement(p);
				this.solutions.addElement(p);
			}
		}

		for(i = 0; i < endpoints.size(); ++i) {
			DataRecord n = (MapNode)endpoints.elementAt(i);
			this.visited.put(n.id, n);
		}

	}

	/**
	 * Fewest nodes wins; among equal lengths the earliest found stays, since only a strictly
	 * shorter candidate replaces it; with no solutions the result is null.
	 */
	private Vector pickShortest() {
		Vector shortest = null;

		for(int i = 0; i < this.solutions.size(); ++i) {
			Vector candidate = (Vector)this.solutions.elementAt(i);
			if(shortest == null) {
				shortest = candidate;
			} else if(shortest.size() > candidate.size()) {
				shortest = candidate;
			}
		}

		return shortest;
	}

	/**
	 * Copies the path so that sibling extensions of one path do not share a Vector; reaching the
	 * end node completes a solution instead of reopening the path.
	 */
	private void extendPath(int endKey, Vector path, int edgeIndex, MapNode node) {
		Vector ext = this.copyPath(path);
		ext.addElement(node);
		if(node.id == endKey) {
			this.solutions.addElement(ext);
		} else {
			this.openPaths.addElement(ext);
		}

	}

	/**
	 * A node with a single neighbour ends the path once that neighbour was visited or is not in the
	 * table, except at the start; a node with none always does.
	 */
	private boolean isDeadEnd(Vector path, MapNode node) {
		if(node.neighborKeys.length > 1) {
			return false;
		} else if(node.neighborKeys.length == 0) {
			return true;
		} else {
			DataRecord first = this.getNode(node.neighborKeys[0]);
			return path.size() > 1 && (first == null || this.visited.get(first.id) != null);
		}
	}

	private Vector copyPath(Vector src) {
		Vector copy = new Vector();

		for(int i = 0; i < src.size(); ++i) {
			copy.addElement(src.elementAt(i));
		}

		return copy;
	}

	/**
	 * Finds the edge of the first node that leads to the second, then returns the x and y of the
	 * level object of type 14 carrying that edge's id; a null path, a path under two nodes, no
	 * matching edge or no object each give {-1, -1}.
	 */
	public static final int[] firstStepIds(Vector path) {
		if(path == null) {
			return new int[]{-1, -1};
		} else if(path.size() < 2) {
			return new int[]{-1, -1};
		} else {
			MapNode from = (MapNode)path.elementAt(0);
			DataRecord to = (MapNode)path.elementAt(1);
			int matchIndex = -1;

			for(int edgeIdx = 0; edgeIdx < from.neighborKeys.length; ++edgeIdx) {
				if(from.neighborKeys[edgeIdx] == to.id) {
					matchIndex = edgeIdx;
					break;
				}
			}

			if(matchIndex < 0) {
				return new int[]{-1, -1};
			} else {
				short edgeId = from.edgeIds[matchIndex];
				Movable edge = GameScreen.level.findObjectByType(14, edgeId);
				return edge == null? new int[]{-1, -1}:new int[]{edge.getX(), edge.getY()};
			}
		}
	}

	/**
	 * Converts two tile indexes to a single int key.
	 */
	static final int packKey(int tileX, int tileY) {
		// Tile (12, 34) gives 12034; keys stay distinct only while tileY stays within 0..999.
		return tileX * 1000 + tileY;
	}
}
