/*
 * Derives a column-size value for each metadata row from its DataType, DisplaySize and
 * NumericPrecision columns, whichever are present. evaluate finds those columns by name and,
 * depending on the type code, returns either the precision or the display size, while
 * getResultDataType builds and caches the formula's own result type.
 */
package JalraTor;

import cdata.sql.FormulaBase;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;

class ColumnSizeFormula extends FormulaBase {
    private ResultDataType resultType;

    public ColumnSizeFormula() {
    }

    @Override
    public Object evaluate(FormulaEvaluationContext ctx, IResultSet rs) throws Exception {
        // These fallbacks apply when a column is missing: display size 2000, type code 12 and
        // precision 0. A DisplaySize that fails to parse becomes -1, and the method then returns
        // null.
        int displaySize = 2000;
        int dataType = 12;
        int precision = 0;
        CachedColumns cache = new CachedColumns(rs.getMetadata());
        int dtIndex = cache.indexOf("DataType", (String)null);
        if (dtIndex > -1) {
            dataType = (Integer)rs.getValue(dtIndex, 4);
        }

        int dsIndex = cache.indexOf("DisplaySize", (String)null);
        if (dsIndex > -1) {
            displaySize = StringUtils3.parseInt((String)rs.getValue(dsIndex, 12), -1);
        }

        int pIndex = cache.indexOf("NumericPrecision", (String)null);
        if (pIndex > -1) {
            precision = StringUtils3.parseInt((String)rs.getValue(pIndex, 12), -1);
        }

        if (displaySize > -1) {
            switch(dataType) {
                // numeric types report their precision as the column size
                case -6:
                case -5:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    // There is no break here, so after taking the precision control falls through
                    // to the shared return. For example, a type code listed above with DisplaySize
                    // "50" and NumericPrecision "10" yields 10, while type code 12 yields 50.
                    displaySize = precision;
                case 12:
                case 16:
                case 91:
                case 92:
                case 93:
                case 1111:
                case 2000:
                case 2004:
                case -4:
                case -3:
                case -2:
                default:
                    return displaySize;
            }
        } else {
            return null;
        }
    }

    @Override
    public ResultDataType getResultDataType(FormulaEvaluationContext ctx) throws Exception {
        if (this.resultType == null) {
            // The result type is computed on the first call and reused by later calls on this
            // instance.
            int[] sizes = TypeNames.computeColumnSizesWithScale(ctx.getConnection(), 4, (String)null, (String)null, (String)null, false);
            this.resultType = new ResultDataType(4, sizes[0], sizes[1], sizes[2]);
        }

        return this.resultType;
    }
}
