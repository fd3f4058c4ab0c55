/*
 * Implements the SQL CASE function in both simple and searched form: evaluate picks the result for
 * one row, prepare derives a result column type from the THEN and ELSE arguments, and
 * resolveColumnType derives the same from a parsed formula column. All three read arguments the
 * same way. An even count means the last one is the ELSE value, and each result value sits one
 * position after its WHEN value. The static mergeType widens two type codes, with -99 meaning no
 * type has been seen yet.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IFunctionArg;
import cdata.sql.MetaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnMeta;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.Hashtable;

class CaseFunction extends BaseFunction {
	public static final String FUNCTION_NAME = "CASE";

	/**
	 * Shared by every instance and used only for the equality test of the simple form.
	 */
	private static ComparisonEvaluator comparator = new ComparisonEvaluator();
	/**
	 * Returned by isServerSideFunction; the no-argument constructor sets it false.
	 */
	private boolean serverSide;

	public CaseFunction() {
		this(false);
	}

	public CaseFunction(boolean serverSide) {
		super("CASE", -99, 1, 255);

		this.serverSide = serverSide;
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] vals)
			throws Exception {
		// An empty argument array yields null.
		if (vals.length > 0) {
			// Index 0 is the CASE operand, followed by WHEN/THEN pairs, so an odd length has no
			// ELSE. For example, [x, w1, t1, w2, t2, e] has length 6, so hasElse is true, stopIdx
			// is 4, and the loop tests indexes 1 and 3.
			boolean hasElse = vals.length % 2 == 0;
			int stopIdx = (hasElse) ? vals.length - 2 : vals.length - 1;

			// A null operand selects the searched form, where each WHEN value is read as a boolean
			// condition.
			if (vals[0] == null) {
				for (int i = 1; i <= stopIdx; i += 2) {
					boolean bTmp = false;
					try {
						bTmp = StringUtils3.toBoolean(vals[i].toString(),
								false);
					} catch (Exception ex) {
						// a condition that cannot be read counts as false
					}

					if (bTmp) {
						// The first true condition wins; later pairs are not examined.
						return vals[(i + 1)];
					}
				}
			} else {
				Object val1 = vals[0];

				for (int i = 1; i <= stopIdx; i += 2) {
					// In the simple form, the first WHEN value equal to the operand returns its
					// THEN value.
					if (comparator.evaluate(val1, vals[i],
							ComparisonType.EQUAL)) {
						return vals[(i + 1)];
					}
				}
			}

			// With no match, evaluation falls through to the ELSE value, or to null when there is
			// none.
			return (hasElse) ? vals[(vals.length - 1)] : null;
		}
		return null;
	}

	@Override
	public IFunctionArg prepare(IFunctionArg[] args) throws Exception {
		boolean hasElse = args.length % 2 == 0;
		int stopIdx = (hasElse) ? args.length - 2 : args.length - 1;
		// -99 marks that no type has been seen yet, so the first typed branch sets the type
		// through mergeType.
		int dt = -99;

		int i = 1;
		while (i <= stopIdx) {
			// Static NULL literals are skipped, so a THEN NULL branch does not pull the merged
			// type toward the fallback code.
			if (args[(i + 1)].getStaticBinding() != null) {
				if (args[(i + 1)].getStaticBinding().getValueType() != SqlValueType.NULL)
					dt = mergeType(dt,
							args[(i + 1)].getStaticBinding().getDataType());
			} else if (args[(i + 1)].getDynamicBinding() != null) {
				// A dynamically bound value replaces the accumulated type instead of merging with
				// it.
				dt = args[(i + 1)].getDynamicBinding().getDataType();
			}

			// after the last WHEN/THEN pair, step once more to include the ELSE value
			if ((hasElse) && (i + 2 > stopIdx))
				i++;
			else {
				i += 2;
			}
		}

		// The built column is named after the function and carries only the derived type.
		MetaInfo mi = new MetaInfo(-1, "", "", "", "", getName(), getName(),
				dt, 0, 0, 0, 0, false, false, false, true, true, false, false,
				null, null, null);

		return new FunctionColumnInfo(mi, null);
	}

	@Override
	public boolean isServerSideFunction() {
		return this.serverSide;
	}

	/**
	 * Returns the type already in the column metadata when present. Otherwise it walks a CASE
	 * formula's result expressions, and any other formula gets code 12. Unlike prepare, only
	 * literal values are merged here; every other branch kind overwrites the type, so the last
	 * non-literal branch decides the result.
	 */
	public static int resolveColumnType(SqlFormulaColumn fCol,
			Hashtable<String, CachedColumns> colLookup,
			CachedColumns colList) throws Exception {
		SqlColumnMeta meta = fCol.getMetadata();
		if ((meta != null) && (meta.getInfo() != null)) {
			return meta.getInfo().getDataType();
		}

		int dt = -99;
		if (StringUtils3.equalsIgnoreCase("CASE", fCol
				.getColumnName())) {
			SqlCollection params = fCol.getParameters();
			boolean hasElse = params.size() % 2 == 0;
			int stopIdx = (hasElse) ? params.size() - 2 : params.size() - 1;
			CachedColumns colL = null;
			String alias = "";

			int i = 1;
			while (i <= stopIdx) {
				// Uses the same stepping as prepare: with 6 parameters, the result positions read
				// are 2, 4 and then 5 for the ELSE value.
				SqlExpression exp = (SqlExpression) params.get(i + 1);
				if ((exp instanceof SqlValueExpression)) {
					dt = mergeType(dt,
							((SqlValueExpression) exp).evaluate().getDataType());
				} else if ((exp instanceof SqlGeneralColumn)) {
					SqlGeneralColumn genCol = (SqlGeneralColumn) exp;
					alias = (genCol.getTable() == null) ? ""
							: genCol.getTable().getAlias();

					// An unqualified column is looked up in the current column list, and a
					// qualified one in colLookup by its lower-cased table alias. An alias missing
					// from colLookup gives code 12.
					if (StringUtils3.isNullOrEmpty(alias)) {
						colL = colList;
					} else {
						colL = colLookup.get(alias
								.toLowerCase());
					}

					if (colL != null) {
						dt = colL.getDataType(genCol.getColumnName());
					} else {
						dt = 12;
					}
				} else if ((exp instanceof SqlOperationExpression)) {
					// Concatenation gives code 12; any other operation gives 8.
					if (((SqlOperationExpression) exp).getOperator() == SqlOperationType.CONCAT)
						dt = 12;
					else {
						dt = 8;
					}
				} else if ((exp instanceof SqlFormulaColumn)) {
					// Nested formulas, including a nested CASE, are resolved recursively.
					dt = resolveColumnType((SqlFormulaColumn) exp, colLookup,
							colList);
				} else {
					dt = 12;
				}

				if ((hasElse) && (i + 2 > stopIdx))
					i++;
				else {
					i += 2;
				}
			}
		} else {
			dt = 12;
		}
		return dt;
	}

	/**
	 * Widens two type codes. -99 or identical codes return the new one. Codes -6, 4 and 5 merge to
	 * 4 among themselves and to -5 with -5. Any numeric mix involving 3, 6 or 8 gives 8. Every
	 * other combination gives 12. For example, (4, 5) gives 4, (4, -5) gives -5, (-5, 6) gives 8,
	 * and (8, 12) gives 12.
	 */
	private static int mergeType(int firstType, int newType) {
		if (firstType == -99) {
			return newType;
		}
		if (firstType == newType) {
			return newType;
		}
		if (firstType == -5) {
			switch (newType) {
			case -6:
			case -5:
			case 4:
			case 5:
				return -5;
			case 3:
			case 6:
			case 8:
				return 8;
			}
		} else if ((firstType == 4) || (firstType == 5) || (firstType == -6)) {
			switch (newType) {
			case -6:
			case 4:
			case 5:
				return 4;
			case -5:
				return -5;
			case 3:
			case 6:
			case 8:
				return 8;
			}
		} else if ((firstType == 8) || (firstType == 6) || (firstType == 3)) {
			switch (newType) {
			case -6:
			case -5:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
				return 8;
			}
		}

		return 12;
	}
}
