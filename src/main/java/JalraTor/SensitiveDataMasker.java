/*
 * Hides the value belonging to one sensitive key in text, using one of two modes chosen at
 * construction. The key-based constructor puts the regex-escaped key into a JSON, XML or
 * header-style pattern and the literal key into the matching replacement. mask then rewrites every
 * case-insensitive match so that the value reads as ******. The delimiter constructor instead
 * makes mask replace the text between each start/end delimiter pair, keeping the delimiters.
 * typedKey builds a lookup string that pairs the mask type with the key.
 */
package JalraTor;

import java.util.regex.Pattern;

class SensitiveDataMasker
{
   private static final String KEY_MARKER = "%K%";

   /**
    * Matches "key": "value". The reluctant .+? stops at the first quote that is followed by a
    * comma or closing brace.
    */
   private static final String JSON_PATTERN =
      "\"{1}%K%\"{1}\\s*:{1}\\s*\"{1}.+?\"{1}(?=\\s*[,}])";

   /**
    * Captures an optional namespace prefix on each tag and the opening tag's other attributes, so
    * the replacement can rebuild both tags with only the text content masked.
    */
   private static final String XML_PATTERN =
      "<([^>:]+:)?%K%([^>]*)>[^<]+</([^:>]+:)?%K%\\s*>";

   /**
    * Three alternatives: key="value" followed by a comma or ampersand; key=value followed by an
    * ampersand; or the key followed by a colon, space or equals sign and the rest of the line,
    * including its line break.
    */
   private static final String HTTP_HEADER_PATTERN =
      "((%K%=(\"){1})(.+?)(\"){1}(?=[,&])|" +
      "(%K%=(.+?)(?=[&]))|" +
      "(%K%*[: =] *(.*(?:(\\r\\n)|(\\r)|(\\n)|$))))";

   private static final String JSON_REPLACEMENT = "\"%K%\": \"******\"";

   private static final String XML_REPLACEMENT = "<$1%K%$2>******</$3%K%>";

   /**
    * Whichever alternative matched, the replacement writes the key in its own fixed form, so in
    * header mode a key=value pair becomes "key: ******" followed by CRLF.
    */
   private static final String HTTP_HEADER_REPLACEMENT = "%K%: ******\r\n";

   private static final String KEY_VALUE_REPLACEMENT = "%K%:******";

   private static final String PARAMETER_REPLACEMENT = "%K% = ******";

   private static final String MASK = "******";

   private final MaskType type;

   private final Pattern pattern;

   private final String replacement;

   private final String startDelimiter;
   private final String endDelimiter;
   public SensitiveDataMasker(MaskType p_used, String p_authStr)
   {
      type = p_used;
      startDelimiter = null;
      endDelimiter = null;

      String v_pattern = null;
      String v_replacement = null;

      switch (type)
      {
         case JSON:
            v_pattern = JSON_PATTERN;
            v_replacement = JSON_REPLACEMENT;
            break;
         case XML:
            v_pattern = XML_PATTERN;
            v_replacement = XML_REPLACEMENT;
            break;
         case HTTP_HEADER:
            v_pattern = HTTP_HEADER_PATTERN;
            v_replacement = HTTP_HEADER_REPLACEMENT;
            break;

            // Key-value and parameter modes reuse the header pattern and differ only in their
            // replacement text.
            case KEY_VALUE:
            v_pattern = HTTP_HEADER_PATTERN;
            v_replacement = KEY_VALUE_REPLACEMENT;
            break;

            case PARAMETER:
            v_pattern = HTTP_HEADER_PATTERN;
            v_replacement = PARAMETER_REPLACEMENT;
            break;
      }

      // The key is regex-escaped before going into the pattern, so characters such as dots match
      // literally.
      pattern = Pattern.compile(v_pattern.replace(
            KEY_MARKER, StringUtils3.escapeRegex(p_authStr)),
            Pattern.CASE_INSENSITIVE);

      replacement = v_replacement.replace(KEY_MARKER, p_authStr);
   }

   public SensitiveDataMasker(String p_startTag, String p_endTag)
   {
      type = MaskType.CUSTOM_DELIMITER;
      pattern = null;
      replacement = null;
      startDelimiter = p_startTag;
      endDelimiter = p_endTag;
   }

   public String mask(String p_eventName)
   {
      if (type == MaskType.CUSTOM_DELIMITER)
      {
         int v_used = 0;
         int v_region_startIdx = startDelimiter.length();
         int v_region_endIdx = endDelimiter.length();

         // Replace the text between each pair of delimiters with the mask.
         while (true)
         {
            int v_startIdx = p_eventName.indexOf(startDelimiter, v_used);
            if (v_startIdx == -1)
            {
               break;
            }

            // The end delimiter is searched for only after the start delimiter. Adjacent
            // delimiters give an empty region, which still receives the mask.
            int v_endIdx = p_eventName.indexOf(endDelimiter, v_startIdx + v_region_startIdx);
            if (v_endIdx == -1)
            {
               // An unmatched start delimiter ends masking, and the text after it is left as is.
               break;
            }

            // Example with delimiters "[" and "]" on "[ab]x": start is 0 and end is 3, so the
            // region changes by 3 - 1 - 6 = -4, meaning it grows by 4. The text becomes
            // "[******]x", and the search resumes at 3 + 1 + 4 = 8, just past the closing
            // delimiter.
            int v_replacement = v_endIdx - (v_startIdx + v_region_startIdx) - MASK.length();

            p_eventName = p_eventName.substring(0, v_startIdx + v_region_startIdx) +
               MASK + p_eventName.substring(v_endIdx);

            v_used = v_endIdx + v_region_endIdx - v_replacement;
         }

         return p_eventName;
      }
      else
      {
         return pattern.matcher(p_eventName).replaceAll(replacement);
      }
   }

   public static String typedKey(MaskType p_connections, String p_authStr)
   {
      // The NUL separator keeps the type prefix apart from the key. CUSTOM_DELIMITER has no case
      // and yields null.
      switch (p_connections)
      {
         case JSON:
            return "json\0" + p_authStr;
         case XML:
            return "xml\0" + p_authStr;
         case HTTP_HEADER:
            return "header\0" + p_authStr;

         case KEY_VALUE:
            return "keyvalue\0" + p_authStr;

         case PARAMETER:
            return "parameter\0" + p_authStr;
      }

      return null;
   }
}
