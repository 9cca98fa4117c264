/*
 * Escapes the five XML special characters of a string so it can sit inside an attribute value,
 * through one shared stateless instance.
 */
package app.cache;

/** Escape del testo per un attributo XML
 */
public final class AttributeEscaper {
  public static final AttributeEscaper escaper = new AttributeEscaper();

  public String escape(String text) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Each character is mapped on its own, so an existing "&amp;" becomes "&amp;amp;"; a null
      // text throws on length().
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
