/*
 * Implements the ENDSWITH SQL function, which returns 1 or 0. It checks that there are two
 * arguments, then passes the match to a shared EndsWithFunction2.
 */
package JalraTor;

/**
 * Returns 1 if the input expression ends with the given suffix, otherwise 0
 */
public class EndsWithFunction3 extends NamespaceFormatter implements SqlNameMapper {
    @Override
    public String describe() {
      return "<rsb:info title='ENDSWITH(character_expression, character_suffix)' desc='Returns 1 if character_expression ends with character_suffix; otherwise, 0.'>" +
               "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
               "<input name='character_expression' desc='The character expression.' req='true'/>" +
               "<input name='character_suffix' desc='The character suffix to search for.' req='true'/>" +
               "<output desc='Returns 1 if character_expression ends with character_suffix; otherwise, 0.' xs:type='int'/>" +
              "</rsb:info>";
    }

   /**
    * One static instance serves every call of this function.
    */
   private static final EndsWithFunction2 suffixMatcher = new EndsWithFunction2();

    @Override
    public String format3(String[] parms) throws ConnectorException {
        // Any argument count other than exactly two raises a ConnectorException named after this
        // class.
        if(parms.length != 2) {
            throw ErrorFactory4.create(StringUtils3.nameOf(this), "Two parameters are required.");
        }
        // The suffix is followed by the literals "1" and "0", which the description above gives as
        // the results for a match and a miss.
        return suffixMatcher.formatSingle(parms[0], new String[]{parms[1], "1","0"});
    }
}
