package engine.core.lib.text;

/**
 * Text clean-up before layout.
 */
public class TextUtil
{
  // Windows line ends and tabs become plain newlines and spaces
  public static String normalize(String text)
  {
    StringBuffer out = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      // "\r\n" becomes "\n", a lone '\r' is dropped, and each tab becomes one space.
      if (c == '\t')
        out.append(' ');
      else if (c != '\r')
        out.append(c);
    }
    return out.toString();
  }
}
