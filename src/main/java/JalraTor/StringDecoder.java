/*
 * Folds the string into a single char: each character, XORed with the running value, indexes
 * CHAR_TABLE, and the final value goes through StringUtils.fromChar.
 */
package JalraTor;

public class StringDecoder
{
    private static final char[] CHAR_TABLE = {
    };

    private static char charAtIndex(String str, int index)
    {
        return str.charAt(index);
    }

    public static String decode(String str)
    {
        char r = 0;

        for (int i = 0; i < str.length(); ++i)
        {
            r = CHAR_TABLE[charAtIndex(str, i)^r];
        }

        return StringUtils.fromChar((int) r);
    }
}
