package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * Creates a replicate function to take in and replicate a string pattern multiple times.
 */
public class ReplicateFunction extends BaseFunction
{
    /**
     * Constructor for a replicate function
     */
    public ReplicateFunction() 
    {
        // Returns type 12 and takes exactly two arguments.
        super("REPLICATE", 12, 2, 2);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception
    {
        checkArgCount(args);
        
        // return empty string if expression is null
        if (isNullValue(args[0]))
            return "";
        
        // An unconvertible count turns into 0 and so gives null.
        int replicateCount = DataTypeConverter.getValueAsInt(args[1],0);
        // A count below 1 gives null, while a null pattern gives an empty string.
        if(replicateCount < 1) return null;
             
        StringBuffer replicated = new StringBuffer();
        String replicate = DataTypeConverter.getValueAsString(args[0], null);
        // E.g. pattern "ab" with count 3 gives "ababab"; a very large count can use up the heap.
        for (; replicateCount > 0; --replicateCount)
            replicated.append(replicate);
            
        return replicated.toString();
    }
}
