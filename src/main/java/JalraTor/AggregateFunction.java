package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IFunctionArg;
import cdata.sql.MetaInfo;
import cdata.sql.SqlValue;

/**
 * All constructors take exactly one argument by default, and prepare rejects any other count
 * regardless of min and max.
 */
public abstract class AggregateFunction extends BaseFunction {

    public static String avgName = "AVG";
    public static String stdevName = "STDEV";
    public static String stdevpName = "STDEVP";
    public static String varName = "VAR";
    public static String varpName = "VARP";
    public static String medianName = "MEDIAN";
    public static String sumName = "SUM";
    public static String maxName = "MAX";
    public static String minName = "MIN";
    public static String countName = "COUNT";
    public static String countBigName = "COUNT_BIG";
    public static String stringAggName = "STRING_AGG";
    public static String rankName = "RANK";
    public static String denseRankName = "DENSE_RANK";
    public static String rowNumberName = "ROW_NUMBER";
    public static String ntileName = "NTILE";
    public static String percentRankName = "PERCENT_RANK";
    public static String lagName = "LAG";

    /**
     * Creates new instance with the specified name and result type.
     * 
     * @param name function name
     * @param resultType a type of result value
     */
    protected AggregateFunction(String name, int resultType) {
        super(name, resultType, 1, 1);
    }

    /**
     * Creates new instance with the specified name.
     * 
     * @param name function name
     */
    protected AggregateFunction(String name) {
        // -99 is passed as the result type when none is given.
        super(name, -99, 1, 1);
    }

    /**
     * Creates a new instance of the {@code AggregateFunction} class.
     * 
     * @param name function name
     * @param min min args count
     * @param max max allowed args count.
     */
    protected AggregateFunction(String name, int min, int max) {
        super(name, -99, min, max);
    }

    /**
     * Binds aggregate function argument to one of column in input data set. The
     * arguments of the aggregate function may contain expressions which use
     * columns of a data source. This method looks for data source column in
     * some argument and returns it if column was found. In other way null is
     * returned.
     * 
     * @param args function arguments
     * @return the bound argument, or null
     */
    protected IFunctionArg bindDynamicArg(IFunctionArg[] args) {
        // Only the first argument is examined.
        ColumnInfo column = args[0].getDynamicBinding();
        if (column == null) {
            return null;
        }
        else {
            // The result column takes the function name as its name and the source column's data
            // type and size.
            MetaInfo meta = new MetaInfo(-1, "", "", "", "", getName(),
                getName(), (column).getDataType(), 0,
                (column).getColumnSize(), 0, 0, false, false, false, true,
                true, false, false, null, null, null);
            return new FunctionColumnInfo(meta, null);
        }
    }

    @Override
    public boolean isDeterministic() {
        return true;
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        // Aggregates are computed by the server, so local evaluation always yields null.
        return null;
    }

    @Override
    public boolean isServerSideFunction() {
        return true;
    }

    @Override
    public boolean isAggregateFunction() {
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws Exception
     */
    @Override
    public IFunctionArg prepare(IFunctionArg[] args) throws Exception {
        if (args.length != 1) {
            throw new Exception("Wrong list of parameters in the aggregate function "
                + getName());
        }

        IFunctionArg dynamicArg = bindDynamicArg(args);
        if (dynamicArg != null) {
            return dynamicArg;
        }

        SqlValue staticBinding = args[0].getStaticBinding();
        if (staticBinding == null) {
            // A missing static value is replaced by the SQL null value, so the returned argument
            // never carries a null binding.
            staticBinding = SqlValue.getNullValueInstance();
        }
        return new FunctionColumnInfo(null, staticBinding);
    }
}
