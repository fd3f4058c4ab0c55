/*
 * Turns a NormalizationOption into an ordered list of SqlStatementValidator passes and runs them
 * over one SqlStatement. normalize first builds the list through addOptionNormalizations, which
 * tests each flag in a fixed order and calls addNormalization to map the chosen enum value onto a
 * validator class. That order is the order in which the passes run. Every pass receives the same
 * metadata and the same exceptions list, so each can add to the one list the caller passed in.
 * When ColumnNormalizer.ignoreCase is true, the statement text is printed to standard output
 * before and after each pass.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOption;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.ArrayList;
import java.util.List;

final class QueryNormalizer {
	private ArrayList<SqlStatementValidator> normalizers = new ArrayList<SqlStatementValidator>();
	private final NormalizationOption options;
	private final List<Exception> exceptions;
	private final IDataMetadata metadata;
	/**
	 * A per-thread count used only to label trace output; it starts at 0 on each thread and rises
	 * by one on each traced normalize call on that thread.
	 */
	private static final ThreadLocal<Integer> nestingDepth = ThreadLocal.withInitial(() -> 0);

	/**
	 * Only stores the three values; no validators are created until normalize runs.
	 */
	public QueryNormalizer(NormalizationOption options, IDataMetadata metadata, List<Exception> exceptions) {

		
		this.options = options;
		this.exceptions = exceptions;
		this.metadata = metadata;
	}

	/**
	 * Passes run one after another on the same statement object, so each sees the state the
	 * earlier ones left. The depth and thread id only tag trace lines; with tracing off, depth
	 * stays 0 and nothing is printed.
	 */
	public void normalize(SqlStatement statement) {
		addOptionNormalizations(options);
		
		int depth = 0;
		long threadId = StringUtils3.currentThreadId();
		
		// Prints an entry banner and the statement text as it stands before any pass runs.
		if (ColumnNormalizer.ignoreCase) {
			
			depth = nestingDepth.get();
			nestingDepth.set(++depth);
			System.out.println("***** Entering normalization " + depth + " (Thread Id: " + threadId + ") *****");
			System.out.println(statement.toString());
		}
		
		
		
		
		for (SqlStatementValidator normalizer : normalizers) {
			normalizer.validate(statement);
			// Prints the statement after each pass, labelled by getOptions, so each pass's effect
			// can be read against the previous print.
			if (ColumnNormalizer.ignoreCase) {
					
					
				// optional debug logic
				System.out.println("***** After <" + normalizer.getOptions() + ">  (Normalization: " + depth + "; Thread Id: " + threadId + ") *****");
				System.out.println(statement.toString());
			}
		}
		

		// The trailing line break separates one traced run from the next.
		if (ColumnNormalizer.ignoreCase) {
			
			// optional debug logic
			System.out.println("***** Exiting normalization " + depth + " (Thread Id: " + threadId + ") *****" + "\r\n");
		}
		
		
		

	}

	/**
	 * The four implicit-join flags form an else-if chain, so at most one of them adds a pass: with
	 * both comma and cross join enabled, only ImplicitCommaJoin is added. All later flags are
	 * independent checks, and their position here fixes when their pass runs relative to the
	 * others.
	 */
	private void addOptionNormalizations(NormalizationOption option) {
		
		if (option.normalizeImplicitCommaJoin()) {
			addNormalization(NormalizationOptions.ImplicitCommaJoin);
		} else if (option.normalizeImplicitNaturalJoin()) {
			addNormalization(NormalizationOptions.ImplicitNaturalJoin);
		} else if (option.normalizeImplicitCrossJoin()) {
			addNormalization(NormalizationOptions.ImplicitCrossJoin);
		} else if (option.normalizeImplicitInnerJoin()) {
			addNormalization(NormalizationOptions.ImplicitInnerJoin);
		}
		
		// ConcatFlatten through AppendNestedQueryTableName are added right after the implicit-join
		// pass, ahead of the RightJoin, NestedJoin and EquiInnerJoin passes.
		if (option.normalizeConcatFlatten()) {
			addNormalization(NormalizationOptions.ConcatFlatten);
		}
		
		if (option.normalizeOperationExpression()) {
			addNormalization(NormalizationOptions.OperationExpression);
		}
		
		if (option.normalizeAnonymousAlias()) {
			addNormalization(NormalizationOptions.AnonymousAlias);
		}
		
		if (option.normalizeExpandAsterisk()) {
			addNormalization(NormalizationOptions.ExpandAsterisk);
		}
		
		// The flag name and enum name differ here: normalizeNestedQueryTableName selects
		// AppendNestedQueryTableName.
		if (option.normalizeNestedQueryTableName()) {
			addNormalization(NormalizationOptions.AppendNestedQueryTableName);
		}
		
		if (option.normalizeRightJoin())
			addNormalization(NormalizationOptions.RightJoin);
		
		// handle NestedJoin
		if (option.normalizeNestedJoin())
			addNormalization(NormalizationOptions.NestedJoin);
		
		// handle EquiInnerJoin
		if (option.normalizeEquiInnerJoin())
			addNormalization(NormalizationOptions.EquiInnerJoin);

		
		
		if(option.normalizeRemoveDistinctIfColumnUnique()) {
			addNormalization(NormalizationOptions.RemoveDistinctIfColumnUnique);
		}
		
		if (option.normalizeStrExprOrderBy()) {
			addNormalization(NormalizationOptions.StrExprOrderBy);
		}
		
		if (option.normalizeCriteriaWithSubQuery())
			addNormalization(NormalizationOptions.CriteriaWithSubQuery);
		
		if (option.normalizedSemiAntiJoinEXISTS())
			addNormalization(NormalizationOptions.SemiAntiJoinEXISTS);
		
		if (option.normalizedSemiAntiJoinIN())
			addNormalization(NormalizationOptions.SemiAntiJoinIN);
		
		if (option.normalizeFormulaAlias())
			addNormalization(NormalizationOptions.FormulaAlias);
		
		if (option.normalizeTableExprWithQuery())
			addNormalization(NormalizationOptions.TableExprWithQuery);
		
		if(option.normalizeRemoveDistinctIfColumnUnique()) {
			addNormalization(NormalizationOptions.RemoveDistinctIfColumnUnique);
		}
		
		if (option.normalizeConstantColumn())
			addNormalization(NormalizationOptions.ConstantColumn);
		
		if (option.normalizeDistinct())
			addNormalization(NormalizationOptions.Distinct);
		

		
		// Each of the three ReplaceAliasIn flags adds its own ReplaceAliasNormalizer, which
		// receives the option value; with all three set, three instances run in GroupBy, OrderBy,
		// Having order.
		if (option.normalizeReplaceAliasInGroupBy())
			addNormalization(NormalizationOptions.ReplaceAliasInGroupBy);
		if (option.normalizeReplaceAliasInOrderBy())
			addNormalization(NormalizationOptions.ReplaceAliasInOrderBy);
		if (option.normalizeReplaceAliasInHaving())
			addNormalization(NormalizationOptions.ReplaceAliasInHaving);
		

		// The ReplaceByAliasIn flags follow the same pattern, mapping onto GroupByAliasNormalizer
		// even for the OrderBy and Having variants.
		if (option.normalizeReplaceByAliasInGroupBy())
			addNormalization(NormalizationOptions.ReplaceByAliasInGroupBy);
		if (option.normalizeReplaceByAliasInOrderBy())
			addNormalization(NormalizationOptions.ReplaceByAliasInOrderBy);
		if (option.normalizeReplaceByAliasInHaving())
			addNormalization(NormalizationOptions.ReplaceByAliasInHaving);
		

		if (option.normalizeConstantInGroupBy())
			addNormalization(NormalizationOptions.ConstantInGroupBy);
		// normalizeCountDistinct selects the enum value Count_Distinct.
		if (option.normalizeCountDistinct())
			addNormalization(NormalizationOptions.Count_Distinct);
		if (option.normalizeCriteriaInJoin())
			addNormalization(NormalizationOptions.CriteriaInJoin);
		if (option.normalizePredictTrue())
			addNormalization(NormalizationOptions.PredictTrue);
		
		if (option.normalizeCriteriaWithNot())
			addNormalization(NormalizationOptions.CriteriaWithNot);

		if (option.normalizeReplaceCaseWithNotIn())
			addNormalization(NormalizationOptions.ReplaceCaseWithNotIn);
		
		if (option.normalizeCriteria())
			addNormalization(NormalizationOptions.Criteria);
		
		
		// CombineCriteria is added before MinimizeCriteria, so the CriteriaMinimizer pass runs
		// before the StatementNormalizer pass when both are set.
		if (option.normalizeCombineCriteria())
			addNormalization(NormalizationOptions.CombineCriteria);
		if (option.normalizeMinimizeCriteria())
			addNormalization(NormalizationOptions.MinimizeCriteria);
		
		if (option.normalizeWrapSubExpr()) 
			addNormalization(NormalizationOptions.WrapSubExpr);
		
		if (option.normalizeFixUniqueAlias()) {
			addNormalization(NormalizationOptions.FixUniqueAlias);
		}
		
		if (option.normalizeUniqueAlias()) {
			addNormalization(NormalizationOptions.UniqueAlias);
		}
		
		// Both substitution flags use FunctionSubstituteNormalizer and differ only in the enum
		// value and table passed; the functionTable pass runs before the coreFunctionTable pass.
		if (option.normalizedFunctionSubstitute())
			addNormalization(NormalizationOptions.FunctionSubstitute);
		
		if (option.normalizedCoreFunctionSubstitute())
			addNormalization(NormalizationOptions.CoreFunctionSubstitute);

		if (option.normalizeDummyTable())
			addNormalization(NormalizationOptions.DummyTable);
		
		if (option.normalizeResolveObjectNames())
			addNormalization(NormalizationOptions.ResolveObjectNames);
		
		// normalizeResolveSingleTableNames selects AnnotateTableName, which is handled by
		// AnnotatingStatementVisitor.
		if (option.normalizeResolveSingleTableNames())
			addNormalization(NormalizationOptions.AnnotateTableName);
		
		
		if (option.normalizeEmptyGroupBy())
			addNormalization(NormalizationOptions.EmptyGroupBy);
		
		
		if (option.normalizeFullOuterJoin())
			addNormalization(NormalizationOptions.FullOuterJoin);
		
		if (option.normalizeResolveTableAlias())
			addNormalization(NormalizationOptions.ResolveTableAlias);
		
		if (option.normalizeReplaceAliasInProjection()) {
			addNormalization(NormalizationOptions.ReplaceAliasInProjection);
		}
		if (option.normalizeReplaceOrLogicalOperatorWithInClause()) {
			addNormalization(NormalizationOptions.ReplaceOrLogicalOperatorWithInClause);
		}
		
		// Added last, so the ComparisonQuantifier pass sees the output of every other enabled
		// pass.
		if (option.normalizeComparisonQuantifier())
			addNormalization(NormalizationOptions.ComparisonQuantifier);
	}

	/**
	 * Maps one enum value to a new validator and appends it to the list. Where several values
	 * share a class, the value is passed in so the instance knows which one it serves.
	 */
	private void addNormalization(NormalizationOptions options) {
		switch (options) {
		case ImplicitCommaJoin:
		case ImplicitNaturalJoin:
		case ImplicitCrossJoin:
		case ImplicitInnerJoin:
			// All four implicit-join values share ImplicitJoinNormalizer and are told apart by
			// options.
			normalizers.add(new ImplicitJoinNormalizer(options, metadata, exceptions));
			break;

		case Distinct:
			
			normalizers.add(new DistinctNormalizer(metadata, exceptions));
			break;

		case ConstantColumn:
			normalizers.add(new ConstantColumnNormalizer(metadata, exceptions));
			break;
		case ReplaceAliasInGroupBy:
		case ReplaceAliasInOrderBy:
		case ReplaceAliasInHaving:
			normalizers.add(new ReplaceAliasNormalizer(metadata, exceptions, options));
			break;
		case ReplaceByAliasInGroupBy:
		case ReplaceByAliasInOrderBy:
		case ReplaceByAliasInHaving:
			normalizers.add(new GroupByAliasNormalizer(metadata, exceptions, options));
			break;
		case ConstantInGroupBy:
			normalizers.add(new StatementNormalizer2(metadata, exceptions, options));
			break;
		case ReplaceCaseWithNotIn:
			normalizers.add(new NotInRewriter(metadata, exceptions));
			break;
		case ReplaceOrLogicalOperatorWithInClause:
			normalizers.add(new OrToInRewriter(metadata, exceptions));
			break;

		case ConcatFlatten:
			normalizers.add(new ConcatFlattenNormalizer(metadata, exceptions));
			break;

		case Criteria:
			normalizers.add(new StatementNormalizer3(metadata, exceptions));
			break;
		case MinimizeCriteria:
			normalizers.add(new StatementNormalizer(metadata, exceptions));
			break;

			
		case CombineCriteria:
			normalizers.add(new CriteriaMinimizer(metadata, exceptions));
			break;

		case StrExprOrderBy:
			normalizers.add(new StrExprOrderByNormalizer(metadata, exceptions));
			break;
		case WrapSubExpr:
			normalizers.add(new SubExpressionNormalizer(metadata, exceptions));
			break;
			
		case ExpandAsterisk:
			normalizers.add(new ExpandAsteriskNormalizer(metadata, exceptions));
			break;
			
		case AnonymousAlias:
			normalizers.add(new AnonymousAliasNormalizer(metadata, exceptions));
			break;
			
		case CriteriaWithNot:
			normalizers.add(new CriteriaWithNotNormalizer(metadata, exceptions));
			break;
		case CriteriaWithSubQuery: 
			normalizers.add(new SubQueryCriteriaNormalizer(metadata, exceptions));
			break;
		case SemiAntiJoinEXISTS:
			normalizers.add(new SemiAntiJoinExistsNormalizer(metadata, exceptions));
			break;
		case SemiAntiJoinIN:
			normalizers.add(new SemiJoinNormalizer(metadata, exceptions));
			break;
		case Count_Distinct:
			normalizers.add(new CountDistinctStatementHandler(metadata, exceptions));
			break;
		case FormulaAlias:
			normalizers.add(new FormulaAliasNormalizer(metadata, exceptions));
			break;
		case TableExprWithQuery:
			normalizers.add(new StatementProcessor(options, metadata, exceptions));
			break;
		case OperationExpression:
			normalizers.add(new OperationExpressionNormalizer(metadata, exceptions));
			break;
		case UniqueAlias:
			normalizers.add(new UniqueAliasRewriter(metadata, exceptions));
			break;

		
		case FunctionSubstitute:
			normalizers.add(
					new FunctionSubstituteNormalizer(NormalizationOptions.FunctionSubstitute, metadata, exceptions, FunctionSubstitutionTables.functionTable));
			break;
		case CoreFunctionSubstitute:
			normalizers.add(new FunctionSubstituteNormalizer(NormalizationOptions.CoreFunctionSubstitute, metadata, exceptions, FunctionSubstitutionTables.coreFunctionTable));
			break;
			
		case DummyTable:
			// DummyTableFilter gets only the exceptions list, not the metadata.
			normalizers.add(new DummyTableFilter(exceptions));
			break;
			
		case EmptyGroupBy:
			normalizers.add(new SingleGroupByNormalizer(metadata, exceptions));
			break;

		case AppendNestedQueryTableName:
			normalizers.add(new NestedQueryRewriter(metadata, exceptions));
			break;
			
		case ResolveObjectNames:
			normalizers.add(new ResolveObjectNamesNormalizer(metadata, exceptions));
			break;
			
		case RightJoin:
			normalizers.add(new RightJoinNormalizer(metadata, exceptions));
			break;

		case NestedJoin:
			normalizers.add(new NestedJoinNormalizer2(metadata, exceptions));
			break;

		case EquiInnerJoin:
			normalizers.add(new EquiInnerJoinNormalizer(metadata, exceptions));
			break;

		case FullOuterJoin:
			normalizers.add(new FullOuterJoinNormalizer(metadata, exceptions));
			break;
			
		case AnnotateTableName:
			normalizers.add(new AnnotatingStatementVisitor(metadata, exceptions));
			break;
			
			
		case CriteriaInJoin:
			normalizers.add(new CriteriaInJoinNormalizer(metadata, exceptions));
			break;

		case PredictTrue:
			normalizers.add(new PredictTrueNormalizer(metadata, exceptions));
			break;

		case FixUniqueAlias:
			normalizers.add(new AliasUniquifier(metadata, exceptions));
			break;

		case RemoveDistinctIfColumnUnique:
			normalizers.add(new RemoveDistinctNormalizer(metadata, exceptions));
			break;
			
		case ResolveTableAlias:
			normalizers.add(new ResolveTableAliasNormalizer(metadata, exceptions));
			break;
			
		case ReplaceAliasInProjection:
			normalizers.add(new AliasReplacingNormalizer(metadata, exceptions));
			break;
		case ComparisonQuantifier:
			normalizers.add(new StatementValidator(metadata, exceptions));
			break;

		// Any enum value without a case adds no pass and raises no error.
		default:
			break;
		}
	}

}
