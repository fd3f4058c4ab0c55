/*
 * Builds or parses one xmlns:prefix="uri" attribute, keeping the prefix, the uri and the rebuilt
 * declaration string in three fields that each call clears first.
 */
package JalraTor;

class XmlNamespaceDeclaration
{
String prefix = null;
String declaration = null;
String uri = null;

public XmlNamespaceDeclaration() { }

public XmlNamespaceDeclaration(String _declaration)
   {
      parseDeclaration(_declaration);
   }

public String declareNamespace(String _prefix, String _uri)
   {
      clearState();
      // A null or empty prefix or uri returns null and leaves all three fields null.
      if (_prefix != null && _uri != null)
         if (!_prefix.equals("") && !_uri.equals(""))
         {
         prefix = _prefix;
         uri = _uri;
         declaration = "xmlns:" + prefix + "=\"" + uri + "\"";
         return declaration;
      }
      return null;
   }

   /** Resets all field values to their default states.
    */
private void clearState()
   {
   prefix = null;
   uri = null;
   declaration = null;
   }

public void parseDeclaration(String _declaration)
   {
   clearState();

   int chp, length;
   boolean scanPrefix;

   if (_declaration == null) return;

   if (_declaration.equals("")) return;

   length = _declaration.length();
   // Only strings longer than six characters that start with "xmlns:" are parsed; anything else
   // leaves the fields null.
   if (length > 6)
   {
      if (_declaration.substring(0, 6).equals("xmlns:"))
      {
         scanPrefix = true;
         for (int i = 6; i < length; i++)
         {
            chp = _declaration.charAt(i);
            if (chp == '=')
            {
               // If double-quotes follow the "=", then skip over.
               if (_declaration.charAt(i + 1) == '"')
               {
                  i++;
                  // Dropping one from length ends the loop before the closing quote:
                  // "xmlns:a=\"u\"" yields uri "u".
                  length--;
               }
               scanPrefix = false;
            }
            else
               if (scanPrefix)
               {
               if (prefix == null)
               {
                  prefix = "";
               }
               // Prefix letters are lowercased and only a-z and 0-9 are kept; any other character
               // stops the scan with uri still null, so the state is cleared. "xmlns:Ab=\"u\""
               // yields prefix "ab".
               if (chp >= 'A' && chp <= 'Z')
               {
                  chp = chp + 'a' - 'A';
               }
               if (chp >= 'a' && chp <= 'z' || chp >= '0' && chp <= '9')
               {
                  prefix += (char) chp;
               }
               else break;
            }
         else
               {
            if (uri == null) uri = "";
            uri += (char) chp;
         }
      }
         // The declaration is rebuilt from the parsed parts, so it can differ in case from the
         // input.
         if (prefix == null || uri == null)
         clearState();
   else declaration = "xmlns:" + prefix + "=\"" + uri + "\"";
   }
}
}
}
