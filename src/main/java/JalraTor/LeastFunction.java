/*
 * Evaluates LEAST, and through the second constructor the same logic under another name and
 * ComparisonType. evaluate keeps a running winner, asks the context's comparer whether each later
 * argument comes before it in the configured order, and returns null once it meets a null
 * argument. prepare derives the result column's data type code from the arguments' bindings
 * through resolveType. resolveType picks among numeric codes by a fixed precedence; otherwise it
 * falls back to 12, unless every argument shares one of three specific codes.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IFunctionArg;
import cdata.sql.IValueComparer;
import cdata.sql.MetaInfo;

import java.math.BigDecimal;

/**
 * Implementation of the LEAST method, used to support returning the lowest value out of the arguments passed
 * in. This value is returned regardless which argument it is in the list.
 */
public class LeastFunction extends BaseFunction
{
    public static final String NAME = "LEAST";

    /**
     * The order handed to the comparer for every comparison; SMALLER for LEAST.
     */
    private final ComparisonType order;
    
    public LeastFunction()
    {
        this(NAME, ComparisonType.SMALLER);
    }

    /**
     * GREATEST under its own name, with the order BIGGER.
     */
    public LeastFunction(String name, ComparisonType order)
    {
        super(name, -99, 1, -1);
        this.order = order;
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception
    {
        checkArgCount(args);
        
        // A single argument is returned as is, without a null check or comparison, so LEAST(x)
        // yields x even when x is null.
        if (args.length == 1)
            return args[0];
        
        Object least = args[0];
        // A null first argument ends evaluation at once; later arguments are tested with
        // isNullValue instead.
        if(least == null)
            return null;

        IValueComparer compare = context.getComparer();
        for (int i = 1; i < args.length; i++)
        {
            Object next = args[i];
            if(isNullValue(next)) return null; //All operations with null return null

            // The comparison runs through the context comparer, so mixed types follow its rules; a
            // null result counts as "not before".
            Object result = compare.compare(next, least, order);
            // Only a value strictly before the current one in the order replaces it, so among
            // equal values the earliest is kept.
            if (result != null && ((Boolean)result).booleanValue())
                least = next;
        }

        return least;
    }

    @Override
    public IFunctionArg prepare(IFunctionArg[] args) throws Exception
    {
        // One type code per argument. An argument with neither binding keeps the array default 0,
        // which no branch of resolveType accepts, so the result falls back to 12.
        int [] ids = new int[args.length];
        for(int i = 0; i < args.length; i++)
        {
            // The dynamic binding's type takes precedence over the static one.
            if(args[i].getDynamicBinding() != null)
                ids[i] = args[i].getDynamicBinding().getDataType();
            else if(args[i].getStaticBinding() != null)
                ids[i] = args[i].getStaticBinding().getDataType();
        }

        int resultType = resolveType(ids);
        // Apart from resultType and the function's name, which is used twice, every metadata value
        // is fixed.
        MetaInfo meta = new MetaInfo(-1, "", "", "", "", getName(), getName(), resultType,
            0, 0, 0, 0, false, false, false, true, true, false, false, null, null, null);
        
        return new FunctionColumnInfo(meta, null);
    }
    
    /**
     * Example: codes {4, 8, -5} are all numeric; 3 is absent and 8 is present, so the result is 8.
     * Codes {5, 5} pass isNumericTypes but match none of the five loops and fall through to 12, as
     * does an empty array.
     */
    private static int resolveType(int[] ids)
    {
        // The precedence is 3, then 8, 6, -5, 4. The first of these present anywhere in ids wins,
        // whatever the argument order.
        if (isNumericTypes(ids))
        {            
            for(int typeId : ids)
                if(typeId == 3)
                    return 3;

            for(int typeId : ids)
                if(typeId == 8)
                    return 8;

            for(int typeId : ids)
                if(typeId == 6)
                    return 6;

            for(int typeId : ids)
                if(typeId == -5)
                    return -5;

            for(int typeId : ids)
                if(typeId == 4)
                    return 4;
        }
        else if (allEqual(ids, 93))
            return 93;
        else if (allEqual(ids, 91))
            return 91;
        else if (allEqual(ids, 92))
            return 92;
        else
            for(int typeId : ids)
            {
                // The loop and the fall-through both give 12, so every non-uniform, non-numeric
                // set resolves to 12.
                if(typeId == 12)
                    return 12;
            }

        return 12;
    }
    
    private static int resolveValueType(Object[] values)
    {
        if (allNumbers(values))
        {            
            for(Object value : values)
                if(value instanceof BigDecimal)
                    return 3;

            for(Object value : values)
                if(value instanceof Double)
                    return 8;

            for(Object value : values)
                if(value instanceof Float)
                    return 6;

            for(Object value : values)
                if(value instanceof Long)
                    return -5;

            for(Object value : values)
                if(value instanceof Integer)
                    return 4;

            for(Object value : values)
                if(value instanceof Short)
                    return 5;
        }
        else if (allDateTimes(values))
            return 93;
        else
            for(Object value : values)
            {
                if(value instanceof String)
                    return 12;
            }

        return 12;
    }
    
    /**
     * Accepts only the codes -5, 3, 6, 8, 4 and 5; one other code makes the whole set non-numeric,
     * and an empty array counts as numeric.
     */
    private static boolean isNumericTypes(int[] ids)
    {
        for(int typeId : ids)
        {
            if (typeId != -5 && typeId != 3 && 
                    typeId != 6 && typeId != 8 && typeId != 4 && typeId != 5)     
                return false;
        }
        
        return true;
    }
    
    private static boolean allNumbers(Object[] values)
    {
        for(Object value : values)
        {
            if(!(value instanceof Number))
                return false;
        }

        return true;
    }
    
    /**
     * Returns true for an empty array, but resolveType never reaches this with one, because
     * isNumericTypes already accepts empty input.
     */
    private static boolean allEqual(int[] ids, int testId)
    {
        for(int typeId : ids)
        {
            if (typeId != testId)
                return false;
        }
        
        return true;
    }
    
    private static boolean allDateTimes(Object[] values)
    {
        for(Object value : values)
        {
            if(!(value instanceof DateTimeValue))
                return false;
        }

        return true;
    }
    
    private static Object leastOf(Object left, Object right, int type) throws Exception
    {
        switch (type)
        {
            case -5:
                long leftLong = DataTypeConverter.getValueAsLong(left, 0L);
                long rightLong = DataTypeConverter.getValueAsLong(right, 0L);
                return leftLong <= rightLong ? leftLong : rightLong;
            case -2:
                byte leftShortest = DataTypeConverter.getValueAsByte(left, (byte)0);
                byte rightShortest = DataTypeConverter.getValueAsByte(right, (byte)0);
                return leftShortest <= rightShortest ? leftShortest : rightShortest;
            case 3:
                BigDecimal leftBigDecimal = DataTypeConverter.getValueAsDecimal(left, null);
                BigDecimal rightBigDecimal = DataTypeConverter.getValueAsDecimal(right, null);
                return leftBigDecimal.compareTo(rightBigDecimal) <= 0 ? leftBigDecimal : rightBigDecimal;
            case 4:
                int leftInt = DataTypeConverter.getValueAsInt(left, 0);
                int rightInt = DataTypeConverter.getValueAsInt(right, 0);
                return leftInt <= rightInt ? leftInt : rightInt;
            case 6:
                float leftFloat = DataTypeConverter.getValueAsFloat(left, 0.0F);
                float rightFloat = DataTypeConverter.getValueAsFloat(right, 0.0F);
                return leftFloat <= rightFloat ? leftFloat : rightFloat;
            case 8:
                double leftDouble = DataTypeConverter.getValueAsDouble(left, 0.0);
                double rightDouble = DataTypeConverter.getValueAsDouble(right, 0.0);
                return leftDouble <= rightDouble? leftDouble : rightDouble;
            case 93:
                DateTimeValue leftDateTime = DataTypeConverter.getValueAsRSBDateTime(left, null);
                DateTimeValue rightDateTime = DataTypeConverter.getValueAsRSBDateTime(right, null);
                return leftDateTime.sortKey() <= rightDateTime.sortKey() ? leftDateTime : rightDateTime;
            case 12:

                String leftString = DataTypeConverter.getValueAsString(left, null);
                String rightString = DataTypeConverter.getValueAsString(right, null);
                return leftString.compareTo(rightString) <= 0 ? leftString : rightString;
            default: return left;
        }
    }
}
