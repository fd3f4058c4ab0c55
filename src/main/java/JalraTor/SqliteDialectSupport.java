/*
 * Adapts SQL generation and value binding to SQLite through the org.sqlite.JDBC driver. Boolean
 * values and literals become integers 1 or 0, and timestamps and times become formatted text.
 * buildStatement checks auto-increment columns and turns one into an inline PRIMARY KEY
 * AUTOINCREMENT definition. When asked, it also rewrites DATEPART select columns into strftime
 * calls before SqlBuilder renders the statement. Identifiers go in square brackets, or in double
 * quotes when the name contains a bracket.
 */
package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;

class SqliteDialectSupport extends DriverLoader
{
	/**
	 * One dialect object is shared by all instances.
	 */
	private static final Dialect dialect = new SqliteDialect();
	public static final String DRIVER_CLASS_NAME = "org.sqlite.JDBC";
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	public SqliteDialectSupport()
	{
	}

	@Override
	public String getDriverClassName()
	{
		return DRIVER_CLASS_NAME;
	}
	
	@Override
	public Dialect getDialect()
	{
		return dialect;
	}
	
	/**
	 * Only BOOLEAN is remapped, to INTEGER; BooleanLiteralModifier relies on this to find the
	 * literals it must convert.
	 */
	@Override
	public int mapSqlType(int jdbcType)
	{
		switch(jdbcType)
		{
			case Types.BOOLEAN:
				return Types.INTEGER;
			default:
				return jdbcType;
		}
	}

	/**
	 * Null stays null. A Timestamp sent as TIMESTAMP or DATE becomes text such as
	 * "2020-01-02T03:04:05.600", and a Time becomes "03:04:05.600". A Boolean becomes 1 or 0 before
	 * the base conversion runs.
	 */
	@Override
	public Object convertValue(Object value, int jdbcType) throws SQLException
	{
		if(value == null)
			return null;

		if((jdbcType == Types.TIMESTAMP || jdbcType == Types.DATE) &&
				(value instanceof Timestamp))
		{
			return dateTimeFormat.format(value);
		}
		if(jdbcType == Types.TIME && (value instanceof Time))
		{
			return timeFormat.format(value);
		}
		if(jdbcType == Types.BOOLEAN && value instanceof Boolean)
		{
			// jdbcType stays BOOLEAN when the resulting Integer goes on to the base conversion.
			value = ((Boolean)value) ? 1 : 0;			
		}
		return super.convertValue(value, jdbcType);
	}

	public String getTimestampTypeName()
	{
		return "datetime";
	}
	
	public String getDateTypeName()
	{
		return "date";
	}
	
	public String getDateTimeTypeName()
	{
		return "datetime";
	}
	
	public String getDoubleTypeName()
	{
		return "double";
	}

	public boolean supportsDecimalPrecision()
	{
		return false;
	}

	/**
	 * Width and scale are ignored, matching supportsDecimalPrecision returning false.
	 */
	public String getDecimalTypeName(int wid, int dec)
	{
		return "decimal";
	}

	protected int getMaxPrecision()
	{
		return 31;
	}

	public String getBigIntTypeName()
	{
		return "bigint";
	}

	public String getIntegerTypeName()
	{
		return "integer";
	}

	public String getTinyIntTypeName()
	{
		return "tinyint";
	}

	public String getBooleanTypeName()
	{
		return "tinyint";
	}

	public String getTextTypeName()
	{
		return "TEXT";
	}

	public String getStringTypeName(boolean vl, int length)
	{
		// The first argument is ignored; a length of 50 gives "nvarchar(50)".
		return "nvarchar(" + length + ")";
	}

	@Override
	public String getNameFormat()
	{
		// Used by quoteIdentifier: "Order" becomes "[Order]".
		return "[%s]";
	}

	@Override
	protected DriverLoader createInstance()
	{
		// Each new instance gets its own pair of date formatters.
		return new SqliteDialectSupport();
	}

	/**
	 * Builds the statement, applying the rewrites that SqlBuilder does not cover.
	 */
	protected String buildStatement(SqlParser parser, boolean rewriteColumns) throws Exception
	{
		// The statement is set here and set again after BooleanLiteralModifier has changed the
		// parser, so the build renders the changed tree.
		SqlBuilder builder = SqlBuilder.createBuilder(getDialect());
		builder.setBuildOptions(getRebuildOptions());
		builder.setStatement(parser.getStatement());

		SqlCollection rewritten = null;
		// Replacement select columns are collected only when requested and the statement is a
		// SELECT; non-formula columns keep their order.
		if (rewriteColumns && parser.getSelect() != null)
		{
			rewritten = new SqlCollection();
			for (SqlColumn c : parser.getSelect().getColumns())
			{
				if (c instanceof SqlFormulaColumn)
				{
					rewritten.add(rewriteDatePart((SqlFormulaColumn)c));
				}
				else
				{
					rewritten.add(c);
				}
			}
		}

		if (parser.getCreateTable() != null)
		{
			SqlColumnDefinition autoIncrCol = null;
			int keyCount = 0;
			for (SqlColumnDefinition col : parser.getCreateTable().getColumnDefinitions())
			{
				// An auto-increment column must be a key (406), must be the only one (407) and
				// must be INTEGER or INT (408).
				if (col.AutoIncrement != null && col.AutoIncrement.length() > 0)
				{
					if (!col.IsKey)
					{
						throw SqlErrorFactory.createException(406);
					}
					else if (autoIncrCol != null)
					{
						throw SqlErrorFactory.createException(407);
					}

					String dt = col.DataType;
					if (!dt.equalsIgnoreCase("INTEGER") && !dt.equalsIgnoreCase("INT"))
					{
						throw SqlErrorFactory.createException(408);
					}

					autoIncrCol = col;
				}
				// The auto-increment column is counted too, so a count above 1 means a composite
				// key, which is rejected with 409.
				if (col.IsKey)
					keyCount++;
	
			}

			if (autoIncrCol != null)
			{
				if (keyCount > 1)
					throw SqlErrorFactory.createException(409);

				// IsKey is cleared because the AutoIncrement text now carries PRIMARY KEY itself;
				// the type becomes "integer".
				autoIncrCol.IsKey = false;
				autoIncrCol.AutoIncrement = "PRIMARY KEY AUTOINCREMENT";
				autoIncrCol.DataType = getIntegerTypeName();
			}
		}
		
		(new BooleanLiteralModifier(this)).modify(parser);
		builder.setStatement(parser.getStatement());
		// The select list is replaced only when rewriting was requested.
		if (rewritten != null)
			builder.setColumns(rewritten);

		return builder.build();
    }

	@Override
	public String buildSql(SqlParser parser) throws Exception
	{
		// Passing false means DATEPART columns are not rewritten on this path.
		return buildStatement(parser, false);
	}
	
	/**
	 * Handles the datepart function, which is not directly translatable.
	 * @param c The original column
	 * @return A column that can be translated
	 */
	private SqlFormulaColumn rewriteDatePart(SqlFormulaColumn c)
	{
       	if(StringUtils3.equalsIgnoreCase(c.getColumnName(), "DATEPART"))
			return rewriteToStrftime(c);
		return c;
	}

	/**
	 * Convert a datepart parameter to its equivalent strftime parameter.
	 * Supported: year, month, day, hour, minute, second, weekday, week.
	 * Invalid dateparts result in pass-through
	 */
	private SqlFormulaColumn rewriteToStrftime(SqlFormulaColumn c)
	{
		// Only the two-argument form is rewritten; any other argument count is returned unchanged.
		if (c.getParameters().size() != 2)
			return c;

		// The first argument is matched case-insensitively, so DATEPART(YYYY, d) AS y becomes
		// strftime('%Y', d) AS y.
		String datepart = c.getParameters().get(0).toString().toLowerCase();
		SqlExpression exp = c.getParameters().get(1);

		String strftimePart = "";
		if (datepart.equals("year") || datepart.equals("yy") || datepart.equals("yyyy"))
			strftimePart = "%Y";
		else if (datepart.equals("month") || datepart.equals("mm") || datepart.equals("m"))
			strftimePart = "%m";
		else if (datepart.equals("day") || datepart.equals("dd") || datepart.equals("d"))
			strftimePart = "%d";
		else if (datepart.equals("hour") || datepart.equals("hh"))
			strftimePart = "%H";
		else if (datepart.equals("minute") || datepart.equals("mi") || datepart.equals("n"))
			strftimePart = "%M";
		else if (datepart.equals("second") || datepart.equals("ss") || datepart.equals("s"))
			strftimePart = "%S";
		else if (datepart.equals("week") || datepart.equals("wk") || datepart.equals("ww"))
			strftimePart = "%W";
		else if (datepart.equals("weekday") || datepart.equals("dw"))
			strftimePart = "%w";

		// An unmatched part such as "quarter" leaves the column unchanged.
		if (strftimePart.equals(""))
			return c;

		SqlCollection params = new SqlCollection();
		params.add(new SqlValueExpression(SqlValueType.STRING, strftimePart));
		params.add(exp);

		return new SqlFormulaColumn("strftime", c.getAlias(), params);
	}

	public boolean ignoresForeignKeys()
	{
		return true;
	}
	
	public boolean supportsSchemas()
	{
		return false;
	}
	
	public boolean supportsRenameTable()
	{
		return true;
	}
    
	public boolean supportsBatchUpdates()
	{
		return false;
	}

	public boolean supportsAutoIncrement()
	{
		return true;
	}

	public String getRenameTableSql(String specCatalogName, String specTableName)
			throws Exception
	{
		return buildRenameSql(specCatalogName, specTableName);
	}
   
	/**
	 * Both names are inserted without quoting: ("a", "b") gives "ALTER TABLE a RENAME TO b".
	 */
	static String buildRenameSql(String sourceTableName, String targetTableName)  throws Exception
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ALTER TABLE ");
		sb.append(sourceTableName);
		sb.append(" RENAME TO ");
		sb.append(targetTableName);
		return sb.toString();
	}

	@Override
	public String quoteIdentifier(String value)
	{
		// Without square brackets the default bracket format is used
		if (StringUtils3.isNullOrEmpty(value) || (value.indexOf('[') == -1 && value.indexOf(']') == -1))
			return String.format(getNameFormat(), value);

		// Square brackets inside the name: quote with double quotes instead
		String t = StringUtils3.replace(value, "\"", "\"\"");
		// Embedded double quotes are doubled, so x"[y becomes "x""[y".
		return "\"" + t + "\"";
	}
	
	/**
	 * Replaces constant boolean literals with integer literals 1 or 0, using the owner's
	 * mapSqlType and convertValue so literals and bound values convert the same way.
	 */
	class BooleanLiteralModifier extends SqlModifier
	{
		private SqliteDialectSupport owner;
		public BooleanLiteralModifier(SqliteDialectSupport owner)
		{
			this.owner = owner;
		}
		
		@Override
		protected SqlExpression modifyExpression(SqlExpression expression) throws Exception
		{
			// Only evaluatable literals are considered; parameters are left as they are.
			if (expression instanceof SqlValueExpression && ((SqlValueExpression)expression).isEvaluatable()
					&& !((SqlValueExpression)expression).isParameter())
			{
				SqlValue value = ((SqlValueExpression)expression).evaluate();
				int originalType = value.getDataType();
				int convertedType = owner.mapSqlType(originalType);
				
				if (convertedType == Types.INTEGER && value.getDataType() == Types.BOOLEAN)
				{
					Boolean cValue = value.getValueAsBool(false);
					// convertValue turns the Boolean into 1 or 0 and then applies the base
					// conversion.
					Object adjusted = owner.convertValue(cValue, value.getDataType());
					return new SqlValueExpression(new SqlValue(convertedType, adjusted, null));
				}
			}

			// All other expressions go to the default handling.
			return super.modifyExpression(expression);
		}
	}

}
