package JalraTor;

import cdata.sql.ColumnInfo;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class MedianAccumulator extends ResettableCounter
{
    private List<Value> rows;

    public MedianAccumulator()
    {
        super(null);
        rows = new ArrayList<Value>();
    }

    /**
     * Stores the median of the buffered rows through the base put, then clears the buffer. An even
     * count of numbers gives the mean of the two middle values, any other type the lower one.
     */
    public void finish(ColumnInfo info, ExecutionContext context) throws Exception
    {
        rows.sort((a, b) -> a.compareTo(b, context));
        int count = rows.size();
        Object median = count == 0 ? null : rows.get((count - 1) / 2).getValue();
        if (count % 2 == 0 && median instanceof Number)
        {
            BigDecimal sum = new BigDecimal(median.toString()).add(new BigDecimal(rows.get(count / 2).getValue().toString()));
            BigDecimal mean = sum.divide(BigDecimal.valueOf(2));
            median = info.getDataType() == Types.DECIMAL ? mean : (Object) mean.doubleValue();
        }
        rows.clear();
        super.put(median);
    }

    @Override
    protected ResettableCounter newInstance()
    {
        MedianAccumulator so = new MedianAccumulator();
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
