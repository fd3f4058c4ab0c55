package JalraTor;

import java.util.ArrayList;
import java.util.List;

public class EmptyRow extends ResettableCounter
{
    private List<Value> rows;

    public EmptyRow()
    {
        super(null);
        rows = new ArrayList<Value>();
    }

    /**
     * Builds one value from the buffered rows, then clears the buffer and stores that value
     * through the base put.
     */
    public void load(int count, QueryContext qc) throws Exception
    {
        Value value = new RowValueBuilder(qc).build(rows, count);
        rows.clear();
        super.put(value.getValue());
    }

    @Override
    protected ResettableCounter newInstance()
    {
        EmptyRow so = new EmptyRow();
        for (Value v : rows)
            so.rows.add(v);
        return so;
    }

    @Override
    protected void onReset()
    {
        rows.clear();
        super.put(null);
    }

    @Override
    public boolean isEmpty() { return rows.size() == 0; }

    @Override
    public void put(Object va)
    {
        rows.add((Value) va);
    }
}
