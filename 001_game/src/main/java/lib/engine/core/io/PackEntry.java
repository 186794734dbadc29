package lib.engine.core.io;

import a.a.c.g.SpriteImage;

import javax.microedition.lcdui.Image;

/**
 * One file of a pack: its bytes, decoded on demand as an image.
 */
public class PackEntry
{
  private final byte[] data;

  public PackEntry(byte[] data)
  {
    this.data = data;
  }

  public byte[] getData()
  {
    return data;
  }

  public SpriteImage getImage()
  {
    return new SpriteImage(Image.createImage(data, 0, data.length));
  }

  /**
   * The PNG with its PLTE chunk replaced by the palette entry's bytes (RGB triplets), so one
   * picture is drawn in another set of colours.
   */
  public SpriteImage getImage(PackEntry palette)
  {
    byte[] colors = palette.getData();
    // chunks start after the 8-byte signature: length, type, data, crc
    for (int pos = 8; pos + 8 <= data.length; )
    {
      // A chunk takes 12 + len bytes: 4 for the length, 4 for the type, len of data and 4 for the
      // CRC.
      int len = readInt(data, pos);
      if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E')
      {
        // The size changes by the difference between the palettes. A 48-byte PLTE replaced by 96
        // bytes makes the PNG 48 bytes longer.
        byte[] png = new byte[data.length - len + colors.length];
        System.arraycopy(data, 0, png, 0, pos);
        writeInt(png, pos, colors.length);
        System.arraycopy(data, pos + 4, png, pos + 4, 4);
        System.arraycopy(colors, 0, png, pos + 8, colors.length);
        // The CRC covers the type and data but not the length field.
        writeInt(png, pos + 8 + colors.length, crc(png, pos + 4, colors.length + 4));
        System.arraycopy(data, pos + 12 + len, png, pos + 12 + colors.length, data.length - pos - 12 - len);
        return new SpriteImage(Image.createImage(png, 0, png.length));
      }
      pos += 12 + len;
    }
    // Without a PLTE chunk the picture is decoded unchanged.
    return getImage();
  }

  private static int readInt(byte[] b, int pos)
  {
    return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
  }

  private static void writeInt(byte[] b, int pos, int v)
  {
    b[pos] = (byte)(v >> 24);
    b[pos + 1] = (byte)(v >> 16);
    b[pos + 2] = (byte)(v >> 8);
    b[pos + 3] = (byte)v;
  }

  private static int crc(byte[] b, int off, int len)
  {
    // This is CRC-32 with the reflected polynomial, as PNG chunks require.
    int c = 0xffffffff;
    for (int i = off; i < off + len; i++)
    {
      c ^= b[i] & 0xff;
      for (int k = 0; k < 8; k++)
        c = (c & 1) != 0 ? (c >>> 1) ^ 0xedb88320 : c >>> 1;
    }
    return ~c;
  }
}
