package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * CONVERT(expr, type) becomes CAST(expr, type). The type is written as a name, such as SIGNED, or
 * as a name with sizes, such as DECIMAL(10, 2), whose sizes follow the type name. SIGNED and
 * UNSIGNED are cast to bigint, CHAR to varchar.
 */
final class ConvertFunctionRewriter implements ColumnResolver2 {
	private static final String FUNCTION_NAME = "CONVERT";

	@Override
	public SqlExpression resolveExpression(SqlColumn column) throws Exception {
		SqlFormulaColumn that = (SqlFormulaColumn) column;
		SqlColumn type = (SqlColumn) that.getParameters().get(1);

		SqlCollection parameters = new SqlCollection();
		parameters.add(that.getParameters().get(0));
		parameters.add(new SqlValueExpression(SqlValueType.STRING, castTypeName(type.getColumnName())));
		if (type instanceof SqlFormulaColumn) {
			SqlCollection sizes = ((SqlFormulaColumn) type).getParameters();
			for (int i = 0; i < sizes.size(); i++) {
				parameters.add(sizes.get(i));
			}
		}
		if (that.hasAlias()) {
			return new SqlFormulaColumn("CAST", that.getAlias(), parameters);
		}
		return new SqlFormulaColumn("CAST", parameters);
	}

	@Override
	public boolean isResolvable(SqlColumn column) {
		if (!(column instanceof SqlFormulaColumn) || !StringUtils3.equalsText(FUNCTION_NAME, column.getColumnName()))
			return false;
		SqlCollection parameters = ((SqlFormulaColumn) column).getParameters();
		return parameters.size() == 2
				&& (parameters.get(1) instanceof SqlGeneralColumn || parameters.get(1) instanceof SqlFormulaColumn);
	}

	private static String castTypeName(String name) {
		if (StringUtils3.equalsText("SIGNED", name) || StringUtils3.equalsText("UNSIGNED", name))
			return "bigint";
		if (StringUtils3.equalsText("CHAR", name))
			return "varchar";
		return name;
	}
}
