/*
 * Path-graph node read from a binary table; its id packs the tile position, and each edge pairs an
 * edge id with a neighbour key packed the same way.
 */
package game.battle;

import game.data.DataRecord;

import java.io.DataInputStream;

public class MapNode extends DataRecord {
	short[] edgeIds;
	int[] neighborKeys;

	public MapNode() {
	}

	public DataRecord newInstance() {
		return new MapNode();
	}

	public void readFrom(DataInputStream in) throws Exception {
		this.id = PathFinder.packKey(in.readShort(), in.readShort());
		short count = in.readShort();
		this.edgeIds = new short[count];
		this.neighborKeys = new int[count];

		for(int i = 0; i < count; ++i) {
			this.edgeIds[i] = in.readShort();
			short x = in.readShort();
			short y = in.readShort();
			this.neighborKeys[i] = PathFinder.packKey(x, y);
		}

	}
}
