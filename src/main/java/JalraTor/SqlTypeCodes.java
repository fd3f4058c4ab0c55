/*
 * Groups six byte constants, each named after its own value, for shared use.
 */
package JalraTor;

class SqlTypeCodes
{
    public static final byte CODE_NEG_10 = -10;
    public static final byte CODE_NEG_3 = -3;
    public static final byte CODE_7 = 7;
    public static final byte CODE_10 = 10;
    public static final byte CODE_11 = 11;
    public static final byte CODE_12 = 12;
}
