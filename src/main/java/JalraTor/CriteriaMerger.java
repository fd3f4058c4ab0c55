/*
 * Simplifies the WHERE clause of each SELECT, including both sides of a UNION, by dropping range
 * comparisons on a column that another comparison in the same all-AND or all-OR chain makes
 * redundant. visit first runs a NestedQueryVisitor over the select. It then makes a lower-bound
 * pass over > and >= and an upper-bound pass over < and <=, and the second pass works on the tree
 * the first may have rebuilt. collectMergeable flattens the chain into TrackedCriteria in
 * left-to-right order, a RangeComparator decides which of two bounds survives, and joinCriteria
 * rebuilds the chain with the same operator.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class CriteriaMerger extends MetadataVisitor
{
	/**
	 * Only its table is used, to look up column metadata when useColumnTypes is set; it is read
	 * independently of the statement passed to visit.
	 */
	private SqlStatement statement;
	/**
	 * When true, values are compared by the column's declared JDBC type; when false, -99 is passed
	 * instead and the type is inferred from the two values.
	 */
	private boolean useColumnTypes;

	public CriteriaMerger(final MetadataVisitor parent, final List<Exception> errors,
			final SqlStatement statement)
	{
		this(parent, errors, statement, false);
	}

	public CriteriaMerger(final MetadataVisitor parent, final List<Exception> errors,
			final SqlStatement statement, final boolean useColumnTypes)
	{
		super(parent, errors);

		this.statement = statement;
		this.useColumnTypes = useColumnTypes;
	}

	@Override
	public void visit(final SqlStatement sql, final IDataMetadata source) throws Exception
	{
		// Non-query statements are left as they are.
		if (!(sql instanceof SqlQueryStatement))
		{
			return;
		}

		if (sql instanceof SqlSelectUnionStatement)
		{
			visit(((SqlSelectUnionStatement)sql).getLeft(), source);
			visit(((SqlSelectUnionStatement)sql).getRight(), source);
		} else
		{
			SqlSelectStatement select = (SqlSelectStatement)sql;

			// Nested queries are visited before this select's own criteria are rewritten.
			NestedQueryVisitor nestedVisitor = new NestedQueryVisitor(this, errors, source);
			select.accept(nestedVisitor);

			SqlConditionNode node = select.getCriteria();
			// A null criteria or a single comparison has nothing to merge with.
			if (node == null || node instanceof SqlCriteria)
			{
				return;
			}

			// Mixed AND/OR trees are skipped because dropping a bound is only sound when every
			// connective is the same; for example a > 1 AND (a > 2 OR b = 1) stays untouched.
			SqlLogicalOperator operator = SqlLogicalOperator.Unknown;
			if (isUniformOperator(node, SqlLogicalOperator.And))
			{
				operator = SqlLogicalOperator.And;
			} else
			{
				if (isUniformOperator(node, SqlLogicalOperator.Or))
				{
					operator = SqlLogicalOperator.Or;
				}
			}
			if (operator == SqlLogicalOperator.Unknown)
			{
				return;
			}

			ArrayList<TrackedCriteria> upperCriterion = new ArrayList<TrackedCriteria>();
			ArrayList<TrackedCriteria> lowerCriterion = new ArrayList<TrackedCriteria>();
			ArrayList<ComparisonType> lowerComparisons = new ArrayList<ComparisonType>();
			lowerComparisons.add(ComparisonType.BIGGER);
			lowerComparisons.add(ComparisonType.BIGGER_EQUAL);
			ArrayList<ComparisonType> upperComparisons = new ArrayList<ComparisonType>();
			upperComparisons.add(ComparisonType.SMALLER);
			upperComparisons.add(ComparisonType.SMALLER_EQUAL);
			boolean changed = false;
			// For a > 3 AND a > 5 AND b = 1 the lower pass keeps [a > 5, b = 1], and the upper
			// pass finds no < or <= and changes nothing.
			if (collectMergeable(node, lowerComparisons, new LowerBoundComparator(),
					lowerCriterion, operator, source))
			{
				node = joinCriteria(lowerCriterion, operator);
				changed = true;
			}
			// Clears the lists between passes so lower-bound entries can't act as partners; the
			// upper pass reads node, which already reflects any lower-bound merges.
			upperCriterion.clear();
			lowerCriterion.clear();
			if (collectMergeable(node, upperComparisons, new UpperBoundComparator(),
					upperCriterion, operator, source))
			{
				node = joinCriteria(upperCriterion, operator);
				changed = true;
			}

			// The tree is replaced only when a pass compared at least one pair; otherwise the
			// original node stays attached.
			if (changed)
			{
				select.setCriteria(node);
			}
		}
	}

	/**
	 * Returns true when every SqlCondition in the tree uses op; leaves and children that aren't
	 * SqlConditionNodes don't count against it, so a lone non-condition node yields true.
	 */
	private boolean isUniformOperator(final SqlConditionNode node, final SqlLogicalOperator op)
	{

		boolean result = true;

		if (node instanceof SqlCondition)
		{
			SqlCondition condition = (SqlCondition)node;
			if (op != condition.getLogicOp())
			{
				result = false;
			} else
			{
				SqlExpression expr = condition.getLeft();
				if (expr instanceof SqlConditionNode)
				{
					if (!isUniformOperator((SqlConditionNode)expr, op))
					{
						result = false;
					}
				}
				expr = condition.getRight();
				if (expr instanceof SqlConditionNode)
				{
					if (!isUniformOperator((SqlConditionNode)expr, op))
					{
						result = false;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Walks the tree left to right, appending leaf SqlCriteria to result, and returns true when at
	 * least one range comparison was checked against an earlier one on the same column. When a
	 * pair is checked, canMerge true removes the earlier entry and keeps the current one, while
	 * false drops the current one instead. Expressions that are neither criteria nor conditions
	 * are not appended and return false.
	 */
	private boolean collectMergeable(final SqlExpression condition,
			final ArrayList<ComparisonType> comparisons, final RangeComparator comparator,
			final ArrayList<TrackedCriteria> result, final SqlLogicalOperator op,
			final IDataMetadata source)
	{

		if (condition instanceof SqlCriteria)
		{
			boolean hasMergeable = false;
			boolean currentResult = true;
			SqlCriteria current = (SqlCriteria)condition;
			ComparisonType currentOperator = current.getOperator();
			String currentColumnName = null;
			TrackedCriteria currentTracked = null;
			// A leaf is a merge candidate only when its operator belongs to this pass and it
			// compares a column with an evaluatable constant.
			if (containsOperator(currentOperator, comparisons)
					&& (current.getLeft() instanceof SqlGeneralColumn))
			{
				currentColumnName = ((SqlGeneralColumn)current.getLeft()).getFullName();

				SqlExpression rightExpression = current.getRight();

				if ((rightExpression instanceof SqlValueExpression)
						&& rightExpression.isEvaluatable())
				{
					currentTracked = new TrackedCriteria(current, currentColumnName, true);

					// iterate backwards
					for (int j = result.size() - 1; j >= 0; j--)
					{
						TrackedCriteria tracked = result.get(j);

						// Only original entries can be partners, so leaves carried as-is are never
						// removed here; column names match case-insensitively.
						if (tracked.isOriginal() && StringUtils3.equalsIgnoreCase(currentColumnName,
								tracked.getColumnName()))
						{
							ComparisonType type = tracked.getCriteria().getOperator();

							if (containsOperator(type, comparisons))
							{
								// An exception from the type lookup or the comparison is
								// swallowed, and the scan continues with older entries without
								// counting this leaf as checked.
								try
								{
									// -99 tells compareValues to infer the comparison type from
									// the two values.
									if (comparator.canMerge(current, tracked.getCriteria(),
											useColumnTypes ? getColumnType(currentColumnName, source) : -99,
											op))
									{
										result.remove(j);
									} else
									{
										currentResult = false;
									}

									hasMergeable = true;
									break;
								} catch (Exception e)
								{
								}
							}
						}
					}
				}
			}

			if (currentResult)
			{
				// Leaves that aren't candidates are kept with original false, so they stay in the
				// rebuilt condition in their original order.
				result.add(
						(currentTracked != null) ? currentTracked
								: new TrackedCriteria(current, currentColumnName, false));
			}

			return hasMergeable;
		}

		if (condition instanceof SqlCondition)
		{
			SqlCondition cond = (SqlCondition)condition;
			boolean hasAnyMergeable = false;

			// Uses |= rather than || so the right side is always collected even when the left
			// found a pair; left before right keeps result in source order for joinCriteria.
			hasAnyMergeable |= collectMergeable(cond.getLeft(), comparisons, comparator, result, op,
					source);
			hasAnyMergeable |= collectMergeable(cond.getRight(), comparisons, comparator, result,
					op, source);

			return hasAnyMergeable;
		}

		return false;
	}

	/**
	 * Finds the column's declared type in the metadata of the constructor statement's table,
	 * matching names case-insensitively; throws ConnectorException when none matches, which
	 * collectMergeable swallows, skipping that pair.
	 */
	private int getColumnType(final String colName, final IDataMetadata source) throws Exception
    {
		SqlTable table = statement.getTable();
		ColumnInfo[] colInfos = source.getColumnMetadata(table.getCatalog(), table.getSchema(),
				table.getName());

		for (int i = 0; i < colInfos.length; i++)
		{
			ColumnInfo colInfo = colInfos[i];
			if (StringUtils3.equalsIgnoreCase(colName, colInfo.getColumnName()))
			{
				return colInfo.getDataType();
			}
		}

		throw new ConnectorException("CombineCriteria", "The column meta is not found!");
	}

	private boolean containsOperator(final ComparisonType type,
			final ArrayList<ComparisonType> comparisons)
	{
		for (int i = 0; i < comparisons.size(); i++)
		{
			if (type == comparisons.get(i))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the condition from the surviving criteria in list order through
	 * SqlUtilities.joinConditions with the pass's operator.
	 */
	private SqlConditionNode joinCriteria(final ArrayList<TrackedCriteria> result,
			final SqlLogicalOperator op)
	{
		List<SqlExpression> expressions = new ArrayList<SqlExpression>();
		for (int i = 0; i < result.size(); i++)
		{
			expressions.add(result.get(i).getCriteria());
		}
		return SqlUtilities.joinConditions(expressions, op);
	}

	/**
	 * Records a leaf in collection order; original marks a range comparison against a constant
	 * that may still be merged, while other leaves are carried only so the rebuilt condition keeps
	 * them.
	 */
	class TrackedCriteria
	{
		private SqlCriteria criteria;
		private String columnName;
		private boolean original;

		public TrackedCriteria(final SqlCriteria criteria, final String columnName,
				final boolean original)
		{
			this.criteria = criteria;
			this.columnName = columnName;
			this.original = original;
		}

		public SqlCriteria getCriteria()
		{
			return criteria;
		}

		public String getColumnName()
		{
			return columnName;
		}

		public boolean isOriginal()
		{
			return original;
		}
	}

	/**
	 * Shared value comparison for both passes; a subclass's canMerge returns true when current
	 * supersedes compared, which is then removed, and false when current is redundant.
	 */
	abstract class RangeComparator
	{
		// Gives a JDBC type code: DECIMAL for numbers, TIMESTAMP for dates
		private int resolveCompareType(final SqlValue left, final SqlValue right) throws Exception
        {
			SqlValueType leftValueType = left.getValueType();
			SqlValueType rightValueType = right.getValueType();

			if (leftValueType == SqlValueType.NUMBER && rightValueType == SqlValueType.NUMBER)
			{
				return Types.DECIMAL;
			}

			if (leftValueType == SqlValueType.DATETIME && rightValueType == SqlValueType.DATETIME)
			{
				return Types.TIMESTAMP;
			}

			// Falls back to the string forms: numeric strings compare as DECIMAL, strings that
			// both parse as dates as TIMESTAMP, and anything else throws; e.g. '10' and '9.5' give
			// DECIMAL, so 10 sorts above 9.5.
			String leftValue = left.getValueAsString(null);
			String rightValue = right.getValueAsString(null);

			if (StringUtils3.isNumber(leftValue) && StringUtils3.isNumber(rightValue))
			{
				return Types.DECIMAL;
			}

			try
			{
				DateTimeValue.parse(leftValue);
				DateTimeValue.parse(rightValue);

				return Types.TIMESTAMP;
			} catch (Exception e)
			{
				throw new ConnectorException("Compare", "The value can't be compared!");
			}
		}

		public abstract boolean canMerge(final SqlCriteria current, final SqlCriteria compared,
				final int type, final SqlLogicalOperator op) throws Exception;

		/**
		 * Returns the sign of left versus right; both sides must be evaluatable
		 * SqlValueExpressions with non-NULL values, else ConnectorException is thrown. INTEGER and
		 * SMALLINT compare as int, DOUBLE and FLOAT as those types, DECIMAL through BigDecimal of
		 * the string forms, and TIMESTAMP, DATE and TIME as dates; any other type code throws, so
		 * that pair is left unmerged.
		 */
		protected int compareValues(final SqlExpression leftExpression,
				final SqlExpression rightExpression, int type) throws Exception
        {
			if ((leftExpression instanceof SqlValueExpression)
					&& (rightExpression instanceof SqlValueExpression))
			{
				SqlValueExpression leftValueExp = (SqlValueExpression)leftExpression;
				SqlValueExpression rightValueExp = (SqlValueExpression)rightExpression;

				if (leftValueExp.isEvaluatable() && rightValueExp.isEvaluatable())
				{
					SqlValue left = leftValueExp.evaluate();
					SqlValue right = rightValueExp.evaluate();

					if (left.getValueType() == SqlValueType.NULL
							|| right.getValueType() == SqlValueType.NULL)
					{
						throw new ConnectorException("Compare", "NULL value can't be evaluated!");
					}

					if (type == -99)
					{
						type = resolveCompareType(left, right);
					}

					if (type == Types.INTEGER || type == Types.SMALLINT)
					{
						return Integer.valueOf(left.getValueAsInt(0))
								.compareTo(right.getValueAsInt(0));
					}

					if (type == Types.DOUBLE)
					{
						return Double.valueOf(left.getValueAsDouble(0.0d))
								.compareTo(right.getValueAsDouble(0.0d));
					}

					if (type == Types.FLOAT)
					{
						return Float.valueOf(left.getValueAsFloat(0))
								.compareTo(right.getValueAsFloat(0));
					}

					if (type == Types.DECIMAL)
					{
						// BigDecimal.compareTo ignores scale, so 5 and 5.00 compare as equal;
						// BigDecimal.ZERO is passed as the fallback for each side.
						return StringUtils3.toBigDecimal(left.getValueAsString(null), BigDecimal.ZERO)
								.compareTo(StringUtils3.toBigDecimal(right.getValueAsString(null),
										BigDecimal.ZERO));
					}

					if (type == Types.TIMESTAMP || type == Types.DATE || type == Types.TIME)
					{
						return left.getValueAsDate(null).compareTo(right.getValueAsDate(null));
					}

					throw new ConnectorException("Compare", "Not Supported!");
				}

				throw new ConnectorException("Compare", "The value can't be evaluated!");
			}

			throw new ConnectorException("Compare", "Not a SqlValueExpresion!");
		}
	}

	/**
	 * Decides between two lower bounds on one column. Under AND the larger bound is tighter, so a
	 * > 3 followed by a > 5 gives compareResult > 0 and a > 3 is removed; under OR the smaller
	 * bound is looser and wins. On equal values AND prefers > over >=, OR prefers >= over >, and
	 * identical operators drop the current one as a duplicate.
	 */
	class LowerBoundComparator extends RangeComparator
	{
		@Override
		public boolean canMerge(final SqlCriteria current, final SqlCriteria compared,
				final int type, final SqlLogicalOperator op) throws Exception
		{

			int compareResult = compareValues(current.getRight(), compared.getRight(), type);

			if (op == SqlLogicalOperator.And)
			{
				if (compareResult > 0)
				{
					return true;
				}

				if (compareResult == 0)
				{
					ComparisonType currentOp = current.getOperator();
					ComparisonType comparedOp = compared.getOperator();

					if (currentOp == ComparisonType.BIGGER
							&& comparedOp == ComparisonType.BIGGER_EQUAL)
					{
						return true;
					} else if (currentOp == ComparisonType.BIGGER_EQUAL
							&& comparedOp == ComparisonType.BIGGER)
					{
						return false;
					} else
					{
						return false;
					}
				} else
				{
					return false;
				}
			} else if (op == SqlLogicalOperator.Or)
			{
				if (compareResult > 0)
				{
					return false;
				}

				if (compareResult == 0)
				{
					ComparisonType currentOp = current.getOperator();
					ComparisonType comparedOp = compared.getOperator();

					if (currentOp == ComparisonType.BIGGER
							&& comparedOp == ComparisonType.BIGGER_EQUAL)
					{
						return false;
					} else if (currentOp == ComparisonType.BIGGER_EQUAL
							&& comparedOp == ComparisonType.BIGGER)
					{
						return true;
					} else
					{
						return false;
					}
				} else
				{
					return true;
				}
			}

			// Reached only for operators other than AND and OR, which visit never passes.
			throw new ConnectorException("Compare", "Not Supported!");
		}
	}

	/**
	 * Mirrors the lower-bound rules: under AND the smaller limit wins, so a < 10 followed by a < 4
	 * removes a < 10, and under OR the larger one wins. On ties AND keeps < over <= and OR keeps
	 * <= over <.
	 */
	class UpperBoundComparator extends RangeComparator
	{
		@Override
		public boolean canMerge(final SqlCriteria current, final SqlCriteria compared,
				final int type, final SqlLogicalOperator op) throws Exception
		{

			int compareResult = compareValues(current.getRight(), compared.getRight(), type);

			if (op == SqlLogicalOperator.And)
			{
				if (compareResult > 0)
				{
					return false;
				}

				if (compareResult == 0)
				{
					ComparisonType currentOp = current.getOperator();
					ComparisonType comparedOp = compared.getOperator();

					if (currentOp == ComparisonType.SMALLER
							&& comparedOp == ComparisonType.SMALLER_EQUAL)
					{
						return true;
					} else if (currentOp == ComparisonType.SMALLER_EQUAL
							&& comparedOp == ComparisonType.SMALLER)
					{
						return false;
					} else
					{
						return false;
					}
				} else
				{
					return true;
				}
			} else if (op == SqlLogicalOperator.Or)
			{

				if (compareResult > 0)
				{
					return true;
				}

				if (compareResult == 0)
				{
					ComparisonType currentOp = current.getOperator();
					ComparisonType comparedOp = compared.getOperator();

					if (currentOp == ComparisonType.SMALLER
							&& comparedOp == ComparisonType.SMALLER_EQUAL)
					{
						return false;
					} else if (currentOp == ComparisonType.SMALLER_EQUAL
							&& comparedOp == ComparisonType.SMALLER)
					{
						return true;
					} else
					{
						return false;
					}
				} else
				{
					return false;
				}
			}

			throw new ConnectorException("Compare", "Not Supported!");
		}
	}
}
