package JalraTor;

import cdata.sql.SqlSelectUnionStatement;

/**
 * The UNION that a common table expression's query is. Its rows are kept under the CTE's name,
 * where a recursive reference to that name reads them.
 */
class CteUnionStatement extends SqlSelectUnionStatement implements CteQueryStatement {
	private final String name;
	private final boolean recursive;

	public CteUnionStatement(SqlSelectUnionStatement union, String name, boolean recursive) {
		super(union.getLeft(), union.getUnionType(), union.getRight(), union.getDialectProcessor());
		copyFrom(union);
		this.name = name;
		this.recursive = recursive;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isRecursive() {
		return recursive;
	}

	public String getCacheKey() {
		return name;
	}
}
