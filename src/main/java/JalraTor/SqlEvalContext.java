package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.ICoreTypeConverter;
import cdata.sql.IDataConnection;
import cdata.sql.IFunction;
import cdata.sql.IValueComparer;
import cdata.sql.IValueConverter;
import cdata.sql.MetaInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlStatement;

import java.util.Hashtable;

/**
 * SQL EvaluationContext extends EvaluationContext to implement SQL-specific
 * functionality.
 */
public class SqlEvalContext extends FormulaEvaluationContext {

    private ExtendedDataConnection connection;
    private SqlStatement statement;
    private ColumnInfo[] columns;
    private DefaultValueComparer comparer;
    private ObjectConverter converter;
    private ObjectConverter clientConverter;
    private String sourceResolvesFunctions;
    private SizedResource rowContext;

    /**
     * Initializes a new instance.
     *
     * @param connection calling connection (or session)
     * @param statement  statement the evaluation is part of
     * @param columns    column list of columns in the current result set
     */
    public SqlEvalContext(ExtendedDataConnection connection,
                          SqlStatement statement, ColumnInfo[] columns) {
        this.connection = connection;
        this.statement = statement;
        this.columns = columns;
        // Comparer and converter use the server converter, while the client converter wraps the
        // connection's client converter.
        this.comparer = new DefaultValueComparer(this.connection.getServerConverter());
        this.converter = new ObjectConverter(this.connection.getServerConverter());
        this.clientConverter = new ObjectConverter(this.connection.getClientConverter());
        // Read once per context; a later change to the property does not affect this instance.
        this.acceptSourceDateTimeString = this.connection.getBooleanProperty("AcceptDateTimeStringFromSource",
                false);
    }

    /**
     * Sets an option on the context.
     */
    public void setOption(DbOptions optionName, Object optionValue) {
        // Only SourceResolvesFunctions is kept; other options are ignored. A value that is not a
        // String throws ClassCastException.
        if (DbOptions.SourceResolvesFunctions == optionName) {
            sourceResolvesFunctions = (String) optionValue;
        }
    }

    /**
     * Gets the current row index for the resource.
     */
    public int getRowIndex() {
        if (this.rowContext != null) {
            // Without a row context this returns -1, so callers must treat a negative index as
            // having no row.
            return this.rowContext.size2();
        }

        return -1;
    }

    /**
     * Clears all state so that the object can be reused
     * for a new row being evaluated.
     */
    @Override
    public void clearRowState() {
        if (rowState != null) {
            for (Object obj : rowState.values()) {
                if (obj instanceof RowStateHandler) {
                    // One failing handler must not stop the others from clearing, nor the base
                    // class reset below.
                    try {
                        ((RowStateHandler) obj).close();
                    } catch (Exception e) {
                        // ignore.
                    }
                }
            }
        }
        super.clearRowState();
    }

    /**
     * Gets the connection to use during the evaluation.
     */
    @Override
    public IDataConnection getConnection() {
        return this.connection;
    }

    /**
     * Gets the converter to use during the evaluation.
     */
    @Override
    public IValueConverter getConverter() {
        return this.converter;
    }

    /**
     * Gets the client connection converter to use during the evaluation.
     */
    @Override
    public IValueConverter getClientConverter() {
        return this.clientConverter;
    }

    /**
     * Gets the type converter object to use during the evaluation.
     */
    @Override
    public ICoreTypeConverter getInvariantTypeConverter() {
        return this.connection.getDefaultConverter();
    }

    /**
     * Gets the column metadata for the given column.
     *
     * @param column column for which metadata is requested
     * @return column metadata
     */
    @Override
    public ColumnInfo getMetadata(SqlColumn column)
            throws Exception {
        ColumnInfo result = null;

        if (this.columns != null) {
            String alias = column.getAlias();
            name_check:
            {
                for (int i = 0; i < columns.length; i++) {
                    ColumnInfo ci = columns[i];
                    String n;
                    // MetaInfo columns match by alias, others by name; the first match wins.
                    if (ci instanceof MetaInfo) {
                        n = ci.getColumnAlias();
                    } else {
                        n = ci.getColumnName();
                    }
                    if (StringUtils3.namesEqual(alias, n)) {
                        result = columns[i];
                        break name_check;
                    }
                }
            } // name_check
        }

        return result;
    }

    /**
     * Gets the specified function.
     *
     * @param expr Desired function expression
     * @return function
     */
    @Override
    public IFunction getFunction(SqlFormulaColumn expr)
            throws Exception {
        // When set, the source resolves the functions, and the resolver is fetched without a
        // statement.
        if (this.sourceResolvesFunctions != null) {
            SqlFunctionResolver fr = (SqlFunctionResolver) this.connection
                    .getFunctionResolver(null);
            cdata.sql.IQueryEvaluation anl = this.connection.getQueryEvaluation();
            return SqlFunctionResolver.resolveFormulaFunction(fr, anl,
                    this.statement, expr, this.sourceResolvesFunctions);
        }

        return this.connection.getFunctionResolver(this.statement).resolveFunction(expr);
    }

    /**
     * True if the source is supposed to handle the conversion from Date/Time to a
     * character string when it would natively be a Date, Time, or Timestamp
     * datatype.
     *
     * @return true if the source is supposed to handle the conversion from Date/Time to a
     * character string when it would natively be a Date, Time, or Timestamp
     * datatype.
     */
    @Override
    public boolean getAcceptSourceDateTimeString() {
        return acceptSourceDateTimeString;
    }

    /**
     * Gets the set of values not associated with a particular result row
     * that have been pre-computed so they don't produce different values
     * during the evaluation of a single row.
     */
    @Override
    public Hashtable<String, Object> getPreEvaluateValues() {
        // Filled lazily once, so every row of an evaluation sees the same current-time values.
        populatePreEvaluateValues();
        return this.preEvaluateValues;
    }

    /**
     * Gets the value comparer to use during the evaluation.
     */
    @Override
    public IValueComparer getComparer() {
        return this.comparer;
    }

    private void populatePreEvaluateValues() {
        if (this.preEvaluateValues == null) {
            try {
                FunctionEvaluationContext ec = new FormulaFunc.WrappedFunctionContext(this);
                Hashtable<String, Object> h = new Hashtable<String, Object>();
                // The table is assigned before it is filled, so if one function throws, the later
                // keys stay missing and the fill is never retried.
                this.preEvaluateValues = h;
                h.put("CURRENT_TIMESTAMP",
                        (new CurrentTimestampFunction2()).evaluate(ec, null));
                h.put("CURRENT_DATE", (new CurrentDateFunction()).evaluate(ec, null));
                h.put("CURRENT_TIME", (new CurrentTimeFunction()).evaluate(ec, null));
                h.put("SYSDATETIME", (new SysDateTimeFunction()).evaluate(ec, null));
                h.put("SYSUTCDATETIME",
                        (new SysUtcDateTimeFunction2()).evaluate(ec, null));
                h.put("GETDATE", (new GetDateFunction()).evaluate(ec, null));
                h.put("GETUTCDATE", (new GetUtcDateFunction()).evaluate(ec, null));
            } catch (Exception e) {
                // ignore (best try only).
            }
        }
    }

    void setRowContext(SizedResource rowContext) {
        this.rowContext = rowContext;
    }
}
