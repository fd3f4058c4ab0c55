package JalraTor;

import java.util.Vector;

/**
 * Provides static methods to validate DN (Distinguished Name) values such as Common Name, DNS, and IP address.
 */
public class DnMatcher {

  static int parseHex(String chars) {
    return Integer.parseInt(chars, 16);
  }

  static boolean isSpecialDnChar(char ch) {
    return ch == ',' || ch == '=' || ch == '+' || ch == '<' || ch == '>' ||
      ch == '#' || ch == ':' || ch == ';' || ch == '\\' || ch == '"';
  }

  /**
   * Returns the DN relative names from a Distinguished Name.
   * @param DN The DN.
   * @return Parsed RDNs.
   */
  static Vector parseDnList(String DN) {
    String DNName = "";
    Vector res = new Vector();
    boolean esc = false, quote = false;
    String hex = "";
    // Inside quotes, a backslash escapes the next character, and commas are kept. Outside quotes,
    // an escaped special character is kept literally. Any other escaped character starts a
    // two-digit hex code, so "\41" becomes "A".
    for (int i = 0; i < DN.length(); i++) {
      char ch = DN.charAt(i);
      if (quote) {
        if (esc) {
          DNName += ch;
          esc = false;
        } else if (ch == '\\') {
          esc = true;
        } else if (ch == '"') {
          quote = false;
        } else {
          DNName += ch;
        }
      } else {
        if (esc) {
          if (isSpecialDnChar(ch)) {
            DNName += ch;
            esc = false;
          } else {
            if (hex.length() == 0) {
              hex += ch;
            } else {
              hex += ch;
              DNName += (char) parseHex(hex);
              esc = false;
            }
          }
        } else {
          // Only unquoted, unescaped commas split the names. Each name is trimmed, and an empty
          // name before a comma is still added.
          if (ch == ',') {  // RDN separator
            res.add(DNName.trim());
            DNName = "";
          } else if (ch == '\\') {
            esc = true;
            hex = "";
          } else if (ch == '"') {
            quote = true;
          } else {
            DNName += ch;
          }
        }
      }
    }
    // A trailing empty name is dropped, so "a=1," gives one entry.
    if (DNName.length() > 0)
      res.add(DNName.trim());
    return res;
  }

  /**
   * Determines if the specified Distinguished Name matches the common name.
   * @param DN Distinguished Name.
   * @param value Common name.
   * @return Return true if the specified Distinguished Name matches the common name; otherwise, return false.
   */
  public static boolean matchesCommonName(String DN, String value) {
    Vector rdns = parseDnList(DN);
    for (int i = 0; i < rdns.size(); i++) {
      // Names are lowercased, so the "cn=" prefix matches case-insensitively.
      String rdn = ((String)rdns.get(i)).toLowerCase();
      // Only the first CN entry decides the result; later CN entries are never checked.
      if (rdn.startsWith("cn=")) {
        String pattern = rdn.substring(3);
        return WildcardMatcher3.matches(value, pattern, true);               
      }
    }
    return false;
  }

  /*
   * Checks if DN has matching SAN fields.
  */
  /**
   * Determines if the specified Distinguished Name and IP address matches DNS.
   * @param DN Distinguished Name.
   * @param ipOrDns IP address or DNS entry.
   * @return true if the specified Distinguished Name and IP address matches DNS; otherwise, return false.
   */
  public static boolean matchesDnsOrIp(String DN, String ipOrDns) {
    // A null or empty DN or target never matches.
    if (ByteCodec.isNullOrEmpty(DN) || ByteCodec.isNullOrEmpty(ipOrDns))
      return false;
    Vector fields = parseDnList(DN);
    for (int i = 0; i < fields.size(); i++) {
      String f = ((String)fields.get(i)).toLowerCase();
      // Any dns: or ip: entry that matches is enough. Both kinds are matched against the same
      // target with wildcards.
      if ((f.startsWith("dns:") && WildcardMatcher3.matches(ipOrDns, f.substring(4), true)) ||
        (f.startsWith("ip:") && WildcardMatcher3.matches(ipOrDns, f.substring(3), true))
        )
        return true;
    }
    return false;
  }
}
