package JalraTor;

import cdata.sql.IFunctionArg;
import cdata.sql.MetaInfo;

import java.sql.Types;

/**
 * RANK, and the base of the other ranking window functions: the result type is fixed by the
 * function, not taken from an argument.
 */
class RankAggregateFunction extends AggregateFunction {
    private final int resultType;

    public RankAggregateFunction() {
        this(rankName, Types.BIGINT, 0, 0);
    }

    protected RankAggregateFunction(String name, int resultType, int min, int max) {
        super(name, min, max);
        this.resultType = resultType;
    }

    @Override
    public int getReturnDataType() {
        return resultType;
    }

    @Override
    public IFunctionArg prepare(IFunctionArg[] args) throws Exception {
        if (args.length < getMinArgs() || args.length > getMaxArgs()) {
            throw new Exception("Wrong list of parameters in the aggregate function " + getName());
        }
        return new FunctionColumnInfo(new MetaInfo(-1, "", "", "", "", getName(), getName(), resultType, 0,
            0, 0, 0, false, false, false, true, true, false, false, null, null, null), null);
    }
}
