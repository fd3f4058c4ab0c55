/*
 * Query rewrite step that turns LIKE criteria without wildcards into EQUAL comparisons, then hands
 * the query to the next rewriter in the chain. An inner SqlModifier visits each condition, and
 * only a SqlCriteria with the LIKE operator and a pattern that can be evaluated is considered.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

final class LikePatternModifier extends ParserRewriter {
	public LikePatternModifier(ParserRewriter previous) {
		super(previous);
	}

	@Override
	public SqlParser rewrite(SqlParser query) {
		try {
			LikeCriteriaRewriter rewriter = new LikeCriteriaRewriter();
			rewriter.modify(query);
		} catch (Exception e) {
			// A failure during the rewrite is logged at level 2 and not thrown; the query,
			// possibly partly rewritten, still goes on to the next step.
			if (this.logger != null) {
				this.logger
						.log(2, this.contextName, StringUtils3.getErrorMessage(e));
			}
		}

		if (this.next != null)
			return this.next.rewrite(query);
		return query;
	}

	class LikeCriteriaRewriter extends SqlModifier {
		@Override
		protected SqlConditionNode modifyCondition(SqlConditionNode cond)
				throws Exception {
			if (!(cond instanceof SqlCriteria))
				return super.modifyCondition(cond);

			SqlCriteria crit = (SqlCriteria) cond;
			if (ComparisonType.LIKE != crit.getOperator()) {
				return cond;
			}

			String pattern;
			char escapeChar = '\\';
			// For UPPER('literal') the pattern is the upper-cased literal; the escape clause is
			// not read in this branch, so backslash stays the escape character.
			if ((crit.getRight() instanceof SqlFormulaColumn)
					&& (StringUtils3.equalsIgnoreCase("UPPER",
							((SqlFormulaColumn) crit.getRight()).getColumnName()))
					&& ((SqlFormulaColumn) crit.getRight()).getParameters()
						.get(0).isEvaluatable()) {
				pattern = StringUtils3.toUpperCase(((SqlFormulaColumn) crit.getRight()).getParameters()
						.get(0).evaluate().getValueAsString(""));
			} else if (crit.getRight().isEvaluatable()) {
				pattern = crit.getRight().evaluate().getValueAsString("");
				if (crit.getEscape() != null) {
					escapeChar = crit.getEscape().evaluate().getValueAsString(
							null).charAt(0);
				}
			} else {
				return cond;
			}

			StringBuilder compactPattern = new StringBuilder();
			String starChars = "%[]_";
			boolean noStars = true;
			// Escaped characters are copied without their escape and never count as wildcards, and
			// the first unescaped %, [, ] or _ ends the scan. For a\_b with escape \ the result is
			// a_b and noStars stays true; for ab% the scan stops and the criteria is returned
			// unchanged.
			for (int i = 0; i < pattern.length(); ++i) {
				char ch = pattern.charAt(i);
				if (ch == escapeChar) {
					++i;
					compactPattern.append(pattern.charAt(i));
				} else {
					compactPattern.append(ch);
					if (starChars.indexOf(ch) != -1) {
						noStars = false;
						break;
					}
				}
			}
			if (noStars) {
				SqlExpression comparator = crit.getRight();
				// Only a literal value is replaced by the compacted text. Other expressions keep
				// their original form and become EQUAL only when the pattern has no escapes.
				if (comparator instanceof SqlValueExpression) {
					SqlValue val = createLikeValue(comparator.evaluate(),
							compactPattern.toString());
					comparator = new SqlValueExpression(val);
				} else if (!compactPattern.toString().equals(pattern)) {
					return cond;
				}
				return new SqlCriteria(crit.getLeft(), ComparisonType.EQUAL, 
					crit.getCustomOp(), comparator, crit.getEscape());
			}
			return cond;
		}

		private SqlValue createLikeValue(SqlValue val, String pattern) {
			return new SqlValue(val.getValueType(), pattern, val.getCulture());
		}

		private SqlCriteria copyCriteria(SqlCriteria crit,
				SqlExpression comparator) {
			return new SqlCriteria(crit.getLeft(), crit.getOperator(), 
				crit.getCustomOp(), comparator, crit.getEscape());
		}
	}
}
