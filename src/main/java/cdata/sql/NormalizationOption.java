package cdata.sql;

import java.util.EnumSet;
import java.util.Set;

/**
 * The set of normalizations enabled for a connection or a statement.
 */
public class NormalizationOption
{
	public static final String[] DEFAULT_NORMALIZATIONS = {"AnonymousAlias", "ResolveTableAlias", "FixUniqueAlias", "ResolveObjectNames"};

	private final Set<NormalizationOptions> enabled;

	NormalizationOption(Set<NormalizationOptions> enabled)
	{
		this.enabled = EnumSet.noneOf(NormalizationOptions.class);
		this.enabled.addAll(enabled);
	}

	/**
	 * Enables the named normalizations, matching names without regard to case; a name that is not
	 * a normalization enables nothing.
	 */
	public static NormalizationOption buildNormalizationOption(String[] names)
	{
		NormalizationOptionBuilder builder = new NormalizationOptionBuilder();
		if (names != null) {
			for (String name : names) {
				NormalizationOptions option = name == null ? null : find(name.trim());
				if (option != null)
					builder.config(option, true);
			}
		}
		return builder.build();
	}

	private static NormalizationOptions find(String name)
	{
		for (NormalizationOptions option : NormalizationOptions.values()) {
			if (option.name().equalsIgnoreCase(name))
				return option;
		}
		return null;
	}


	public boolean normalizeResolveObjectNames()
	{
		return enabled.contains(NormalizationOptions.ResolveObjectNames);
	}

	public boolean normalizeRemoveDistinctIfColumnUnique()
	{
		return enabled.contains(NormalizationOptions.RemoveDistinctIfColumnUnique);
	}

	public boolean normalizeImplicitCommaJoin()
	{
		return enabled.contains(NormalizationOptions.ImplicitCommaJoin);
	}

	public boolean normalizeImplicitNaturalJoin()
	{
		return enabled.contains(NormalizationOptions.ImplicitNaturalJoin);
	}

	public boolean normalizeImplicitCrossJoin()
	{
		return enabled.contains(NormalizationOptions.ImplicitCrossJoin);
	}

	public boolean normalizeImplicitInnerJoin()
	{
		return enabled.contains(NormalizationOptions.ImplicitInnerJoin);
	}

	public boolean normalizeConcatFlatten()
	{
		return enabled.contains(NormalizationOptions.ConcatFlatten);
	}

	public boolean normalizeOperationExpression()
	{
		return enabled.contains(NormalizationOptions.OperationExpression);
	}

	public boolean normalizeAnonymousAlias()
	{
		return enabled.contains(NormalizationOptions.AnonymousAlias);
	}

	public boolean normalizeExpandAsterisk()
	{
		return enabled.contains(NormalizationOptions.ExpandAsterisk);
	}

	public boolean normalizeNestedQueryTableName()
	{
		return enabled.contains(NormalizationOptions.AppendNestedQueryTableName);
	}

	public boolean normalizeRightJoin()
	{
		return enabled.contains(NormalizationOptions.RightJoin);
	}

	public boolean normalizeNestedJoin()
	{
		return enabled.contains(NormalizationOptions.NestedJoin);
	}

	public boolean normalizeEquiInnerJoin()
	{
		return enabled.contains(NormalizationOptions.EquiInnerJoin);
	}

	public boolean normalizeStrExprOrderBy()
	{
		return enabled.contains(NormalizationOptions.StrExprOrderBy);
	}

	public boolean normalizeCriteriaWithSubQuery()
	{
		return enabled.contains(NormalizationOptions.CriteriaWithSubQuery);
	}

	public boolean normalizedSemiAntiJoinEXISTS()
	{
		return enabled.contains(NormalizationOptions.SemiAntiJoinEXISTS);
	}

	public boolean normalizedSemiAntiJoinIN()
	{
		return enabled.contains(NormalizationOptions.SemiAntiJoinIN);
	}

	public boolean normalizeFormulaAlias()
	{
		return enabled.contains(NormalizationOptions.FormulaAlias);
	}

	public boolean normalizeTableExprWithQuery()
	{
		return enabled.contains(NormalizationOptions.TableExprWithQuery);
	}

	public boolean normalizeConstantColumn()
	{
		return enabled.contains(NormalizationOptions.ConstantColumn);
	}

	public boolean normalizeDistinct()
	{
		return enabled.contains(NormalizationOptions.Distinct);
	}

	public boolean normalizeReplaceAliasInGroupBy()
	{
		return enabled.contains(NormalizationOptions.ReplaceAliasInGroupBy);
	}

	public boolean normalizeReplaceAliasInOrderBy()
	{
		return enabled.contains(NormalizationOptions.ReplaceAliasInOrderBy);
	}

	public boolean normalizeReplaceAliasInHaving()
	{
		return enabled.contains(NormalizationOptions.ReplaceAliasInHaving);
	}

	public boolean normalizeReplaceByAliasInGroupBy()
	{
		return enabled.contains(NormalizationOptions.ReplaceByAliasInGroupBy);
	}

	public boolean normalizeReplaceByAliasInOrderBy()
	{
		return enabled.contains(NormalizationOptions.ReplaceByAliasInOrderBy);
	}

	public boolean normalizeReplaceByAliasInHaving()
	{
		return enabled.contains(NormalizationOptions.ReplaceByAliasInHaving);
	}

	public boolean normalizeConstantInGroupBy()
	{
		return enabled.contains(NormalizationOptions.ConstantInGroupBy);
	}

	public boolean normalizeCountDistinct()
	{
		return enabled.contains(NormalizationOptions.Count_Distinct);
	}

	public boolean normalizeCriteriaInJoin()
	{
		return enabled.contains(NormalizationOptions.CriteriaInJoin);
	}

	public boolean normalizePredictTrue()
	{
		return enabled.contains(NormalizationOptions.PredictTrue);
	}

	public boolean normalizeCriteriaWithNot()
	{
		return enabled.contains(NormalizationOptions.CriteriaWithNot);
	}

	public boolean normalizeReplaceCaseWithNotIn()
	{
		return enabled.contains(NormalizationOptions.ReplaceCaseWithNotIn);
	}

	public boolean normalizeCriteria()
	{
		return enabled.contains(NormalizationOptions.Criteria);
	}

	public boolean normalizeCombineCriteria()
	{
		return enabled.contains(NormalizationOptions.CombineCriteria);
	}

	public boolean normalizeMinimizeCriteria()
	{
		return enabled.contains(NormalizationOptions.MinimizeCriteria);
	}

	public boolean normalizeWrapSubExpr()
	{
		return enabled.contains(NormalizationOptions.WrapSubExpr);
	}

	public boolean normalizeFixUniqueAlias()
	{
		return enabled.contains(NormalizationOptions.FixUniqueAlias);
	}

	public boolean normalizeUniqueAlias()
	{
		return enabled.contains(NormalizationOptions.UniqueAlias);
	}

	public boolean normalizedFunctionSubstitute()
	{
		return enabled.contains(NormalizationOptions.FunctionSubstitute);
	}

	public boolean normalizedCoreFunctionSubstitute()
	{
		return enabled.contains(NormalizationOptions.CoreFunctionSubstitute);
	}

	public boolean normalizeDummyTable()
	{
		return enabled.contains(NormalizationOptions.DummyTable);
	}

	public boolean normalizeResolveSingleTableNames()
	{
		return enabled.contains(NormalizationOptions.ResolveSingleTableNames);
	}

	public boolean normalizeEmptyGroupBy()
	{
		return enabled.contains(NormalizationOptions.EmptyGroupBy);
	}

	public boolean normalizeFullOuterJoin()
	{
		return enabled.contains(NormalizationOptions.FullOuterJoin);
	}

	public boolean normalizeResolveTableAlias()
	{
		return enabled.contains(NormalizationOptions.ResolveTableAlias);
	}

	public boolean normalizeReplaceAliasInProjection()
	{
		return enabled.contains(NormalizationOptions.ReplaceAliasInProjection);
	}

	public boolean normalizeReplaceOrLogicalOperatorWithInClause()
	{
		return enabled.contains(NormalizationOptions.ReplaceOrLogicalOperatorWithInClause);
	}

	public boolean normalizeComparisonQuantifier()
	{
		return enabled.contains(NormalizationOptions.ComparisonQuantifier);
	}
}
