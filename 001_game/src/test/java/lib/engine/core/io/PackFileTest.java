package lib.engine.core.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PackFileTest
{
  @Test
  public void entryIsTheResourceInThePackFolderAndAbsentIsNull()
  {
    PackFile pack = new PackFile("/r0");
    assertArrayEquals("abc".getBytes(), pack.getEntry("a.std").getData());
    assertNull(pack.getEntry("b.std"));
    PackEntry[] entries = pack.getEntries(new String[] { "b.std", "a.std" });
    assertNull(entries[0]);
    assertEquals("a.std", entries[1].getName());
  }
}
