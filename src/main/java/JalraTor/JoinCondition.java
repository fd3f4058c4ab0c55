package JalraTor;

import cdata.sql.SqlJoin;

/**
 * A condition node built from the ON clause of a join, which it keeps.
 */
public interface JoinCondition extends ExprNode {

	SqlJoin getJoin();

	/**
	 * Whether the condition is evaluated where it stands: the resolver builds HAVING so.
	 */
	boolean isForced();

	/*
	 * A condition that no node holds is the root of a clause: of HAVING when it is forced, else of
	 * WHERE, or of a join's ON clause when it keeps the join. WHERE and ON filter the rows and give
	 * no column; HAVING is tested on each group. A condition below another answers as its parent.
	 */
	@Override
	default boolean isWhere() {
		return getParent() == null ? !isForced() : getParent().isWhere();
	}

	@Override
	default boolean isHaving() {
		return getParent() == null ? isForced() : getParent().isHaving();
	}

	@Override
	default boolean isJoinCondition() {
		return getParent() == null ? getJoin() != null : getParent().isJoinCondition();
	}

	@Override
	default boolean isAliasCondition() {
		return getParent() == null ? getJoin() != null : getParent().isAliasCondition();
	}

	@Override
	default boolean isSelectList() {
		return getParent() != null && getParent().isSelectList();
	}

	@Override
	default boolean isHiddenNode() {
		return getParent() == null ? !isForced() : getParent().isHiddenNode();
	}

	@Override
	default boolean isGroupByNode() {
		return getParent() == null ? isForced() : getParent().isGroupByNode();
	}

	@Override
	default boolean isHavingNode() {
		return isHaving();
	}
}
