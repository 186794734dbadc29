package a.a.c.c;

/**
 * Key bits, OR-ed together into long masks, and the table of key codes that sets them.
 */
public class ActionIds
{
  public static final long NUM0 = 1L << 0;
  public static final long NUM1 = 1L << 1;
  public static final long NUM2 = 1L << 2;
  public static final long NUM3 = 1L << 3;
  public static final long NUM4 = 1L << 4;
  public static final long NUM5 = 1L << 5;
  public static final long NUM6 = 1L << 6;
  public static final long NUM7 = 1L << 7;
  public static final long NUM8 = 1L << 8;
  public static final long NUM9 = 1L << 9;
  public static final long STAR = 1L << 10;
  public static final long POUND = 1L << 11;
  public static final long ARROW_UP = 1L << 12;
  public static final long ARROW_DOWN = 1L << 13;
  public static final long ARROW_LEFT = 1L << 14;
  public static final long ARROW_RIGHT = 1L << 15;
  public static final long FIRE = 1L << 16;
  public static final long SOFT_LEFT = 1L << 17;
  public static final long SOFT_RIGHT = 1L << 18;
  public static final long SOFT_MID = 1L << 19;
  public static final long CLEAR = 1L << 20;
  public static final long TOUCH = 1L << 21;

  // directions take the arrow keys and the number pad
  public static final long UP = ARROW_UP | NUM2;
  public static final long DOWN = ARROW_DOWN | NUM8;
  public static final long LEFT = ARROW_LEFT | NUM4;
  public static final long RIGHT = ARROW_RIGHT | NUM6;

  // game actions on the keys
  public static final long OK = FIRE | NUM5;
  public static final long ENTER = OK;
  public static final long FIRE_ALT = NUM5;
  public static final long SELECT = FIRE;
  public static final long INTERACT = NUM5;
  /**
   * CANCEL, BACK, SKIP and SECOND are all SOFT_RIGHT, so handling one of them takes the others
   * too.
   */
  public static final long CANCEL = SOFT_RIGHT;
  public static final long CANCEL_ALT = NUM0;
  public static final long CANCEL_ALT2 = CLEAR;
  public static final long BACK = SOFT_RIGHT;
  public static final long SKIP = SOFT_RIGHT;
  public static final long MENU = SOFT_LEFT;
  public static final long FIRST = SOFT_LEFT;
  public static final long SECOND = SOFT_RIGHT;
  public static final long MAP = STAR;
  public static final long TOGGLE = POUND;
  public static final long HELP = STAR;
  public static final long PAUSE = POUND;
  public static final long SPECIAL = NUM0;
  public static final long ITEM_A = NUM1;
  public static final long ITEM_B = NUM3;

  // raw key codes in bit order; arrows and fire are also matched by game action
  int[] codes;

  public static ActionIds create(int softLeftCode, int softRightCode, int midCode)
  {
    ActionIds ids = new ActionIds();
    // Index i of this table sets bit i: '0' sets NUM0 and the last entry sets CLEAR. TOUCH (bit
    // 21) lies past the table, so no key code sets it.
    ids.codes = new int[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', -1, -2, -3, -4, -5, softLeftCode, softRightCode, midCode, -8 };
    return ids;
  }

  public static ActionIds createDefault()
  {
    // The mid code is 0, and bitsOf never matches 0, so SOFT_MID is never set by default.
    return create(-6, -7, 0);
  }

  // the bits of a key code, 0 when no key has it
  long bitsOf(int keyCode)
  {
    long bits = 0;
    // A code listed twice sets each of its bits. If softLeftCode equals softRightCode, both
    // SOFT_LEFT and SOFT_RIGHT are set.
    for (int i = 0; i < codes.length; i++)
      if (codes[i] == keyCode && keyCode != 0)
        bits |= 1L << i;
    return bits;
  }
}
