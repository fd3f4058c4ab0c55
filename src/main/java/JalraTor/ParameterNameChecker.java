package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlValueExpression;

/**
 * Tells whether a constant column stands for a named parameter, such as "@:Total", whose name
 * after its two-character prefix can serve as the column's alias.
 */
class ParameterNameChecker {
    private static final String NAMED_PARAMETER_PREFIX = "@:";

    public boolean hasParameterName(SqlColumn column) {
        if (!(column.getExpr() instanceof SqlValueExpression)) {
            return false;
        }
        String name = ((SqlValueExpression) column.getExpr()).getParameterName();
        return name != null && name.length() > NAMED_PARAMETER_PREFIX.length() && name.startsWith(NAMED_PARAMETER_PREFIX);
    }
}
