/*
 * Evaluates one SQL-style comparison between two values. evaluate dispatches on the ComparisonType
 * to a private helper; the equality and ordering helpers first classify the pair into a single
 * kind, convert both sides to that kind through one shared static ObjectConverter, and compare.
 * Negated operators (NOT_EQUAL, NOT_IN, IS_NOT) invert their positive helper, so a false result,
 * including one caused by a null right operand, becomes true under negation. A type the switch
 * does not list yields false.
 */
package JalraTor;

import cdata.sql.ComparisonType;

public class ComparisonEvaluator {

    /**
     * Operand kinds chosen by classifyOperands; the kind picks which conversion and comparison
     * each helper uses.
     */
    private static final int KIND_NONE = 0;
    private static final int KIND_TEXT = 1;
    private static final int KIND_INTEGER = 2;
    private static final int KIND_FLOATING = 3;
    private static final int KIND_DATETIME = 4;

    /**
     * Static, so all instances share one converter.
     */
    private static ObjectConverter converter = new ObjectConverter();

    public boolean evaluate(
            Object left, Object right, ComparisonType type) throws Exception {
        switch (type) {
            case EQUAL:
                return valuesEqual(left, right);
            case NOT_EQUAL:
                return !valuesEqual(left, right);
            case BIGGER:
                return isGreater(left, right, false);
            case BIGGER_EQUAL:
                return isGreater(left, right, true);
            case SMALLER:
                return isLess(left, right, false);
            case SMALLER_EQUAL:
                return isLess(left, right, true);
            case IN:
                return isIn(left, right);
            case NOT_IN:
                return !isIn(left, right);
            case CONTAINS:
                return containsText(left, right);
            case LIKE:
                return matchesLike(left, right);
            case IS:
                return isSameBoolean(left, right);
            case IS_NOT:
                return !isSameBoolean(left, right);
        }

        return false;
    }

    /**
     * Picks one kind for the pair by testing both operands in a fixed precedence: Boolean, then
     * date-time, then floating, then integral, else text. A Boolean on either side forces integer
     * comparison; an Integer against a Double is compared as doubles; a String against a Long as
     * longs; two Strings, or two nulls, as text. Reordering these tests changes which conversion
     * mixed pairs get.
     */
    private static int classifyOperands(Object left, Object right) {
        if (isBoolean(left) || isBoolean(right)) {
            return KIND_INTEGER;
        }

        if (isDateTime(left) || isDateTime(right)) {
            return KIND_DATETIME;
        }

        if (isFloating(left) || isFloating(right)) {
            return KIND_FLOATING;
        }

        if (isIntegral(left) || isIntegral(right)) {
            return KIND_INTEGER;
        }

        return KIND_TEXT;
    }

    /**
     * Only these four boxed types count; BigInteger, BigDecimal and other Number types fall
     * through to text unless the other operand matches an earlier kind.
     */
    private static boolean isIntegral(Object value) {
        return value instanceof Long
                || value instanceof Integer
                || value instanceof Short
                || value instanceof Byte;
    }

    private static boolean isFloating(Object value) {
        return value instanceof Double
                || value instanceof Float;
    }

    private static boolean isDateTime(Object value) {
        return value instanceof DateTimeValue;
    }

    private static boolean isBoolean(Object value) {
        return value instanceof Boolean;
    }

    /**
     * A null right operand gives false in every kind, so two nulls are never equal here and
     * NOT_EQUAL against null is true. Text equality goes through StringUtils3.stringEquals after
     * both sides are converted to strings.
     */
    private static boolean valuesEqual(
            Object left, Object right) throws Exception {
        int kind = classifyOperands(left, right);
        if (KIND_TEXT == kind) {
            if (null == right) {
                return false;
            }
            String lstr = converter.getValueAsString(left, "");
            String rstr = converter.getValueAsString(right, "");
            return StringUtils3.stringEquals(lstr, rstr);
        }

        if (KIND_INTEGER == kind) {
            if (null == right) {
                return false;
            }
            return converter.getValueAsLong(left, 0)
                    == converter.getValueAsLong(right, 0);
        }

        if (KIND_FLOATING == kind) {
            if (null == right) {
                return false;
            }
            return converter.getValueAsDouble(left, 0)
                    == converter.getValueAsDouble(right, 0);
        }

        if (KIND_DATETIME == kind) {
            if (null == right) {
                return false;
            }
            DateTimeValue leftDateTime
                    = converter.getValueAsRSBDateTime(left, null);
            DateTimeValue rightDateTime
                    = converter.getValueAsRSBDateTime(right, null);
            // A failed conversion on either side gives false.
            if (null == leftDateTime || null == rightDateTime) {
                return false;
            }

            return leftDateTime.getTime()
                    == rightDateTime.getTime();
        }

        return left == right;
    }

    /**
     * Returns whether left is greater than right, or greater-or-equal when canBeEqual is set. The
     * text kind uses String.compareTo, which is case-sensitive and orders by UTF-16 code unit, so
     * "Zebra" sorts before "apple" because 'Z' is 90 and 'a' is 97.
     */
    private static boolean isGreater(
            Object left, Object right, boolean canBeEqual) throws Exception {
        int kind = classifyOperands(left, right);
        if (KIND_TEXT == kind) {
            if (null == right) {
                return false;
            }
            String lstr = converter.getValueAsString(left, "");
            String rstr = converter.getValueAsString(right, "");
            return canBeEqual
                    ? lstr.compareTo(rstr) >= 0
                    : lstr.compareTo(rstr) > 0;
        }

        if (KIND_INTEGER == kind) {
            if (null == right) {
                return false;
            }
            long lv = converter.getValueAsLong(left, 0);
            long rv = converter.getValueAsLong(right, 0);
            return canBeEqual
                    ? lv >= rv
                    : lv > rv;
        }

        if (KIND_FLOATING == kind) {
            if (null == right) {
                return false;
            }
            double lv = converter.getValueAsDouble(left, 0);
            double rv = converter.getValueAsDouble(right, 0);
            return canBeEqual
                    ? lv >= rv
                    : lv > rv;
        }

        // This branch has no separate null check on right; only a null conversion result on either
        // side gives false.
        if (KIND_DATETIME == kind) {
            DateTimeValue l = converter.getValueAsRSBDateTime(left, null);
            DateTimeValue r = converter.getValueAsRSBDateTime(right, null);

            if (null == l || null == r) {
                return false;
            }

            long lv = l.getTime();
            long rv = r.getTime();
            return canBeEqual
                    ? lv >= rv
                    : lv > rv;
        }

        return false;
    }

    /**
     * Mirror of isGreater with the comparisons reversed; the same kinds, conversions and
     * false-on-null rules apply.
     */
    private static boolean isLess(
            Object left, Object right, boolean canBeEqual) throws Exception {
        int kind = classifyOperands(left, right);
        if (KIND_TEXT == kind) {
            if (null == right) {
                return false;
            }
            String lstr = converter.getValueAsString(left, "");
            String rstr = converter.getValueAsString(right, "");
            return canBeEqual
                    ? lstr.compareTo(rstr) <= 0
                    : lstr.compareTo(rstr) < 0;
        }

        if (KIND_INTEGER == kind) {
            if (null == right) {
                return false;
            }
            long lv = converter.getValueAsLong(left, 0);
            long rv = converter.getValueAsLong(right, 0);
            return canBeEqual
                    ? lv <= rv
                    : lv < rv;
        }

        if (KIND_FLOATING == kind) {
            if (null == right) {
                return false;
            }
            double lv = converter.getValueAsDouble(left, 0);
            double rv = converter.getValueAsDouble(right, 0);
            return canBeEqual
                    ? lv <= rv
                    : lv < rv;
        }

        if (KIND_DATETIME == kind) {
            DateTimeValue l = converter.getValueAsRSBDateTime(left, null);
            DateTimeValue r = converter.getValueAsRSBDateTime(right, null);

            if (null == l || null == r) {
                return false;
            }

            long lv = l.getTime();
            long rv = r.getTime();
            return canBeEqual
                    ? lv <= rv
                    : lv < rv;
        }

        return false;
    }

    /**
     * Substring test only when the pair classifies as text; a numeric pair such as 123 and 2 is
     * INTEGER kind and returns false. An empty right string is contained in any left string.
     */
    private static boolean containsText(Object left, Object right) throws Exception {
        int kind = classifyOperands(left, right);
        if (KIND_TEXT == kind) {
            String lstr = converter.getValueAsString(left, "");
            String rstr = converter.getValueAsString(right, "");
            return lstr.contains(rstr);
        }

        return false;
    }

    /**
     * Like containsText, only text pairs are matched; the right operand is turned into a pattern
     * by StringUtils3.toWildcardPattern and tested with WildcardMatcher.
     */
    private static boolean matchesLike(Object left, Object right) throws Exception {
        int kind = classifyOperands(left, right);
        if (KIND_TEXT == kind) {
            String lstr = converter.getValueAsString(left, "");
            String rstr = converter.getValueAsString(right, "");
            return WildcardMatcher.matches(lstr, StringUtils3.toWildcardPattern(rstr));
        }

        return false;
    }

    /**
     * Only an Object[] right operand is searched; each element is tested with valuesEqual and the
     * first match returns true. An empty array, a null or any other collection type gives false,
     * which NOT_IN turns into true. Null elements never match, since valuesEqual rejects a null
     * right side.
     */
    private static boolean isIn(Object left, Object right) throws Exception {
        if (right instanceof Object[]) {
            for (Object each : (Object[]) right) {
                if (valuesEqual(left, each)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * IS with a null right checks that left is null too; with a Boolean right both sides are
     * converted to booleans and compared. Any other right value, such as the string "true", gives
     * false, so IS_NOT then returns true.
     */
    private static boolean isSameBoolean(Object left, Object right) throws Exception {
        if (null == right) {
            return null == left;
        } else if (right instanceof Boolean) {
            return converter.getValueAsBoolean(left, false)
                    == converter.getValueAsBoolean(right, false);

        } else {
            return false;
        }
    }
}
