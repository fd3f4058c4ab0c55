/*
 * Escapes text for use inside a JSON string literal by backslash-escaping quotes, backslashes,
 * slashes and the named control characters.
 */
package JalraTor;

class JsonEscaper {
   public static String escape(String value) {
      if (null == value) {
         // A null input returns null rather than an empty string.
         return value;
      } else {
         StringBuffer buffer = new StringBuffer(value.length());
         escapeInto(value, buffer);
         return buffer.toString();
      }
   }

   public static void escapeInto(String value, StringBuffer buffer) {
      if (null == value) {
         return;
      } else if (null == buffer) {
         return;
      } else {
         for(int i = 0; i < value.length(); ++i) {
            char ch = value.charAt(i);
            if (ch == '"') {
               buffer.append("\\\"");
            } else if (ch == '\n') {
               buffer.append("\\n");
            } else if (ch == '\r') {
               buffer.append("\\r");
            } else if (ch == '\t') {
               buffer.append("\\t");
            } else if (ch == '\b') {
               buffer.append("\\b");
            } else if (ch == '\f') {
               buffer.append("\\f");
            } else if (ch == '/') {
               buffer.append("\\/");
            } else if (ch == '\\') {
               buffer.append("\\\\");
            } else {
               // Every other character passes through unchanged, including control characters
               // without a named escape; for example a"b/c becomes a\"b\/c.
               buffer.append(ch);
            }
         }

      }
   }
}
