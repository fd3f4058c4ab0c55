/*
 * Holds one set of parameters as parallel arrays: getType and getValue read index i of types and
 * values, and getCount is the values length.
 */
package JalraTor;

class ParameterBatch extends AbstractBulkBase 
{
    private int[] types;
    private Object[] values;

    public ParameterBatch(int[] types, Object[] values) 
    {
        this.types = types;
        this.values = values;
    }

    public int getCount() 
    {
        return values.length;
    }

    public int getType(int index) 
    {
        return types[index];
    }

    public Object getValue(int index) 
    {
        return values[index];
    }
}
