package cdata.sql;

/**
 * Formula Base - default implementation for IFormula.
 */
public abstract class FormulaBase implements IFormula {
    @Override
    public Object evaluate(FormulaEvaluationContext ctx, IResultSet prefixResults) throws Exception { return (null); }

    @Override
    public ResultDataType getResultDataType(FormulaEvaluationContext ctx) throws Exception {
        return (null);
    }

    @Override
    public IFunction getFunction(FormulaEvaluationContext formulaCtx) throws Exception { return (null); }

    @Override
    public boolean resultIsConstant() throws Exception {
        return (false);
    }

    /**
     * Cached flag: whether negative scale and precision are allowed in column metadata values.
     */
    private Boolean negativePrecisionScaleSupported;

    /**
     * If the current datatype allows negative scale and precision in column metadata values.
     * @return if the data type allows negative scale and precision.
     */
    public boolean isNegativePrecisionScaleSupported(IDataConnection ctx) {
        // Looked up only once and then cached, so a changed option on the connection is not seen
        // afterwards, and the first connection passed in decides the result.
        if (this.negativePrecisionScaleSupported == null) {
            this.negativePrecisionScaleSupported = getBooleanDbOption(ctx, DbOptions.SupportsNegativePrecisionScale, false);
        }
        return this.negativePrecisionScaleSupported;
    }

    protected boolean getBooleanDbOption(IDataConnection connection, DbOptions dbOption, boolean defaultValue) {
        Object opVal = connection.getDbOption(dbOption);
        // Values that are missing or not Boolean fall back to the given default.
        if (opVal instanceof Boolean) {
            return (Boolean) opVal;
        }
        return defaultValue;
    }
}
