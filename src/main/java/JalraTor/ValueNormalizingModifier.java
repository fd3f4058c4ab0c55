/*
 * Rewrites a parsed SQL statement so that literal values fit their target columns. As the
 * SqlModifier walk visits column assignments and comparison criteria, number literals whose
 * original value is a string are either turned into true or false for bit columns, or reformatted
 * from US number syntax into the connection's culture locale. Literals on the left of a criterion
 * are first rebuilt by the Java type of their original value. Bit normalization reads only the
 * column infos given through setColumnInfos.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ValueNormalizingModifier extends SqlModifier {

	/**
	 * Fallback pattern for formatDate and formatTimestamp when no PreferredDateFormats option is
	 * configured.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private final ExtendedDataConnection connection;
	/**
	 * Set through setColumnInfos and read only by normalizeBit.
	 */
	private ColumnInfo[] columnInfos;
	
	public ValueNormalizingModifier(ExtendedDataConnection connection) {
		this.connection = connection;
	}
	
	public void setColumnInfos(ColumnInfo[] columnInfos) {
		this.columnInfos = columnInfos;
	}

	/**
	 * Only in the COLUMNS clause, and only for columns that carry a value expression, is the value
	 * normalized. Those columns return from normalizeValue directly without passing through the
	 * base class; every other column goes to the base class.
	 */
	@Override
	protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
		// normalize values assigned to columns
		if (this.clause == CLAUSE_TYPE.COLUMNS) {
			if (column instanceof SqlGeneralColumn) {
				SqlGeneralColumn gcol = (SqlGeneralColumn) column;
				if (gcol.getValueExpr() != null) {
					return (SqlColumn) this.normalizeValue(gcol, null);
				}
			}
		}
		return super.modifyColumn(column);
	}

	@Override
	protected SqlConditionNode modifyCondition(SqlConditionNode node) throws Exception {
		// For a criterion, a literal on the left becomes a NULL, NUMBER, BOOLEAN or STRING literal
		// according to its original value. Then whichever side is a literal facing a column is
		// normalized against that column.
		if (node instanceof SqlCriteria) {
			SqlCriteria cond = (SqlCriteria) node;
			SqlExpression left = cond.getLeft();
			SqlExpression right = cond.getRight();

			if (left instanceof SqlValueExpression) {
				SqlValueExpression leftValue = (SqlValueExpression) left;
				if (leftValue != null) {
					SqlValue value = leftValue.evaluate();
					Object originalValue = value.getOriginalValue();
					if (originalValue == null) {
						left = new SqlValueExpression(SqlValue.getNullValueInstance());
					} else if (ConnectionStringParser.isNumeric(originalValue)) {
						left = new SqlValueExpression(SqlValueType.NUMBER, value.getValueAsString(null));
					} else if (originalValue instanceof Boolean) {
						left = new SqlValueExpression(SqlValueType.BOOLEAN, value.getValueAsString(null));
					} else {
						left = new SqlValueExpression(SqlValueType.STRING, value.getValueAsString(null));
					}
				}
			}

			if (left instanceof SqlGeneralColumn && right instanceof SqlValueExpression) {
				right = normalizeValue((SqlGeneralColumn) left, (SqlValueExpression) right);
			} else if (left instanceof SqlValueExpression && right instanceof SqlGeneralColumn) {
				left = normalizeValue((SqlGeneralColumn) right, (SqlValueExpression) left);
			}

			// Do not create a new node if nothing was modified
			if (left != cond.getLeft() || right != cond.getRight()) {
				// Keeps the operator and custom operator; only the sides are replaced.
				return new SqlCriteria(left, cond.getOperator(), cond.getCustomOp(), right);
			}
		}
		return super.modifyCondition(node);
	}

	/**
	 * Works in two modes. With valueExpr null it takes the column's own assigned value and returns
	 * a column, the same object if nothing changed; otherwise it returns a value expression.
	 * Parameters, NULL values and non-string originals are returned unchanged.
	 */
	private SqlExpression normalizeValue(SqlGeneralColumn gcol, SqlValueExpression valueExpr) throws Exception {
		boolean returnExpr = true;
		if (valueExpr == null) {
			if (gcol.getValueExpr() instanceof SqlValueExpression) {
				valueExpr = (SqlValueExpression) gcol.getValueExpr();
			}
			returnExpr = false;
		}
		if (valueExpr != null && !valueExpr.isParameter()) {
			SqlValue value = valueExpr.evaluate();
			if (value != null && value.getValueType() != SqlValueType.NULL) {
				Locale locale = this.connection.getCachedOptions().getCultureLocale();
				Locale icLocale = Locale.US;
				Object origValue = value.getOriginalValue();
				String newStringValue = null;
				if (origValue instanceof String) {
					// try to normalize bit to a boolean value first
					if (this.connection.getBooleanProperty("AllowNormalizeBitAsBool", false)) {
						newStringValue = normalizeBit(gcol.getColumnName(), value.getValueType(), (String) origValue);
					}

					// reformat numbers for the connection locale
					if (newStringValue == null && isNumberType(value.getValueType()) && !isSameLocale(locale, icLocale)) {
						// Resolves the column's table by its alias (null when unqualified), then
						// reads that table's cached column types keyed by its lower-cased name.
						SqlTable table = this.statement.getResolvedTable((gcol.getTable() == null) ? null : gcol.getTable().getAlias());
						CachedColumns columnInfo = this.connection.describeStatement(this.statement).get(table.getName().toLowerCase());
						newStringValue = this.normalizeNumber(columnInfo, gcol.getColumnName(), (String) origValue, icLocale, locale);
					}
				}

				// A rewrite counts only when the new text differs. The new literal keeps the value
				// type and carries the culture locale, so with a German locale and a DOUBLE column
				// "1.5" becomes "1,5".
				if (newStringValue != null && !((String) origValue).equals(newStringValue)) {
					SqlValueExpression normalExpr = new SqlValueExpression(null, new SqlValue(value.getValueType(), newStringValue, locale));
					if (returnExpr) {
						return normalExpr;
					}
					// Rebuilds the column with the new value and keeps its table, name and alias.
					if (gcol.hasAlias()) {
						return new SqlGeneralColumn(gcol.getTable(), gcol.getColumnName(), gcol.getAlias(), normalExpr);
					} else {
						return new SqlGeneralColumn(gcol.getTable(), gcol.getColumnName(), normalExpr);
					}
				}
			}
		}
		if (returnExpr) {
			return valueExpr;
		}
		return gcol;
	}
	
	/**
	 * Locale equality in which two nulls count as equal.
	 */
	private boolean isSameLocale(Locale locale1, Locale locale2) {
		if (locale1 == null) {
			return locale2 == null;
		}
		return locale1.equals(locale2);
	}

	/**
	 * Returns the input unchanged for empty text, missing column info, a failed type lookup or a
	 * parse error, and a column it does not know counts as VARCHAR and is left alone. DOUBLE
	 * parses through double. DECIMAL parses to BigDecimal, so "1,000.5" in US form becomes
	 * "1000,5" for German with no digits lost. Parsing stops at the first character it cannot use,
	 * so "1.5x" reads as 1.5.
	 */
	private String normalizeNumber(CachedColumns column, String columnName, String oldValue, Locale inputLocale, Locale originalLocale) {
		if (oldValue == null || oldValue.length() == 0 || column == null || column.size() <= 0) {
			return oldValue;
		}
		String newStringValue = oldValue;
		int dataType = Types.VARCHAR;
		if (column.hasColumn(columnName)) {
			try {
				dataType = column.getDataType(columnName);
			} catch (Exception error) {
				return newStringValue;
			}
		}

		// double
		if (dataType == Types.DOUBLE) {
			try {
				newStringValue = formatDouble(NumberFormat.getInstance(inputLocale).parse(oldValue).doubleValue(), originalLocale);
			} catch (Exception error) {
				// ignore exceptions
			}
		}
		// decimal
		else if (dataType == Types.DECIMAL) {
			try {
				DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(inputLocale);
				format.setMaximumFractionDigits(Integer.MAX_VALUE);
				format.setParseBigDecimal(true);
				newStringValue = formatNumber(format.parse(newStringValue), originalLocale);
			} catch (Exception error) {
				// ignore exceptions
			}
		}

		return newStringValue;
	}

	/**
	 * Returns "false" for 0 and "true" for 1, only for a NUMBER literal aimed at a column whose
	 * type code in the column infos is 16. Any other number, such as 2, or text that does not
	 * parse yields null, so the caller tries number reformatting next.
	 */
	private String normalizeBit(String columnName, SqlValueType dataType, String text) {
		if (dataType != SqlValueType.NUMBER) {
			return null;
		}
		CachedColumns columns = (this.columnInfos == null) ? new CachedColumns() : new CachedColumns(this.columnInfos);
		if (!columns.hasColumn(columnName)) {
			return null;
		}
		try {
			// only bit columns
			if (columns.getDataType(columnName) != 16) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		int value = -1;
		try {
			value = StringUtils3.parseIntOrDefault(text, -1);
		} catch (Exception e) {
			return null;
		}
		if (value == 0) {
			return "false";
		} else if (value == 1) {
			return "true";
		}
		return null;
	}

	private static boolean isNumberType(SqlValueType type) {
		if (type == SqlValueType.NUMBER) {
			return true;
		}
		return false;
	}

	/**
	 * Grouping is off and the fraction digits are not cut short, so 1234.5 in Locale.GERMANY
	 * prints "1234,5".
	 */
	public static String formatDouble(double value, Locale locale) {
		NumberFormat format = NumberFormat.getInstance(locale);
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(Integer.MAX_VALUE);
		return format.format(value);
	}

	/**
	 * Same as formatDouble for any Number; a BigDecimal keeps all of its fraction digits.
	 */
	public static String formatNumber(Number value, Locale locale) {
		NumberFormat format = NumberFormat.getInstance(locale);
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(Integer.MAX_VALUE);
		return format.format(value);
	}

	/**
	 * Uses the first configured preferred date format, or DATE_FORMAT when none is set, with a new
	 * SimpleDateFormat on each call.
	 */
	public static String formatDate(Date value, Locale locale) {
		String[] dateFormats = DataAccessProvider.optionBuilder.getConfigAsStringArray(DbOptions.PreferredDateFormats);
		String dateFormat = (dateFormats != null && dateFormats.length > 0) ? dateFormats[0] : DATE_FORMAT;
		SimpleDateFormat format = new SimpleDateFormat(dateFormat, locale);
		return format.format(value);
	}

	/**
	 * Chooses the format exactly as formatDate does.
	 */
	public static String formatTimestamp(Timestamp value, Locale locale) {
		String[] dateFormats = DataAccessProvider.optionBuilder.getConfigAsStringArray(DbOptions.PreferredDateFormats);
		String dateFormat = (dateFormats != null && dateFormats.length > 0) ? dateFormats[0] : DATE_FORMAT;
		SimpleDateFormat format = new SimpleDateFormat(dateFormat, locale);
		return format.format(value);
	}
	
}
