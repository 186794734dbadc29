/*
 * Plays frame animations stored in a SpriteData and draws them by cutting parts out of one shared
 * image. The sequence index picks a row of data.sequences. Entry 1 of that row is the frame count,
 * and the entries from 4 on are frame ids, which frameIndex walks. Each sequence keeps its own
 * transform in sequenceStates. That transform is applied to drawn parts, boxes and points before
 * offsetX and offsetY are added.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
  /**
   * The row is a part's own flip and the column is the frame transform; each cell is the one
   * transform passed to the draw call, so flip 1 under transform 2 gives 3.
   */
  private static final int[][] transformTable = {
    {0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6},
    {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4},
    {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2},
    {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5, 6, 4, 3, 1, 2, 0}
  };
  private static final int[][] rotationTable = {
    {6, 5, 2, 1}, {7, 4, 3, 0}, {4, 7, 0, 3}, {5, 6, 1, 2},
    {1, 2, 5, 6}, {0, 3, 4, 7}, {3, 0, 7, 4}, {2, 1, 6, 5}
  };
  public Image image;
  public SpriteData data;
  /**
   * One transform per sequence, seeded from entry 3 of its row; setSequence leaves these alone, so
   * switching back to a sequence restores its state.
   */
  private int[] sequenceStates;
  public int offsetX;
  public int offsetY;
  public boolean visible = true;
  private int sequenceIndex;
  private int frameIndex;

  public AnimatedSprite(Image image, SpriteData data) {
    this.image = image;
    this.data = data;
    sequenceStates = new int[data.sequenceCount];
    for (int i = 0; i < data.sequenceCount; i++) {
      sequenceStates[i] = data.sequences[i][3];
    }
  }

  // shares the image and frames of source, with an animation state of its own
  public AnimatedSprite(AnimatedSprite source) {
    this(source.image, source.data);
  }

  public int getSequence() {
    return sequenceIndex;
  }

  public void setPosition(int x, int y) {
    offsetX = x;
    offsetY = y;
  }

  public void setSequence(int sequenceIndex) {
    this.sequenceIndex = sequenceIndex;
    frameIndex = 0;
  }

  public void setFrame(int frameIndex) {
    this.frameIndex = frameIndex;
  }

  public int getFrame() {
    return frameIndex;
  }

  public void setSequenceState(int state) {
    sequenceStates[sequenceIndex] = state;
  }

  public int getSequenceState() {
    return sequenceStates[sequenceIndex];
  }

  public void nextFrame() {
    // Wraps with a modulo, so with 4 frames frame 3 goes back to 0; a sequence with 0 frames
    // throws ArithmeticException.
    frameIndex = (frameIndex + 1) % getFrameCount();
  }

  public boolean isLastFrame() {
    return getFrame() == getFrameCount() - 1;
  }

  public void previousFrame() {
    // With one frame the index stays as it is; with 4 frames, frame 0 becomes (0 + 3) % 4 = 3.
    int count = getFrameCount();
    if (count > 1) {
      // Frames wrap to the last before 0.
      setFrame((frameIndex + count - 1) % count);
    }
  }

  public int getFrameId() {
    return data.sequences[sequenceIndex][4 + frameIndex];
  }

  public int getFrameCount() {
    return data.sequences[sequenceIndex][1];
  }

  public int[] getCellCoords(int index) {
    int frameId = getFrameId();
    // points follow the part and box entries of the frame record
    int pos =
        8
            + (data.frames[frameId][1] << 2)
            + (data.frames[frameId][2] << 2)
            + (index << 1);
    // Example: with entry 1 equal to 2 and entry 2 equal to 1, point 1 starts at 8 + 8 + 4 + 2 =
    // 22, with y at 23.
    short x = data.frames[frameId][pos];
    short y = data.frames[frameId][pos + 1];
    int[] coords = {x, y};
    // The point is transformed about the sprite origin and only then moved, so the offset itself
    // is never transformed.
    RenderUtil.transformPoint(coords, getSequenceState());
    coords[0] += offsetX;
    coords[1] += offsetY;
    return coords;
  }

  public Rect getFrameRect(int boxIndex) {
    return buildRect(getFrameId(), boxIndex);
  }

  public Rect buildRect(int frameId, int boxIndex) {
    Rect rect = data.getHitBox(frameId, boxIndex);
    if (rect == null) {
      return null;
    }
    rect.transform(getSequenceState());
    rect.translate(offsetX, offsetY);
    return rect;
  }

  public Rect getCurrentRect() {
    int frameId = getFrameId();
    Rect rect = data.getFrameBox(frameId);
    rect.transform(getSequenceState());
    rect.translate(offsetX, offsetY);
    return rect;
  }

  public void draw(Graphics graphics, int x, int y) {
    if (visible) {
      // Drawing uses the x, y passed in; offsetX and offsetY only affect the rectangles and points
      // computed above.
      drawFrame(graphics, getFrameId(), getSequenceState(), x, y);
    }
  }

  public void drawFrame(Graphics graphics, int frameId, int transform, int x, int y) {
    short count = data.frames[frameId][1];
    // 20 is Graphics.TOP | Graphics.LEFT, so rectX, rectY is the corner of each drawn region.
    int anchor = 20;
    Rect rect = new Rect();
    for (int part = 0; part < count; part++) {
      short rectId = data.frames[frameId][8 + (part << 2)];
      short px = data.frames[frameId][8 + (part << 2) + 1];
      short py = data.frames[frameId][8 + (part << 2) + 2];
      short flip = data.frames[frameId][8 + (part << 2) + 3];
      short srcX = data.rects[rectId][0];
      short srcY = data.rects[rectId][1];
      short srcW = data.rects[rectId][2];
      short srcH = data.rects[rectId][3];
      rect.set(0, 0, srcW, srcH);
      rect.transform(flip);
      rect.x = px;
      rect.y = py;
      rect.transform(transform);
      rect.translate(x, y);
      int rectX = rect.x;
      int rectY = rect.y;
      // combine the part's own transform with the frame transform
      int mapped = transformTable[flip][transform];
      RenderUtil.drawRegion(graphics, image, srcX, srcY, srcW, srcH, mapped, rectX, rectY, anchor);
    }
  }

  // a row of frames, laid out from the last element to the first, anchored as one block
  public void drawTiles(Graphics graphics, int[] frameIds, int x, int y, int gap, int anchor) {
    // Starting at minus gap gives n frames n - 1 gaps: widths 10 and 12 with gap 2 give -2 + 12 +
    // 14 = 24.
    int total = -gap;
    for (int k = 0; k < frameIds.length; k++) {
      total += data.getFrameBox(frameIds[k]).width + gap;
    }
    x = RenderUtil.alignX(x, total, anchor);
    for (int k = frameIds.length - 1; k >= 0; k--) {
      Rect box = data.getFrameBox(frameIds[k]);
      // Subtracting box.x puts the left edge of each frame's box at x, not its origin; frames here
      // are drawn untransformed.
      drawFrame(graphics, frameIds[k], 0, x - box.x, y);
      x += box.width + gap;
    }
  }
}
