/*
 * Parses a binary sprite description, read big-endian through DataInputStream, into three short
 * tables: rects with four values each, frames, and sequences. Each frame or sequence row stores
 * its own length and counts in its first slots, followed by the payload, and the getters find
 * frame data by those fixed offsets. Every value is read as a 32-bit int and narrowed to short. If
 * reading throws, the exception is swallowed and the tables keep whatever was filled before the
 * failure.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class SpriteData
{
	short[][] sequences;
	int sequenceCount;
	short[][] frames;
	int frameCount;
	short[][] rects;
	int rectCount;
	
	public SpriteData(byte[] data) {
		load(data);
	}
	
	void load(byte data[])
	{
		DataInputStream in = null;
		try
		{
			in = new DataInputStream(new ByteArrayInputStream(data));
			// header fields, not used
			in.readInt();
			in.readByte();
			in.readByte();
			
			rectCount = in.readInt();
			rects = new short[rectCount][4];
			for (int i = 0; i < rectCount; i++)
			{
				rects[i][0] = (short) in.readInt();
				rects[i][1] = (short) in.readInt();
				rects[i][2] = (short) in.readInt();
				rects[i][3] = (short) in.readInt();
			}
			
			frameCount = in.readInt();
			frames = new short[frameCount][];
			for (int i = 0; i < frameCount; i++)
			{
				int partCount = in.readInt();
				int boxCount = in.readInt();
				int pointCount = in.readInt();
				// Row layout: slot 0 holds the length, slots 1-3 the part, box and point counts,
				// and slots 4-7 four bound values. Then come 4 shorts per part, 4 per box and 2
				// per point, so 2 parts, 1 box and 3 points give 8 + 8 + 4 + 6 = 26.
				int len = 8 + 4 * partCount + 4 * boxCount + 2 * pointCount;
				
				frames[i] = new short[len];
				frames[i][0] = (short) len;
				frames[i][1] = (short) partCount;
				frames[i][2] = (short) boxCount;
				frames[i][3] = (short) pointCount;
				frames[i][4] = (short) in.readInt();
				frames[i][5] = (short) in.readInt();
				frames[i][6] = (short) in.readInt();
				frames[i][7] = (short) in.readInt();
				
				int idx = 8;
				int j;
				for (j = 0; j < partCount; j++)
				{
					frames[i][0 + idx] = (short) in.readInt();
					frames[i][1 + idx] = (short) in.readInt();
					frames[i][2 + idx] = (short) in.readInt();
					frames[i][3 + idx] = (short) in.readInt();
					idx += 4;
				}
				
				for (j = 0; j < boxCount; j++)
				{
					frames[i][0 + idx] = (short) in.readInt();
					frames[i][1 + idx] = (short) in.readInt();
					frames[i][2 + idx] = (short) in.readInt();
					frames[i][3 + idx] = (short) in.readInt();
					idx += 4;
				}
				
				for (j = 0; j < pointCount; j++)
				{
					frames[i][0 + idx] = (short) in.readInt();
					frames[i][1 + idx] = (short) in.readInt();
					idx += 2;
				}
			}
			
			sequenceCount = in.readInt();
			sequences = new short[sequenceCount][];
			
			for (int i = 0; i < sequenceCount; i++)
			{
				int seqEntryCount = in.readInt();
				// Type 1 rows hold two values per entry and any other type holds one. Slots 0-3
				// hold the length, the entry count, the type and one value read before the
				// entries.
				byte seqType = in.readByte();
				
				int idx = 4;
				int len;
				if (seqType == 1) {
					len = 4 + seqEntryCount * 2;
				}
				else {
					len = 4 + seqEntryCount;
				}
				
				sequences[i] = new short[len];
				sequences[i][0] = (short) len;
				sequences[i][1] = (short) seqEntryCount;
				sequences[i][2] = seqType;
				sequences[i][3] = (short) in.readInt();
				
				int j;
				if (seqType == 1)
				{
					for (j = 0; j < seqEntryCount; j++)
					{
						sequences[i][idx] = (short) in.readInt();
						sequences[i][idx + 1] = (short) in.readInt();
						idx += 2;
					}
				}
				else
				{
					for (j = 0; j < seqEntryCount; j++)
					{
						sequences[i][idx] = (short) in.readInt();
						idx += 1;
					}
				}
			}
			
			if (in != null)
			{
				in.close();
				in = null;
			}
		}
		catch (Exception e)
		{
			return;
		}
	}
	
	public Rect getHitBox(int frame, int slot)
	{
		int base = 8;
		int partCount = frames[frame][1];
		// Boxes start right after the parts, four shorts each: with 2 parts, box slot 1 starts at
		// 8 + 8 + 4 = 20.
		int offset = base + (partCount << 2);
		
		offset += slot << 2;
		// Returns null once the slot's start lies at or past the end of the row.
		if (offset >= frames[frame].length) {
			return null;
		}
		
		short x = frames[frame][offset];
		short y = frames[frame][offset + 1];
		short w = frames[frame][offset + 2];
		short h = frames[frame][offset + 3];
		return new Rect(x, y, w, h);
	}
	
	public Rect getFrameBox(int frame)
	{
		// Slots 6 and 7 act as left and right and slots 4 and 5 as top and bottom, so the size is
		// each second value minus the first.
		short x = frames[frame][6];
		short y = frames[frame][4];
		int width = frames[frame][7] - frames[frame][6];
		int height = frames[frame][5] - frames[frame][4];
		return new Rect(x, y, width, height);
	}
}
