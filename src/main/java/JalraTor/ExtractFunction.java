/*
 * Rewrites an EXTRACT(part, expression) formula column into DATEPART calls, combining them with
 * arithmetic when needed. isResolvable accepts only formula columns named EXTRACT with exactly two
 * parameters. resolveExpression relies on that check for its cast and its get(0) and get(1) calls.
 * A single part name becomes one DATEPART column. A compound name joined by underscores becomes a
 * chain in which each step multiplies the running value by 100 and adds the next part; a final
 * MICROSECOND part is instead added after multiplying by 1000000. The top-level result carries the
 * original alias or the name "EXTRACT".
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

final class ExtractFunction implements ColumnResolver2 {
    private static final String FUNCTION_NAME = "EXTRACT";
    /**
     * These literal expressions are single shared instances, so the same object appears in every
     * tree this resolver builds.
     */
    private static final SqlValueExpression SECOND_PART = new SqlValueExpression(new SqlValue(SqlValueType.STRING, "SECOND"));
    private static final SqlValueExpression MINUTE_PART = new SqlValueExpression(new SqlValue(SqlValueType.STRING, "MINUTE"));
    private static final SqlValueExpression HOUR_PART = new SqlValueExpression(new SqlValue(SqlValueType.STRING, "HOUR"));
    private static final SqlValueExpression DAY_PART = new SqlValueExpression(new SqlValue(SqlValueType.STRING, "DAY"));
    private static final SqlValueExpression WEEK_PART = new SqlValueExpression(new SqlValue(SqlValueType.STRING, "WEEK"));
    private static final SqlValueExpression MONTH_PART = new SqlValueExpression(new SqlValue(SqlValueType.STRING, "MONTH"));
    private static final SqlValueExpression QUARTER_PART = new SqlValueExpression(new SqlValue(SqlValueType.STRING, "QUARTER"));
    private static final SqlValueExpression YEAR_PART = new SqlValueExpression(new SqlValue(SqlValueType.STRING, "YEAR"));
    private static final SqlValueExpression MICROSECOND_PART = new SqlValueExpression(new SqlValue(SqlValueType.STRING, "MICROSECOND"));
    /**
     * Used as the multiplier before a MICROSECOND part is added, which shifts the running value
     * left by six decimal digits.
     */
    private static final SqlValueExpression MICROSECOND_DIVISOR = new SqlValueExpression(new SqlValue(SqlValueType.NUMBER, "1000000"));
    /**
     * Used as the multiplier before any other part is added, which shifts the running value left
     * by two decimal digits.
     */
    private static final SqlValueExpression CENTISECOND_DIVISOR = new SqlValueExpression(new SqlValue(SqlValueType.NUMBER, "100"));
    
    public ExtractFunction() {
        super();
    }
    
    @Override
    public SqlExpression resolveExpression(final SqlColumn sqlColumn) throws Exception {
        final SqlFormulaColumn sqlFormulaColumn = (SqlFormulaColumn)sqlColumn;
        // The part must evaluate to a string, and it is compared with equals, so case matters. For
        // example "hour_second" contains an underscore, is split, and then fails in
        // createDatePartColumn because "hour" matches no part name.
        final String stringValue = sqlFormulaColumn.getParameters().get(0).evaluate().getValueAsString("");
        final SqlExpression expression = sqlFormulaColumn.getParameters().get(1);
        // If the DATEPART values are minute 34, second 56 and microsecond 789012, this gives
        // (34*100+56)*1000000+789012 = 3456789012.
        if (stringValue.equals("MINUTE_MICROSECOND")) {
            final SqlFormulaColumn datePart = this.createDatePart("MINUTE", expression);
            final SqlFormulaColumn datePart2 = this.createDatePart("SECOND", expression);
            final SqlFormulaColumn datePart3 = this.createDatePart("MICROSECOND", expression);
            if (sqlFormulaColumn.hasAlias()) {
                return this.multiplyAddColumn(this.multiplyAdd(datePart, datePart2, CENTISECOND_DIVISOR), datePart3, ExtractFunction.MICROSECOND_DIVISOR, sqlFormulaColumn.getAlias());
            }
            return this.multiplyAddColumn(this.multiplyAdd(datePart, datePart2, CENTISECOND_DIVISOR), datePart3, ExtractFunction.MICROSECOND_DIVISOR, "EXTRACT");
        }
        else if (stringValue.equals("HOUR_MICROSECOND")) {
            // Builds ((hour*100+minute)*100+second)*1000000+microsecond; only the outermost call
            // receives the column name.
            final SqlFormulaColumn datePart4 = this.createDatePart("HOUR", expression);
            final SqlFormulaColumn datePart5 = this.createDatePart("MINUTE", expression);
            final SqlFormulaColumn datePart6 = this.createDatePart("SECOND", expression);
            final SqlFormulaColumn datePart7 = this.createDatePart("MICROSECOND", expression);
            if (sqlFormulaColumn.hasAlias()) {
                return this.multiplyAddColumn(this.multiplyAdd(this.multiplyAdd(datePart4, datePart5, CENTISECOND_DIVISOR), datePart6, CENTISECOND_DIVISOR), datePart7, ExtractFunction.MICROSECOND_DIVISOR, sqlFormulaColumn.getAlias());
            }
            return this.multiplyAddColumn(this.multiplyAdd(this.multiplyAdd(datePart4, datePart5, CENTISECOND_DIVISOR), datePart6, CENTISECOND_DIVISOR), datePart7, ExtractFunction.MICROSECOND_DIVISOR, "EXTRACT");
        }
        else if (stringValue.equals("HOUR_SECOND")) {
            // For example hour 12, minute 34 and second 56 give (12*100+34)*100+56 = 123456.
            final SqlFormulaColumn datePart8 = this.createDatePart("HOUR", expression);
            final SqlFormulaColumn datePart9 = this.createDatePart("MINUTE", expression);
            final SqlFormulaColumn datePart10 = this.createDatePart("SECOND", expression);
            if (sqlFormulaColumn.hasAlias()) {
                return this.multiplyAddColumn(this.multiplyAdd(datePart8, datePart9, CENTISECOND_DIVISOR), datePart10, ExtractFunction.CENTISECOND_DIVISOR, sqlFormulaColumn.getAlias());
            }
            return this.multiplyAddColumn(this.multiplyAdd(datePart8, datePart9, CENTISECOND_DIVISOR), datePart10, ExtractFunction.CENTISECOND_DIVISOR, "EXTRACT");
        }
        else if (stringValue.equals("DAY_MICROSECOND")) {
            // Builds (((day*100+hour)*100+minute)*100+second)*1000000+microsecond, with five
            // DATEPART calls over the same source expression.
            final SqlFormulaColumn datePart11 = this.createDatePart("DAY", expression);
            final SqlFormulaColumn datePart12 = this.createDatePart("HOUR", expression);
            final SqlFormulaColumn datePart13 = this.createDatePart("MINUTE", expression);
            final SqlFormulaColumn datePart14 = this.createDatePart("SECOND", expression);
            final SqlFormulaColumn datePart15 = this.createDatePart("MICROSECOND", expression);
            if (sqlFormulaColumn.hasAlias()) {
                return this.multiplyAddColumn(this.multiplyAdd(this.multiplyAdd(this.multiplyAdd(datePart11, datePart12, CENTISECOND_DIVISOR), datePart13, CENTISECOND_DIVISOR), datePart14, CENTISECOND_DIVISOR), datePart15, ExtractFunction.MICROSECOND_DIVISOR, sqlFormulaColumn.getAlias());
            }
            return this.multiplyAddColumn(this.multiplyAdd(this.multiplyAdd(this.multiplyAdd(datePart11, datePart12, CENTISECOND_DIVISOR), datePart13, CENTISECOND_DIVISOR), datePart14, CENTISECOND_DIVISOR), datePart15, ExtractFunction.MICROSECOND_DIVISOR, "EXTRACT");
        }
        else if (stringValue.equals("DAY_SECOND")) {
            // For example day 5, hour 12, minute 34 and second 56 give 5123456.
            final SqlFormulaColumn datePart16 = this.createDatePart("DAY", expression);
            final SqlFormulaColumn datePart17 = this.createDatePart("HOUR", expression);
            final SqlFormulaColumn datePart18 = this.createDatePart("MINUTE", expression);
            final SqlFormulaColumn datePart19 = this.createDatePart("SECOND", expression);
            if (sqlFormulaColumn.hasAlias()) {
                return this.multiplyAddColumn(this.multiplyAdd(this.multiplyAdd(datePart16, datePart17, CENTISECOND_DIVISOR), datePart18, CENTISECOND_DIVISOR), datePart19, ExtractFunction.CENTISECOND_DIVISOR, sqlFormulaColumn.getAlias());
            }
            return this.multiplyAddColumn(this.multiplyAdd(this.multiplyAdd(datePart16, datePart17, CENTISECOND_DIVISOR), datePart18, CENTISECOND_DIVISOR), datePart19, ExtractFunction.CENTISECOND_DIVISOR, "EXTRACT");
        }
        else if (stringValue.equals("DAY_MINUTE")) {
            // For example day 5, hour 12 and minute 34 give (5*100+12)*100+34 = 51234.
            final SqlFormulaColumn datePart20 = this.createDatePart("DAY", expression);
            final SqlFormulaColumn datePart21 = this.createDatePart("HOUR", expression);
            final SqlFormulaColumn datePart22 = this.createDatePart("MINUTE", expression);
            if (sqlFormulaColumn.hasAlias()) {
                return this.multiplyAddColumn(this.multiplyAdd(datePart20, datePart21, CENTISECOND_DIVISOR), datePart22, ExtractFunction.CENTISECOND_DIVISOR, sqlFormulaColumn.getAlias());
            }
            return this.multiplyAddColumn(this.multiplyAdd(datePart20, datePart21, CENTISECOND_DIVISOR), datePart22, ExtractFunction.CENTISECOND_DIVISOR, "EXTRACT");
        }
        else if (stringValue.indexOf("_") == -1) {
            // With no underscore, a single DATEPART column is returned. An unknown part name is
            // rejected inside createDatePartColumn.
            if (sqlFormulaColumn.hasAlias()) {
                return this.createDatePartColumn(sqlFormulaColumn.getAlias(), stringValue, expression);
            }
            return this.createDatePartColumn("EXTRACT", stringValue, expression);
        }
        else {
            // Handles other two-part names, such as SECOND_MICROSECOND or YEAR_MONTH. Any name
            // that splits into a number of pieces other than two is rejected here.
            final String[] parts = StringUtils3.split(stringValue, "_");
            if (parts.length != 2) {
                throw ErrorMessages3.formatException(null, "The '{0}' value for parameter {1} in function '{2}' is invalid.", new Object[]{stringValue, "part", "EXTRACT"});
            }
            final SqlFormulaColumn datePart23 = this.createDatePart(parts[0], expression);
            final SqlFormulaColumn datePart24 = this.createDatePart(parts[1], expression);
            SqlValueExpression sqlValueExpression;
            // Only the second part decides the multiplier; for example second 56 and microsecond
            // 789012 give 56*1000000+789012 = 56789012.
            if ("MICROSECOND".equals(parts[1])) {
                sqlValueExpression = ExtractFunction.MICROSECOND_DIVISOR;
            }
            else {
                sqlValueExpression = ExtractFunction.CENTISECOND_DIVISOR;
            }
            if (sqlFormulaColumn.hasAlias()) {
                return this.multiplyAddColumn(datePart23, datePart24, sqlValueExpression, sqlFormulaColumn.getAlias());
            }
            return this.multiplyAddColumn(datePart23, datePart24, sqlValueExpression, "EXTRACT");
        }
    }
    
    /**
     * Builds an unnamed DATEPART, for use as an operand inside the arithmetic.
     */
    private SqlFormulaColumn createDatePart(final String s, final SqlExpression sqlExpression) throws Exception {
        return this.createDatePartColumn(null, s, sqlExpression);
    }
    
    /**
     * The name s labels the resulting column, and null leaves it unnamed. partName must exactly
     * match one of the nine supported names, or the same invalid-part error as in
     * resolveExpression is thrown.
     */
    private SqlFormulaColumn createDatePartColumn(final String s, final String partName, final SqlExpression source) throws Exception {
        final SqlCollection<SqlExpression> sqlCollection = new SqlCollection<SqlExpression>();
        if (partName.equals("MICROSECOND")) {
            sqlCollection.add(ExtractFunction.MICROSECOND_PART);
        }
        else if (partName.equals("SECOND")) {
            sqlCollection.add(ExtractFunction.SECOND_PART);
        }
        else if (partName.equals("MINUTE")) {
            sqlCollection.add(ExtractFunction.MINUTE_PART);
        }
        else if (partName.equals("HOUR")) {
            sqlCollection.add(ExtractFunction.HOUR_PART);
        }
        else if (partName.equals("DAY")) {
            sqlCollection.add(ExtractFunction.DAY_PART);
        }
        else if (partName.equals("WEEK")) {
            sqlCollection.add(ExtractFunction.WEEK_PART);
        }
        else if (partName.equals("MONTH")) {
            sqlCollection.add(ExtractFunction.MONTH_PART);
        }
        else if (partName.equals("QUARTER")) {
            sqlCollection.add(ExtractFunction.QUARTER_PART);
        }
        else {
            if (!partName.equals("YEAR")) {
                throw ErrorMessages3.formatException(null, "The '{0}' value for parameter {1} in function '{2}' is invalid.", new Object[]{partName, "part", "EXTRACT"});
            }
            sqlCollection.add(ExtractFunction.YEAR_PART);
        }
        // The part literal goes first and the source second, giving DATEPART(part, source). The
        // same source object is added to every DATEPART built for one EXTRACT.
        sqlCollection.add(source);
        if (s != null) {
            return new SqlFormulaColumn("DATEPART", s, sqlCollection);
        }
        return new SqlFormulaColumn("DATEPART", sqlCollection);
    }
    
    /**
     * The unnamed form is used for the inner steps of a chain, so that only the outermost step is
     * wrapped as a named column.
     */
    private SqlExpression multiplyAdd(final SqlExpression sqlExpression, final SqlExpression sqlExpression2, final SqlValueExpression sqlValueExpression) {
        return this.multiplyAddColumn(sqlExpression, sqlExpression2, sqlValueExpression, null);
    }
    
    // Builds (sqlExpression * sqlValueExpression) + sqlExpression2, wrapped in an aliased column when a name is given.
    private SqlExpression multiplyAddColumn(final SqlExpression sqlExpression, final SqlExpression sqlExpression2, final SqlValueExpression sqlValueExpression, final String s) {
        final SqlOperationExpression sqlOperationExpression = new SqlOperationExpression(SqlOperationType.MULTIPLY, sqlExpression, sqlValueExpression);
        final SqlOperationExpression sqlOperationExpression2 = new SqlOperationExpression(SqlOperationType.PLUS, sqlOperationExpression, sqlExpression2);
        if (s == null) {
            return sqlOperationExpression2;
        }
        // The name is applied once, around the whole sum, which keeps the original alias or
        // "EXTRACT" on the result.
        return new SqlOperationColumn(s, sqlOperationExpression2);
    }
    
    @Override
    public boolean isResolvable(final SqlColumn sqlColumn) {
        if (!(sqlColumn instanceof SqlFormulaColumn)) {
            return false;
        }
        final SqlFormulaColumn sqlFormulaColumn = (SqlFormulaColumn)sqlColumn;
        // Requiring exactly two parameters is what makes the get(0) and get(1) calls in
        // resolveExpression valid.
        return StringUtils3.sameText("EXTRACT", sqlFormulaColumn.getColumnName()) && 2 == sqlFormulaColumn.getParameters().size();
    }
}
