/*
 * Walks query conditions through the SqlModifier condition hook. For each column or function on
 * either side of a criteria, it tags the item's metadata with the extra info pair
 * IsPseudoColumn=true when it counts as a pseudo-column or pseudo-function. Pseudo-columns come
 * from the connection's PseudoColumns option, matched with an optional table, or from the
 * IsPseudoColumn extra info in the cached table metadata. Pseudo-functions are names from the
 * PseudoFunctions option, compared ignoring case. Items without metadata first get a placeholder
 * MetaInfo, and subqueries on the right side are visited in their own scope.
 */
package JalraTor;

import cdata.sql.SqlParser;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.MetaInfo;
import cdata.sql.SqlColumnMeta;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTokenizer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Marks the columns and functions referenced in query conditions that are
 * pseudo-columns or pseudo-functions by flagging them in their metadata.
 */

public class PseudoColumnModifier extends SqlModifier {

	/**
	 * Cached column metadata keyed by table name, consulted only when no configured pseudo-column
	 * entry matches.
	 */
	private Hashtable<String, CachedColumns> metaTables;

	/**
	 * Entries are parsed as column references on every isPseudoColumn call; null when the option
	 * is unset.
	 */
	private String[] pseudoColumns;

	private String[] pseudoFunctions;

	public PseudoColumnModifier(ExtendedDataConnection conn, Hashtable<String, CachedColumns> metaTables) {
		this.pseudoColumns = conn.getStringArrayOption(DbOptions.PseudoColumns, (String[]) null);
		this.pseudoFunctions = conn.getStringArrayOption(DbOptions.PseudoFunctions, (String[]) null);
		this.metaTables = metaTables;
	}

	/**
	 * Only SqlCriteria nodes are inspected. The left side handles general, formula and list
	 * expressions; the right side handles general columns, subqueries and lists.
	 */
	protected SqlConditionNode modifyCondition(SqlConditionNode node) throws Exception {
		if (node instanceof SqlCriteria) {
			SqlCriteria criteria = (SqlCriteria) node;
			if (criteria.getLeft() instanceof SqlGeneralColumn)
				markGeneralColumn((SqlGeneralColumn) criteria.getLeft());
			else if (criteria.getLeft() instanceof SqlFormulaColumn)
				markFormulaColumn((SqlFormulaColumn) criteria.getLeft());
			else if (criteria.getLeft() instanceof SqlExpressionList) {
				// Each list element is checked on its own, and elements of other expression types
				// are skipped.
				SqlExpression[] exprs = ((SqlExpressionList) criteria.getLeft()).getExprList();
				for (int k = 0; k < exprs.length; k++) {
					SqlExpression expr = exprs[k];
					if (expr instanceof SqlGeneralColumn)
						markGeneralColumn((SqlGeneralColumn) expr);
					else if (expr instanceof SqlFormulaColumn)
						markFormulaColumn((SqlFormulaColumn) expr);
				}
			}
			if (criteria.getRight() instanceof SqlGeneralColumn)
				markGeneralColumn((SqlGeneralColumn) criteria.getRight());
			else if (criteria.getRight() instanceof SqlSubQueryExpression)
				modifyScoped(((SqlSubQueryExpression) criteria.getRight()).getQuery());
			else if (criteria.getRight() instanceof SqlExpressionList) {
				SqlExpression[] exprs = ((SqlExpressionList) criteria.getRight()).getExprList();
				for (int k = 0; k < exprs.length; k++) {
					SqlExpression expr = exprs[k];
					if (expr instanceof SqlGeneralColumn)
						markGeneralColumn((SqlGeneralColumn) expr);
					else if (expr instanceof SqlFormulaColumn)
						markFormulaColumn((SqlFormulaColumn) expr);
				}
			}
		}
		// The node is still passed to the base class after marking, and its result is returned.
		return super.modifyCondition(node);
	}

	private void markFormulaColumn(SqlFormulaColumn column) {
		if (!isPseudoFunction(column.getColumnName()))
			return;
		SqlColumnMeta sqlColMeta = column.getMetadata();		
		if (sqlColMeta == null) {
		    // Placeholder with ordinal -1, data type -99, empty catalog, schema and table,
		    // nullable and read-only, keeping the column's name and alias.
		    sqlColMeta = new SqlColumnMeta(new MetaInfo(-1,
		    		"", //cat
		    		"", //schema
		    		"", //table
		    		"", //tableAlias
		    		column.getColumnName(),
		    		column.getAlias(),    		
		    		-99, //dataType 
		    		0, //bindata
		    		0, //colsize
		    		0, //colPrecision
		    		0, //colScale
		    		false, //dbGenerated
		    		false, //ownedByDb
		    		false, //hidden
		    		true, //nullable
		    		true, //readonly
    		        false, //isKey
		    		false, //autoincrement
		    		null, //description
		    		null, //reference
		    		null)); //extraInfo

		   // Attached to the column so that the object flagged below is the one the column
		   // carries.
		   column.setMetadata(sqlColMeta); //set metadata on column

		}
		ColumnInfo ci = sqlColMeta.getInfo();
		// Extra info is a flat key-then-value list, here ["IsPseudoColumn", "true"].
		List extraInfo = new ArrayList();
		extraInfo.add("IsPseudoColumn");
		extraInfo.add(String.valueOf(true));
		
		// MetaInfo is rebuilt with every field copied from the current info except extraInfo,
		// which is replaced by the new list, so any earlier extra info entries are dropped.
		sqlColMeta.setInfo(new MetaInfo(ci.getOrdinal(),
    		ci.getCatalogName(), //cat
    		ci.getSchemaName(), //schema
    		ci.getTableName(), //table
    		ci.getTableAlias(), //tableAlias
    		ci.getColumnName(),
    		ci.getColumnAlias(),    		
    		ci.getDataType(), //dataType 
    		ci.getBinaryDataType(), //bindata
    		ci.getColumnSize(), //colsize
    		ci.getPrecision(), //colPrecision
    		ci.getScale(), //colScale
    		ci.getIsDbGenerated(), //dbGenerated
    		ci.getIsOwnedByDB(), //ownedByDb
    		ci.getIsHidden(), //hidden
    		ci.getIsNullable(), //nullable
    		ci.getIsReadonly(), //readonly
    		ci.getIsKey(), //key
    		ci.getIsAutoIncrement(), //autoincrement
    		ci.getDescription(), //description
    		ci.getReference(), //reference
    		extraInfo)); //extraInfo

	}

	private void markGeneralColumn(SqlGeneralColumn column) throws ConnectorException {
		String tabName = column.getTableName();
		if (StringUtils3.isNullOrEmpty(tabName)) {
			// An unqualified column takes the statement's table; for example, a condition Foo = 1
			// in a query on table T checks the pair (T, Foo).
			tabName = statement.getTableName();
		}

		if (isPseudoColumn(tabName, column.getColumnName())) {
			SqlColumnMeta colMeta = column.getMetadata();
			if (colMeta == null) {
			    colMeta = new SqlColumnMeta(new MetaInfo(-1,
			    		"", //cat
			    		"", //schema
			    		"", //table
			    		"", //tableAlias
			    		column.getColumnName(),
			    		column.getAlias(),    		
			    		-99, //dataType 
			    		0, //bindata
			    		0, //colsize
			    		0, //colPrecision
			    		0, //colScale
			    		false, //dbGenerated
			    		false, //ownedByDb
			    		false, //hidden
			    		true, //nullable
			    		true, //readonly
		    		    false, //isKey
			    		false, //autoincrement
			    		null, //description
			    		null, //reference
			    		null)); //extraInfo

			    column.setMetadata(colMeta); //set metadata on column

			}
			ColumnInfo ci = colMeta.getInfo();
			List extraInfo = new ArrayList();
			extraInfo.add("IsPseudoColumn");
			extraInfo.add(String.valueOf(true));
			
			// Same rebuild as for formula columns: all fields are kept and extraInfo becomes the
			// IsPseudoColumn pair.
			colMeta.setInfo(new MetaInfo(ci.getOrdinal(),
	    		ci.getCatalogName(), //cat
	    		ci.getSchemaName(), //schema
	    		ci.getTableName(), //table
	    		ci.getTableAlias(), //tableAlias
	    		ci.getColumnName(),
	    		ci.getColumnAlias(),    		
	    		ci.getDataType(), //dataType 
	    		ci.getBinaryDataType(), //bindata
	    		ci.getColumnSize(), //colsize
	    		ci.getPrecision(), //colPrecision
	    		ci.getScale(), //colScale
	    		ci.getIsDbGenerated(), //dbGenerated
	    		ci.getIsOwnedByDB(), //ownedByDb
	    		ci.getIsHidden(), //hidden
	    		ci.getIsNullable(), //nullable
	    		ci.getIsReadonly(), //readonly
	    		ci.getIsKey(), //key
	    		ci.getIsAutoIncrement(), //autoincrement
	    		ci.getDescription(), //description
	    		ci.getReference(), //reference
	    		extraInfo)); //extraInfo
		}
	}

	//determines if the field is a pseudo column, from the configured list or the table metadata
	private boolean isPseudoColumn(String tablename, String columnname) throws ConnectorException {
		if (pseudoColumns != null) {
			for (int j = 0; j < pseudoColumns.length; j++) {
				try {
					// A configured entry such as "T.Foo" yields table T and column Foo, while
					// "Foo" yields no table.
					SqlGeneralColumn ref = SqlParser.parseColumn(new SqlTokenizer(pseudoColumns[j]), null);
					// Entries that parse to nothing are skipped.
					if (ref == null) continue;
					
					String tabname = ref.getTableName();
					// The tables match when either side has no table or the names are equal
					// ignoring case, so "Foo" matches column Foo of any table, and "T.Foo" matches
					// only table T or a column whose table is unknown.
					if (StringUtils3.isNullOrEmpty(tabname) || StringUtils3.isNullOrEmpty(tablename) || StringUtils3.equalsIgnoreCase(tablename, tabname)) {
						//is it the right field name?
						if (StringUtils3.equalsIgnoreCase(columnname, ref.getColumnName()))
							return true;
					}
				}
				catch (Exception e) {
					//try the next one
				}
			}
		}

		// Used when no configured entry matched.
		if (metaTables != null) {
			CachedColumns metaInfos = metaTables.get(tablename);
			if (metaInfos != null) {
				try {
					// A known column is pseudo only if its IsPseudoColumn extra info parses as
					// true; a missing value counts as false.
					if (metaInfos.hasColumn(columnname)) { 
						String val = metaInfos.getExtraInfo(columnname, "IsPseudoColumn"); 
						return StringUtils3.parseBoolean(val, false);
					}
				}
				catch (ConnectorException ex) {
					// A failure while reading the cached metadata makes the column count as an
					// ordinary column.
					return false;
				}
				
			}
		}
		return false;
	}

	//determines if the field name is one of the pseudo functions
	private boolean isPseudoFunction(String function) {
		// With the option unset, no function is a pseudo-function.
		if (pseudoFunctions != null) {
			for (String name : pseudoFunctions) {
				if (StringUtils3.equalsIgnoreCase(name, function)) {
					return true;
				}
			}
		}
		return false;
	}
}
