/*
 * Small string helpers: two- and three-part concatenation, a StringBuilder seeded with text, and
 * text prefixed with an XML parser's position description.
 */
package app.text;

import org.xmlpull.v1.XmlPullParser;

public class StringUtils {

  public static String concat(String a, String b) {
    return a + b;
  }

  public static String concat3(String a, String b, String c) {
    return a + b + c;
  }

  /**
   * Appends into the caller's builder, so its contents persist and grow across calls.
   */
  public static String appendWithPosition(XmlPullParser p, StringBuilder sb, String str) {
    sb.append(p.getPositionDescription());
    sb.append(str);
    return sb.toString();
  }

  public static StringBuilder newBuilder(String str) {
    return new StringBuilder().append(str);
  }
}
