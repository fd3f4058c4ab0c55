/*
 * Evaluates SQL comparison operators on two loosely typed values. It first picks one shared type
 * for the pair, then converts both operands to that type through ObjectConverter and compares the
 * converted values. compare dispatches on the ComparisonType. The equality and ordering helpers
 * return null when either side is null, giving SQL's unknown result, while IN, CONTAINS, LIKE and
 * IS return a plain boolean. classifyOperands decides the shared type in a fixed priority order,
 * so one operand's type can force how the other is converted.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.IValueComparer;

import java.math.BigDecimal;

final class DefaultValueComparer implements IValueComparer {
    /**
     * These name the codes that classifyOperands returns and the helpers test as bare numbers: 1
     * string, 2 integral, 3 floating, 4 date-time, 5 date-only, 6 decimal, 7 unsupported.
     */
    private static final int NONE = 0;
    private static final int STRING = 1;
    private static final int INTEGRAL = 2;
    private static final int FLOATING = 3;
    private static final int DATETIME = 4;
    private static final int DATE_ONLY = 5;
    private static final int DECIMAL = 6;
    private static final int UNSUPPORTED = 7;
    private final ObjectConverter converter;

    public DefaultValueComparer(DataTypeConverter dataConverter) {
        this.converter = new ObjectConverter(dataConverter);
    }

    @Override
    public Object compare(Object left, Object right, ComparisonType ct) throws Exception {
        // Any ComparisonType without a case here falls through to false.
        switch (ct) {
            case EQUAL: {
                return this.equalsValues(left, right);
            }
            case NOT_EQUAL: {
                // NOT_EQUAL keeps the three-valued result: a null from equalsValues, meaning an
                // operand was null, is returned as null instead of being negated.
                Object result = this.equalsValues(left, right);
                if (result == null) {
                    return result;
                }
                return !(Boolean)result;
            }
            case BIGGER: {
                return this.greaterThan(left, right, false);
            }
            case BIGGER_EQUAL: {
                return this.greaterThan(left, right, true);
            }
            case SMALLER: {
                return this.lessThan(left, right, false);
            }
            case SMALLER_EQUAL: {
                return this.lessThan(left, right, true);
            }
            case IN: {
                return this.isInList(left, right);
            }
            case NOT_IN: {
                // Unlike NOT_EQUAL, NOT_IN is a plain negation, so a right side that is not an
                // Object[] yields true, and a null left value, which matches no element, also
                // yields true.
                return !this.isInList(left, right);
            }
            case CONTAINS: {
                return this.containsText(left, right);
            }
            case LIKE: {
                return this.matchesLike(left, right);
            }
            case IS: {
                return this.isIdentical(left, right);
            }
            case IS_NOT: {
                return !this.isIdentical(left, right);
            }
        }
        return false;
    }

    /**
     * Picks the shared type by priority: Boolean first, so Boolean operands go through the long
     * conversion; then a date-only value, any DateTimeValue, BigDecimal, Double or Float, and
     * Long, Integer, Short or Byte. Anything else, including two strings, falls to string.
     * Example: Integer 5 with Double 5.0 gives 3, so both become doubles and EQUAL is true;
     * Integer with BigDecimal gives 6.
     */
    private int classifyOperands(Object leftItem, Object rightItem) {
        if (this.isBoolean(leftItem) || this.isBoolean(rightItem)) {
            return 2;
        }
        // A date-only DateTimeValue (kind 1) on either side wins over a full date-time on the
        // other, so the pair takes the date-only path in equalsValues.
        if (this.isDateOnly(leftItem) || this.isDateOnly(rightItem)) {
            return 5;
        }
        if (this.isDateTime(leftItem) || this.isDateTime(rightItem)) {
            return 4;
        }
        if (this.isDecimal(leftItem) || this.isDecimal(rightItem)) {
            return 6;
        }
        if (this.isFloating(leftItem) || this.isFloating(rightItem)) {
            return 3;
        }
        if (this.isUnsupported(leftItem) || this.isUnsupported(rightItem)) {
            return 7;
        }
        if (this.isIntegral(leftItem) || this.isIntegral(rightItem)) {
            return 2;
        }
        return 1;
    }

    private boolean isUnsupported(Object value) {
        return false;
    }

    private boolean isIntegral(Object value) {
        return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
    }

    private boolean isFloating(Object value) {
        return value instanceof Double || value instanceof Float;
    }

    private boolean isDecimal(Object value) {
        return value instanceof BigDecimal;
    }

    private boolean isDateOnly(Object value) {
        return value instanceof DateTimeValue && ((DateTimeValue)value).getKind() == 1;
    }

    private boolean isDateTime(Object value) {
        return value instanceof DateTimeValue;
    }

    private boolean isBoolean(Object value) {
        return value instanceof Boolean;
    }

    /**
     * Returns a Boolean, or null when either side is null; string equality goes through
     * StringUtils3.equalsText rather than String.equals.
     */
    private Object equalsValues(Object leftItem, Object rightItem) throws Exception {
        DateTimeValue rightDate;
        DateTimeValue leftDate;
        if (leftItem == null || rightItem == null) {
            return null;
        }
        int operandType = this.classifyOperands(leftItem, rightItem);
        if (operandType == 1) {
            String left = this.converter.getValueAsString(leftItem, "");
            String right = this.converter.getValueAsString(rightItem, "");
            return StringUtils3.equalsText(left, right);
        }
        if (operandType == 2) {
            long left = this.converter.getValueAsLong(leftItem, 0);
            long right = this.converter.getValueAsLong(rightItem, 0);
            return left == right;
        }
        if (operandType == 6) {
            BigDecimal left = this.converter.getValueAsDecimal(leftItem, new BigDecimal(0));
            BigDecimal right = this.converter.getValueAsDecimal(rightItem, new BigDecimal(0));
            return left.compareTo(right) == 0;
        }
        if (operandType == 7) {
            return 0;
        }
        if (operandType == 3) {
            double left = this.converter.getValueAsDouble(leftItem, 0.0);
            double right = this.converter.getValueAsDouble(rightItem, 0.0);
            return left == right;
        }
        // Date-only pairs are converted with toDateTime, while full date-times use
        // getValueAsRSBDateTime. In both cases a null conversion result gives false rather than
        // null, and equal tick counts mean equal.
        if (operandType == 5) {
            leftDate = this.converter.toDateTime(leftItem, (DateTimeValue)null);
            rightDate = this.converter.toDateTime(rightItem, (DateTimeValue)null);
            if (leftDate == null || rightDate == null) {
                return false;
            }
            return leftDate.getTicks() == rightDate.getTicks();
        }
        if (operandType == 4) {
            leftDate = this.converter.getValueAsRSBDateTime(leftItem, null);
            rightDate = this.converter.getValueAsRSBDateTime(rightItem, null);
            if (leftDate == null || rightDate == null) {
                return false;
            }
            return leftDate.getTicks() == rightDate.getTicks();
        }
        return leftItem == rightItem;
    }

    /**
     * Uses the same classification as equalsValues. Strings are ordered by String.compareTo, which
     * is case-sensitive on UTF-16 code units, so "B" sorts before "a". Date-only and full
     * date-time pairs both go through getValueAsRSBDateTime and compare ticks, and allowEqual
     * turns > into >=.
     */
    private Object greaterThan(Object leftItem, Object rightItem, boolean allowEqual) throws Exception {
        Object result;
        if (leftItem == null || rightItem == null) {
            return null;
        }
        int operandType = this.classifyOperands(leftItem, rightItem);
        if (operandType == 1) {
            String left = this.converter.getValueAsString(leftItem, "");
            String right = this.converter.getValueAsString(rightItem, "");
            result = allowEqual ? left.compareTo(right) >= 0 : left.compareTo(right) > 0;
            return result;
        }
        if (operandType == 2) {
            long left = this.converter.getValueAsLong(leftItem, 0);
            long right = this.converter.getValueAsLong(rightItem, 0);
            result = allowEqual ? left >= right : left > right;
            return result;
        }
        if (operandType == 6) {
            BigDecimal left = this.converter.getValueAsDecimal(leftItem, new BigDecimal(0));
            BigDecimal right = this.converter.getValueAsDecimal(rightItem, new BigDecimal(0));
            result = allowEqual ? left.compareTo(right) >= 0 : left.compareTo(right) > 0;
            return result;
        }
        if (operandType == 7) {
            return 0;
        }
        if (operandType == 3) {
            double left = this.converter.getValueAsDouble(leftItem, 0.0);
            double right = this.converter.getValueAsDouble(rightItem, 0.0);
            result = allowEqual ? left >= right : left > right;
            return result;
        }
        if (operandType == 4 || operandType == 5) {
            DateTimeValue leftDate = this.converter.getValueAsRSBDateTime(leftItem, null);
            DateTimeValue rightDate = this.converter.getValueAsRSBDateTime(rightItem, null);
            if (leftDate == null || rightDate == null) {
                return false;
            }
            long leftTicks = leftDate.getTicks();
            long rightTicks = rightDate.getTicks();
            result = allowEqual ? leftTicks >= rightTicks : leftTicks > rightTicks;
            return result;
        }
        return false;
    }

    /**
     * Mirror of greaterThan with the inequalities reversed; SMALLER_EQUAL passes allowEqual as
     * true.
     */
    private Object lessThan(Object leftItem, Object rightItem, boolean allowEqual) throws Exception {
        Object result;
        if (leftItem == null || rightItem == null) {
            return null;
        }
        int operandType = this.classifyOperands(leftItem, rightItem);
        if (operandType == 1) {
            String left = this.converter.getValueAsString(leftItem, "");
            String right = this.converter.getValueAsString(rightItem, "");
            result = allowEqual ? left.compareTo(right) <= 0 : left.compareTo(right) < 0;
            return result;
        }
        if (operandType == 2) {
            long left = this.converter.getValueAsLong(leftItem, 0);
            long right = this.converter.getValueAsLong(rightItem, 0);
            result = allowEqual ? left <= right : left < right;
            return result;
        }
        if (operandType == 6) {
            BigDecimal left = this.converter.getValueAsDecimal(leftItem, new BigDecimal(0));
            BigDecimal right = this.converter.getValueAsDecimal(rightItem, new BigDecimal(0));
            result = allowEqual ? left.compareTo(right) <= 0 : left.compareTo(right) < 0;
            return result;
        }
        if (operandType == 7) {
            return 0;
        }
        if (operandType == 3) {
            double left = this.converter.getValueAsDouble(leftItem, 0.0);
            double right = this.converter.getValueAsDouble(rightItem, 0.0);
            result = allowEqual ? left <= right : left < right;
            return result;
        }
        if (operandType == 4 || operandType == 5) {
            DateTimeValue leftDate = this.converter.getValueAsRSBDateTime(leftItem, null);
            DateTimeValue rightDate = this.converter.getValueAsRSBDateTime(rightItem, null);
            if (leftDate == null || rightDate == null) {
                return false;
            }
            long leftTicks = leftDate.getTicks();
            long rightTicks = rightDate.getTicks();
            result = allowEqual ? leftTicks <= rightTicks : leftTicks < rightTicks;
            return result;
        }
        return false;
    }

    /**
     * Applies only when both operands classify as strings; a number, date or boolean on either
     * side gives false. The test is a case-sensitive substring search, so an empty right string
     * matches any left string.
     */
    private boolean containsText(Object leftItem, Object rightItem) throws Exception {
        int valueType = this.classifyOperands(leftItem, rightItem);
        if (valueType == 1) {
            String left = this.converter.getValueAsString(leftItem, "");
            String right = this.converter.getValueAsString(rightItem, "");
            return left.contains(right);
        }
        return false;
    }

    /**
     * The right operand is a SQL LIKE pattern, rewritten by StringUtils.convertLikePattern into
     * the form WildcardMatcher.matches takes; non-string pairs give false.
     */
    private boolean matchesLike(Object leftItem, Object rightItem) throws Exception {
        int valueType = this.classifyOperands(leftItem, rightItem);
        if (valueType == 1) {
            String left = this.converter.getValueAsString(leftItem, "");
            String pattern = this.converter.getValueAsString(rightItem, "");
            return WildcardMatcher.matches(left, StringUtils.convertLikePattern(pattern));
        }
        return false;
    }

    /**
     * The right operand must be an Object[]; any other value gives false. Elements are tested with
     * equalsValues, so a null element never matches, and the first true result ends the scan.
     */
    private boolean isInList(Object leftItem, Object rightItem) throws Exception {
        if (rightItem instanceof Object[]) {
            Object[] values = (Object[])rightItem;
            int n = values.length;
            for (int i = 0; i < n; ++i) {
                Object candidate = values[i];
                Object result = this.equalsValues(leftItem, candidate);
                if (result == null || !((Boolean)result).booleanValue()) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Handles only null and Boolean right sides. IS NULL checks the left value for null, IS TRUE
     * or IS FALSE compares both values after boolean conversion, and any other right operand gives
     * false.
     */
    private boolean isIdentical(Object leftItem, Object rightItem) throws Exception {
        if (rightItem == null) {
            return leftItem == null;
        }
        if (rightItem instanceof Boolean) {
            boolean leftBool = this.converter.getValueAsBoolean(leftItem, false);
            boolean rightBool = this.converter.getValueAsBoolean(rightItem, false);
            return leftBool == rightBool;
        }
        return false;
    }
}
