/*
 * Formula column for SUM whose result type is derived from the argument's type and cached after
 * the first call.
 */
package JalraTor;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

final class SumFormulaColumn extends FunctionFormula {

    private ResultDataType m_rstype;

    public SumFormulaColumn(SqlFormulaColumn sqlFormulaColumn, List<IFormula> listFormulaColumns)
    {
        super(sqlFormulaColumn, "SUM", listFormulaColumns);
    }

    @Override
    public ResultDataType getResultDataType(FormulaEvaluationContext formulaevaluationcontext)
        throws Exception
    {
        // Computed once per instance; later calls return the cached type even with a different
        // context.
        if(m_rstype == null)
        {
            ResultDataType resultdatatype = super.getResultDataType(formulaevaluationcontext);
            int sumType = -1;
            // Widens type codes: 4 or 5 become -5, -6 becomes 4, 5000 becomes 5002, and 5001 or
            // 5002 become 5003; any other code keeps the argument's type unchanged.
            switch(resultdatatype.DataType)
            {
            case 4:
            case 5:
                sumType = -5;
                break;

            case -6: 
                sumType = 4;
                break;

            case 5000: 
                sumType = 5002;
                break;

            case 5001: 
            case 5002: 
                sumType = 5003;
                break;
            }
            if(sumType == -1)
            {
                m_rstype = resultdatatype;
            } else
            {
                // Sizes for the widened code come from the connection's type information, and the
                // first three entries feed the new ResultDataType.
                int sizes[] = TypeNames.computeColumnSizesWithScale(formulaevaluationcontext.getConnection(), sumType, null, null, null, false);
                m_rstype = new ResultDataType(sumType, sizes[0], sizes[1], sizes[2]);
            }
        }
        return m_rstype;
    }
}
