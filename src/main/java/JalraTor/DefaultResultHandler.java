/*
 * Binds the condition trees of a query (select roots, group-by and order-by roots, join groups and
 * subquery resolvers) to source column metadata, then turns them into per-table SELECT text that
 * is parsed for pushdown. getSelectColumns reads the groups map given to setColumnMap, computes
 * the root lists once and caches them together with the flat list of column references. setRange
 * creates the SqlPushdownPlanner and plans joins; the methods that delegate to the planner need it
 * to have run first, because planner is assigned only there. buildJoin groups references by table,
 * writes the select clause, and parseVariants parses each clause variant from the planner into a
 * ParserSet. addTableWithArgs rewrites a PIVOT or UNPIVOT table into nested queries.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.JoinType;
import cdata.sql.MetaInfo;
import cdata.sql.PIVOTType;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnMeta;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlPIVOT;
import cdata.sql.SqlParser;
import cdata.sql.SqlPassThroughStatement;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Binds the conditions of a statement to table metadata and builds
 * the per-table queries that are pushed down to the source.
 */
public class DefaultResultHandler implements ResultHandler  {
	
	/**
	 * Extra-info key that withMetadata sets to "yes" on columns that defaultColumns adds when no
	 * column was referenced.
	 */
	public final static String IMPLICIT_ITEM = "implicit_item";
	
		/**
		 * Sorts expression nodes by ascending ordinal, which restores query order for nodes
		 * gathered through hash sets in getSelectColumns.
		 */
		public class OrdinalComparator implements Comparator {
			public int compareOrdinal(ExprNode cur1, ExprNode cur2) {
				return Integer.compare(cur1.getOrdinal(), cur2.getOrdinal());
			}

			@Override
			public int compare(Object arg1, Object arg2) {
				return compareOrdinal((ExprNode) arg1, (ExprNode) arg2);
			}
		}
		
		/**
		 * Result of buildJoin: the parsed query variants, a ready flag, the planner's limit offset
		 * and the outer column references the queries depend on.
		 */
		class ParserSet implements ParserSource {

			private SqlParser[] pars;
			private boolean merge;
			/**
			 * Limit offset from the planner, or -1 for a native pass-through query.
			 */
			private int columnOffset;
			private List<ChannelAccess> dependencies;
			
			
			public ParserSet(SqlParser[] pars, boolean merge, int columnOffset, List<ChannelAccess> dependencies) {
				super();
				this.pars = pars;
				this.merge = merge;
				this.columnOffset = columnOffset;
				this.dependencies = dependencies;
			}

			@Override
			public SqlParser[] getParsers() {
				return pars;
			}

			@Override
			public boolean isReady() {
				return merge;
			}

			
			@Override
			public int getCount() {
				return columnOffset;
			}

			@Override
			public List<ChannelAccess> getDependencies() {
				return dependencies;
			}

			/**
			 * A composed query that joins tables is run by the engine, not by the source.
			 */
			@Override
			public boolean requiresReentry() {
				// One parser whose select is a join query is enough to need reentry.
				for (SqlParser par : pars)
					if ((par.getSelect() != null) && par.getSelect().isJoinQuery())
						return true;
				return false;
			}
		}
		
		/**
		 * Set by setDistinct and reported by isSimple; nothing else here reads it.
		 */
		private boolean enabled = false;
		/**
		 * Item containers whose items getSelectColumns walks up to their root nodes; it must be
		 * set through setColumnMap before the first getSelectColumns call.
		 */
		private TreeMap<String, ItemContainer> groups; 
		/**
		 * Cached roots sorted by ordinal; null until getSelectColumns first runs, which makes that
		 * method compute only once. bindNodes edits this same list in place.
		 */
		private List<ExprNode> rootNodes;
		/**
		 * Number of roots that are neither having, order-by nor hidden nodes; bindNodes grows or
		 * shrinks it when a wildcard root expands.
		 */
		private int plainNodeCount = 0;
		/**
		 * Group-by root at index 0 followed by its flattened leaves; tailNodes has the same shape
		 * for the order-by root.
		 */
		private List<ExprNode> leadNodes = new ArrayList<ExprNode>();
		private List<ExprNode> tailNodes = new ArrayList<ExprNode>();
		/**
		 * One node list per outermost join group, in ordinal order, built by
		 * WindowAggregateColumn.buildGroup.
		 */
		private List<List<ExprNode>> subplans = new ArrayList<List<ExprNode>>();
		/**
		 * Taken from anyJoin; when true, order-by roots that are not having nodes go to tailNodes
		 * instead of the plain roots.
		 */
		private boolean optionalMode = false;
		private ExecutionContext context;
		/**
		 * Table lists by index; setRange plans joins over the list at index 0, so setTablesAt(0,
		 * ...) must come before it.
		 */
		private HashMap<Integer, List<SqlTable>> tablesByIndex = new HashMap<Integer, List<SqlTable>>();
		private SqlPushdownPlanner planner;
		private List<ColumnRef> columns;
		/**
		 * Alias that normalization gave a reference's select column; rebuilt per parsed variant by
		 * normalizeAliases and used by bindColumns as the lookup name.
		 */
		private Hashtable<ColumnRef, String> aliasOverrides = new Hashtable<ColumnRef, String>();
		/**
		 * Columns from setColumns; a metadata column whose alias matches one of these is not
		 * produced when a "*" reference expands.
		 */
		private SqlCollection<SqlColumn> filterColumns;
		/**
		 * Subquery plans by statement; bindNodes binds their resolvers against each master table
		 * too.
		 */
		private Hashtable<SqlQueryStatement, StatementPlan> subqueryMap = new Hashtable<SqlQueryStatement, StatementPlan>();
		private int rowLimit = 0;
		private int rowOffset = 0;
		/**
		 * Join conditions from setOrderBy; setRange adds them after the roots only for join
		 * planning.
		 */
		private List<JoinCondition> extraSources;
		/**
		 * Copied from the options by clear(); false until then. It is ORed into each ParserSet's
		 * ready flag.
		 */
		private boolean mergeJoinAllowed;
		
		
		public DefaultResultHandler(ExecutionContext cur) {
			super();
			this.context = cur;
		}
		
		
		/**
		 * Collects every column reference under each root, then those under the group-by and
		 * order-by roots, and binds the context on references that carry an expression, except
		 * scalar subqueries. When checked, a reference whose order clause is a plain SqlColumn is
		 * keyed by table name plus alias3, lowercased; keys from the first plainNodeCount roots
		 * are recorded, and a reference from a later root that classifies as FLAGGED gets
		 * setFlag(true) if its key was not recorded. Example: roots [t.a, t.b] with plainNodeCount
		 * 1 record "ta"; a FLAGGED t.b has key "tb", which is absent, so it is flagged.
		 */
		private void buildColumnList(boolean checked) throws Exception {
			ArrayList<ColumnRef> tmpCols = new ArrayList<ColumnRef>();
			HashSet<String> composed = checked ? new HashSet<String>() : null;
			int ordinal = 0;
			for (ExprNode city : rootNodes) {
				List<ColumnRef> values = collectColumns(city);
				tmpCols.addAll(values);
				if (checked)
					for (ColumnRef cityCode : values) {
						SqlExpression zip = cityCode.getOrderClause();
						if (zip instanceof SqlColumn) {
							String code = (cityCode.getTable().getName() + cityCode.getAlias3()).toLowerCase();
							// ordinal counts roots, not references, so every reference under one
							// plain root is recorded the same way.
							if (ordinal < plainNodeCount) {
								composed.add(code);
								continue;
							}					
							if (context.getExpressionContext().classify(zip) == ExpressionKind.FLAGGED)
								if (!composed.contains(code))
									cityCode.setFlag(true);
						}
					}
				ordinal++;
			}
			ArrayList<ColumnRef> testCols = new ArrayList<ColumnRef>();
			Iterator<ExprNode> it = leadNodes.iterator();
			// Only the first element is read: it is the group-by or order-by root put at index 0,
			// and collectColumns walks its whole tree.
			if (it.hasNext())
				testCols.addAll(collectColumns(it.next()));
			it = tailNodes.iterator ();
			if (it.hasNext())
				testCols.addAll(collectColumns( it.next()));
			for (ColumnRef c : testCols)
				tmpCols.add(c);
			for (ColumnRef c : tmpCols)
				if (c.hasExpression() && !(c instanceof ScalarSubQuery))
					c.bindContext(context);
			this.columns = tmpCols;
		}

		/**
		 * Depth-first list of leaves; an AggregateRef is kept whole without descending, so its
		 * arguments are not listed separately. A node with a null or empty child list counts as a
		 * leaf, and empty input gives an empty list.
		 */
		private List<ExprNode> flattenLeaves(List<ChannelAccess> tableNodes) {
			ArrayList<ExprNode> results = new ArrayList<ExprNode>();
			for (ExprNode c : tableNodes) {
				if (c instanceof AggregateRef)
					results.add(c);
				else {
					List<ChannelAccess> n = c.getChildren();
					if ((n == null) ||(n.size() == 0))
						results.add(c);
					else {
						List<ExprNode> lower = flattenLeaves(n);
						results.addAll(lower);
					}
				}
			}
			return results;
		}


		/**
		 * Climbs parent links to the root; bindColumns matches references under a ScalarSubQuery3
		 * root by table name instead of table alias.
		 */
		private boolean isRootedAtScalarSubQuery(ExprNode cur) {
			while (cur.getParent() != null)
				cur = cur.getParent();
			return cur instanceof ScalarSubQuery3;
		}
	
		


		/**
		 * Case-insensitive match against filterColumns; false when setColumns was never called.
		 */
		private boolean hasColumnAlias(String columnAlias) {
			if (filterColumns != null) 
				for (SqlColumn c : filterColumns) 
					if (StringUtils3.equalsIgnoreCase(columnAlias, c.getAlias()))
						return true;
			return false;
		}

		
		/**
		 * Binds column references in the tree cond to curTable's metadata, children first. A child
		 * that returns a list (a "*" expansion) has each expanded reference passed to
		 * cond.insertChild with that child. The method returns a list only when cond itself is a
		 * "*" reference of curTable, and the caller must splice that list in place of cond. Bound
		 * references get position base plus the metadata ordinal. References of other tables are
		 * left for calls with other tables.
		 */
		private List<ColumnRef> bindColumns(boolean encodeAlias, boolean double_at_mode,
				Hashtable<String, List<ColumnInfo>> dataProviders,
				ColumnInfo[] columnInfo, ExprNode cond, SqlTable curTable,
				int base) throws Exception {
			List<ChannelAccess> nodes = cond.getChildren();
			List<ColumnRef> result = null;
			if (nodes != null)
				for (ChannelAccess subcond : nodes) {
					result = bindColumns(encodeAlias, double_at_mode,
							dataProviders, columnInfo, subcond, curTable, base);
					if (result != null) {
						for (ColumnRef ref : result)
							cond.insertChild(subcond, ref);
						// Reset so the value returned for cond reflects only cond itself, not a
						// child's expansion.
						result = null;
					}
				}
			if (cond instanceof ColumnRef) {
				ColumnRef  ref = (ColumnRef)  cond;
				boolean isScalarSubQuery = isRootedAtScalarSubQuery(cond);
				// Both sides use name or both use alias, so a reference is compared only like with
				// like.
				String filterValue = isScalarSubQuery ? ref.getTable().getName() : ref.getTable().getAlias();
				if (StringUtils3.equalsIgnoreCase(filterValue, isScalarSubQuery ? 
						curTable.getName() : curTable.getAlias())) {
					boolean matched = false;
					if (StringUtils3.equalsIgnoreCase(ref.getAlias3(), "*")) {
						matched = true;
						result = new ArrayList<ColumnRef>();
						// With deduplication on, one column is kept per column alias plus table
						// alias; two metadata entries "Id" for table alias "t" both give key
						// "idt", and only the first is expanded.
						boolean column_dupe = context.getOptions().isDedupColumns();
						HashSet<String> composed = column_dupe? new HashSet<String>() : null;
						for (ColumnInfo col : columnInfo) {
							// In double_at_mode the metadata spans several tables, so only entries
							// whose table alias equals curTable's are expanded.
							if (double_at_mode && !StringUtils3.equalsIgnoreCase(col.getTableAlias(), curTable.getAlias()))
								continue;
							if (hasColumnAlias(col.getColumnAlias()))
								continue;
							if (column_dupe) {
								String key = (col.getColumnAlias() + col.getTableAlias()).toLowerCase();
								if (composed.contains(key))
									continue;
								composed.add(key);
							}
							// Each expanded column gets its own copy of the "*" reference; the "*"
							// node itself is not bound.
							ColumnRef tmp = ref.copy();
							result.add(tmp);
							tmp.setColumnInfo(base + col.getOrdinal(), withTableAlias(encodeAlias, col, curTable.getAlias()));
						}
					} else {
						ColumnInfo col = null;
						// An aliased reference is first matched by column alias against the
						// metadata; only if that fails is the name lookup tried.
						if (ref.isAliased()) {
							for (ColumnInfo c1 : columnInfo)
								if (StringUtils3.equalsIgnoreCase(c1.getColumnAlias(), ref.getColumnAlias())) {
									col = c1;
									break;
								}
						}
						if (col == null) {
							// Lookup key: the normalizeAliases override if one exists, else
							// alias3; in double_at_mode "::" plus the table alias is appended,
							// then the key is lowercased, so "Name" of table "c" becomes
							// "name::c".
							String reduced = aliasOverrides.containsKey(ref) ? aliasOverrides.get(ref) : ref.getAlias3();
							if (double_at_mode)
								reduced += "::" + ref.getTable().getAlias();
							reduced = reduced.toLowerCase();
							if (dataProviders.containsKey(reduced)) {
								List<ColumnInfo> list = dataProviders.get(reduced);
								// More than one metadata entry under the same key is ambiguous and
								// is reported through QueryResolver.throwUnknownTable.
								if (list.size() > 1)
									QueryResolver.throwUnknownTable(list.get(0).getColumnAlias(), null);
								col = list.get(0);
							}
						}
						if (col != null) {
							matched = true;
							ref.setColumnInfo(base + col.getOrdinal(), withTableAlias(encodeAlias, col, curTable.getAlias()));
						}
					}
					// Optional references may stay unbound; the message reads "alias.name", or
					// just the name when the reference has no table alias.
					if (!matched && !ref.isOptional()) {
						String e = cond.getTableAlias();
						if (StringUtils3.isNullOrEmpty(e))
							e = cond.getDisplayName();
						else
							e = e + "." + cond.getDisplayName();
						throw new Exception("Column or function '" +  e  + "' is not recognized");
					}
				}
			}
			return result;
		}
		
		

		/**
		 * Returns col unchanged unless encodeAlias is set and the alias lacks the fixed prefix;
		 * otherwise it returns new metadata equal to col but with curTableAlias as the table
		 * alias. When col has a non-empty InternalTableName extra, all extras are copied as
		 * name/value pairs, and an InternalTableName pair with an empty value is appended after
		 * them.
		 */
		private ColumnInfo withTableAlias(boolean encodeAlias, ColumnInfo col,
				String curTableAlias) {
			if (!encodeAlias)
				return col;
			if (curTableAlias != null) 
				if (curTableAlias.startsWith("mq1234567890"))
					return col;
			String it = col.getExtraInfo("InternalTableName");
			List<String> extras = null;
			if ((it != null) && (it.length() > 0)) {
				extras = new ArrayList<String>();
				for (String k : col.listExtraInfoNames()) {
					extras.add(k);
					extras.add(col.getExtraInfo(k));
				}
				extras.add("InternalTableName");
				extras.add("");
			}
			MetaInfo mc = new MetaInfo(col.getOrdinal(), col.getCatalogName(), col.getSchemaName(), col.getTableName(), curTableAlias,
					col.getColumnName(), col.getColumnAlias(), col.getDataType(), col.getBinaryDataType(), col.getColumnSize(), col.getPrecision(), col.getScale(),
					col.getIsDbGenerated(), col.getIsOwnedByDB(), col.getIsHidden(), col.getIsNullable(), col.getIsReadonly(),
					col.getIsKey(), col.getIsAutoIncrement(), col.getDescription(), col.getReference(), extras);
			return mc;
		}
		

		/**
		 * For a plain table, the references whose table alias matches go under that table. For a
		 * nested join, the references of all tables are moved one by one to the first joined table
		 * whose alias matches, ignoring case, and references matching none are left out. Every
		 * table gets an entry, possibly empty, and is appended to masterTables in the same order;
		 * buildSelectClause depends on this because it calls size() on each entry.
		 */
		private Hashtable<SqlTable, List<ColumnRef>> groupColumnsByTable(SqlTable node, List<SqlTable> masterTables) throws Exception {
			Hashtable<SqlTable, List<ColumnRef>> result = new Hashtable<SqlTable, List<ColumnRef>>();
			if (!node.isNestedJoinTable()) {
				result.put(node, findColumns(node.getAlias()));
				masterTables.add(node);
			}
			else {
				List<ColumnRef> cols = findColumns((String) null);
				for (SqlTable curTable : QueryResolver.listTables(node)) {
					String z = curTable.getAlias();
					List<ColumnRef> part = new ArrayList<ColumnRef>();
					result.put(curTable, part);
					masterTables.add(curTable);
					int v = 0;
					while (v < cols.size()) {
						ColumnRef ref = cols.get(v);
						if (z.equalsIgnoreCase(ref.getTableAlias())) {
							// Removing instead of advancing leaves v on the next element, so each
							// reference lands in exactly one table's list.
							cols.remove(v);
							part.add( ref);
						} else 
							v++;
					}
				}
			}
			return result;
		}

		@Override
		public void setDistinct(boolean newValue) {
			enabled = newValue;
		}
		
		@Override
		public boolean isSimple() {
			return enabled;
		}


		/**
		 * Must come before getSelectColumns, which reads groups; anyJoin decides whether order-by
		 * roots are split off.
		 */
		@Override
		public void setColumnMap(TreeMap<String, ItemContainer> groups, boolean anyJoin) {
			this.groups = groups;
			this.optionalMode = anyJoin;
		}	
		
		/**
		 * Binds each root against each master table. When a root is a "*" reference, it is
		 * replaced in place by its expansion, c moves to the last inserted reference, and
		 * plainNodeCount changes by size-1. Example: a root at c=2 expanding to 3 columns is
		 * removed, references go in at 2, 3 and 4, c becomes 4 (the loop then moves on to 5), and
		 * plainNodeCount grows by 2. An empty expansion removes the root and c-1 revisits that
		 * index. Group-by, order-by and subquery resolver trees are then bound, and the reference
		 * list is rebuilt without flagging.
		 */
		private void bindNodes(List<ExprNode> tmpCols, boolean encodeAlias, boolean double_at_mode, List<SqlTable> masterTables, Hashtable<String, List<ColumnInfo>> dataProviders, ColumnInfo[] columnInfo, int base) throws Exception {
			for (int c = 0; c < tmpCols.size(); c++) {
				ExprNode cond = tmpCols.get(c);
				for (SqlTable curTable : masterTables) {
					List<ColumnRef> zc = bindColumns(encodeAlias, double_at_mode, dataProviders, columnInfo, cond, curTable, base);
					if (zc == null)
						continue;
					if (zc.size() >= 0) {
						tmpCols.remove(c);
						int d = c;
						for (ColumnRef type : zc)
							tmpCols.add(d++, type);
						c = c - 1 + zc.size();
						plainNodeCount = plainNodeCount - 1 + zc.size();
					}
				}
			}
			for (SqlTable curTable : masterTables) {
				Iterator<ExprNode> it = leadNodes.iterator();
				if (it.hasNext())
					bindColumns(encodeAlias, double_at_mode, dataProviders, columnInfo, it.next(), curTable, base);
				it = tailNodes.iterator ();
				if (it.hasNext())
					bindColumns(encodeAlias, double_at_mode, dataProviders, columnInfo, it.next(), curTable, base);
				Iterator<StatementPlan> jt = subqueryMap.values().iterator();
				while (jt.hasNext())
					for (ChannelAccess cond : jt.next().getResolvers())
						bindColumns(encodeAlias, double_at_mode, dataProviders, columnInfo, cond, curTable, base);
			}
			buildColumnList(false);
		}

		/**
		 * Resets every root, group-by and order-by node so they can be evaluated again; the cached
		 * lists themselves are kept.
		 */
		@Override
		public void resetQuery() throws Exception {
			if (this.rootNodes != null) 
				for (ExprNode c : rootNodes)
					c.reset();
			if (this.leadNodes != null) 
				for (ExprNode c : leadNodes)
					c.reset();
			if (this.tailNodes != null) 
				for (ExprNode c : tailNodes)
					c.reset();					
		}

		/**
		 * Gives the roots to the context's statement plan when there is one.
		 */
		private void pushToPlan(List<ExprNode> rootNodes) throws Exception {
			StatementPlan plan = context.getStatementPlan();
			if (plan != null)
				plan.walkNodes(rootNodes);
		}
		
		
		/**
		 * The planner looks for a limit table among table list 0 and the select columns; any
		 * choice it returns is raised as a JOIN_INVERSION ModificationException carrying that
		 * choice.
		 */
		private void checkJoinInversion() throws Exception {
			LimitTableChoice tables = planner.planLimitTable(getTablesAt(0), getSelectColumns());
			if (tables != null)
				throw new ModificationException(ModificationException.ErrorKind.JOIN_INVERSION,tables);
		}
		
		/**
		 * getSelectColumns returns the cached root list itself, so binding rewrites rootNodes and
		 * rebuilds columns.
		 */
		@Override
		public void loadColumns(boolean encodeAlias, boolean double_at_mode, List<SqlTable> masterTables, Hashtable<String, List<ColumnInfo>> dataProviders, ColumnInfo[] columnInfo, int base) throws Exception {
			List<ExprNode> tmpCols = getSelectColumns();
			bindNodes(tmpCols, encodeAlias, double_at_mode,masterTables, dataProviders, columnInfo, base);
		}
		
	
		@Override
		public ExecutionContext getFilter() {
			return context;
		}


		/**
		 * Only refreshes mergeJoinAllowed from the options; no other state is reset.
		 */
		@Override
		public void clear() {
			this.mergeJoinAllowed = getFilter().getOptions().isMergeJoinAllowed();
		}


		/**
		 * Post-order walk: the references of all descendants come before the node itself when it
		 * is a reference.
		 */
		public static List<ColumnRef> collectColumns(ExprNode condition) {
			ArrayList<ColumnRef> arrayList = new ArrayList<ColumnRef>();
			List<ChannelAccess> children = condition.getChildren();
			if (children != null) {
				for (ChannelAccess child : children) 
					arrayList.addAll(collectColumns(child));
			}
			if (condition instanceof ColumnRef)
				arrayList.add((ColumnRef)condition);
			return arrayList;
		}
		
		
		/**
		 * Writes the catalog, schema and name parts that are present through appendIdentifier,
		 * with a dot only between written parts, then " AS " and the alias when the alias is
		 * non-empty, then any cross apply text. With schema "s", name "t", alias "x" and no
		 * catalog, the output is s, a dot, t, " AS ", x.
		 */
		private StringBuilder appendTableName(StringBuilder builder, SqlTable table) throws Exception {
			boolean genericTable = false;
			if (table.getCatalog() != null) {
				builder = GeneralColumnExpr.appendIdentifier(builder,table.getCatalog());
				genericTable = true;
			}
			if (table.getSchema() != null) {
				if (genericTable)	
					builder.append(".");
				builder = GeneralColumnExpr.appendIdentifier(builder,table.getSchema());
				genericTable =true;
			}
			if (table.getName() != null) {
				if (genericTable)	
					builder.append(".");
				builder = GeneralColumnExpr.appendIdentifier(builder,table.getName());
			}
			String alias = table.getAlias();
			if (!StringUtils3.isNullOrEmpty(alias))
				builder = GeneralColumnExpr.appendIdentifier(builder.append(" AS "), alias);
			SqlCrossApply applyClause = table.getCrossApply();
			if (applyClause != null) {
				SqlBuilder sb = SqlBuilder.createBuilder();
				builder.append(sb.buildCrossApply(applyClause));
			}
			return builder;
		}
		
		
		/**
		 * The planner's buildQuery returns one or more clause strings; each is appended after the
		 * select text and parsed as a separate variant. The ParserSet is ready when the planner
		 * found a matching filter or merge join is allowed, its count is the planner's limit
		 * offset, and its dependencies are the references the conditions take from other tables.
		 */
		private ParserSet parseVariants(StringBuilder tableName, List<SqlTable> physicalTables, String alias, boolean distinctPresent, ExtendedDataConnection connectionProperties) throws Exception {
			List<ExprNode> columns = getSelectColumns();
			SqlPushdownPlanner.FilterResult result = planner.buildQuery(columns, physicalTables, alias, distinctPresent);
			String[] partVariants = result.getSqlClauses();
			SqlParser[] pars = new SqlParser[partVariants.length];
			int u = 0;
			for (String part : partVariants) {
				StringBuilder tempName = new StringBuilder(tableName);
				tempName.append(" ").append(part);
				SqlParser par = SqlParser.Parse(tempName.toString());
				// Parameters are bound only when the context has at least one; date values use the
				// connection's date formats.
				QueryParameterCollection pc = context.getParameters(); 
				if ((pc != null) && ( pc.size() >0))
					CriteriaUtil.bindParameters(par, context.getParameters(), connectionProperties.getDateFormats());
				// Normalization runs only for statements with a table, and it refreshes
				// aliasOverrides before the next bind.
				if (par.getStatement().getTable() != null)
					normalizeAliases(connectionProperties, par);	
				pars[u++] = par;
			}
			return new ParserSet(pars, result.getHasMatchingFilter() || mergeJoinAllowed, result.getLimitOffset(), outerReferences(columns, physicalTables));
			}

		/**
		 * The column references that the conditions take from tables other than the given ones, so
		 * that the composed queries depend on the rows of those tables.
		 */
		private List<ChannelAccess> outerReferences(List<ExprNode> conditions, List<SqlTable> tables) {
			List<ChannelAccess> result = new ArrayList<ChannelAccess>();
			for (ExprNode cond : conditions)
				for (ChannelAccess node : cond.getDependencies())
					if ((node instanceof ColumnRef) && (((ColumnRef) node).getTable() != null)
							&& !tables.contains(((ColumnRef) node).getTable()) && !result.contains(node))
						result.add(node);
			return result;
		}

		/**
		 * Clones the select columns before and after normalization and compares aliases by
		 * position. Where an alias changed, each column reference with that old alias3 and a
		 * matching table alias records the new alias in aliasOverrides, which bindColumns uses as
		 * its lookup name. Clearing first stops overrides from an earlier variant from carrying
		 * over.
		 */
		private void normalizeAliases(ExtendedDataConnection connectionProperties,
				SqlParser par) throws Exception {
			
			aliasOverrides.clear();
			SqlCollection mappedOrigAliases = (SqlCollection) par.getSelect().getColumns().clone();
			SqlParser.normalize(par, connectionProperties, connectionProperties.getNormalizationOption());
			SqlCollection mappedAliases = (SqlCollection)par.getSelect().getColumns().clone();
			for (int i = 0; i < mappedOrigAliases.size(); i++) {
				SqlColumn orig = (SqlColumn) mappedOrigAliases.get(i);
				SqlColumn normalized = (SqlColumn) mappedAliases.get(i);
				if (!StringUtils3.equalsIgnoreCase(orig.getAlias(), normalized.getAlias()))
					for (ColumnRef ref : this.columns)
						if (StringUtils3.equalsIgnoreCase(ref.getAlias3(),orig.getAlias())) {
							// A reference without a table is compared with an empty alias.
							if ((orig.getTable() != null) && StringUtils3.equalsIgnoreCase(ref.getTable() == null? "" : ref.getTable().getAlias(), orig.getTable().getAlias()))
								aliasOverrides.put(ref, normalized.getAlias());
						}	
			}
		}
		

		
		/**
		 * Writes SELECT, optionally DISTINCT, then the columns for each master table, then FROM
		 * unless the table is a dummy table. A table with a "*" reference gets a wildcard
		 * qualified with that table, plus its optional or aliased references. A table with other
		 * references has those references listed one by one. When no table has references, only
		 * the first table reached gets a wildcard, replaced by defaultColumns when the planner
		 * holds no full filter for the node. A pivot table also gets one packed formula column.
		 */
		private StringBuilder buildSelectClause(SqlTable node,
				List<SqlTable> masterTables,
				Hashtable<SqlTable, List<ColumnRef>> byTable, boolean distinct, ExtendedDataConnection connectionProperties) throws Exception {
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT ");
			if (distinct) 
				builder.append("DISTINCT ");
			// True only while no master table has references; it is cleared after the first
			// wildcard table, so later reference-less tables write nothing.
			boolean wildcardless = true;
			for (SqlTable curTable : masterTables) 
				if (byTable.get(curTable).size() > 0) {
					wildcardless = false;
					break;
				}
			boolean hadCols = false;
			for (SqlTable curTable : masterTables) {
				List<ColumnRef> colRefs = byTable.get(curTable);
				boolean wildcard = colRefs.size() == 0;
				boolean containsEvaluated = false;
				boolean allCols = false;
				for (ColumnRef ref : colRefs) {
					allCols = allCols || StringUtils3.equalsIgnoreCase(ref.getColumnAlias(),  "*");
					containsEvaluated = containsEvaluated || ref.isOptional() || ref.isAliased();
				}
				// With deduplication on, a "*" among real references is not emitted as a wildcard;
				// the references are listed individually instead.
				if (context.getOptions().isDedupColumns() && (colRefs.size() > 0))
					allCols = false;
				if (wildcard || allCols) {
					SqlBuilder sb2  = SqlBuilder.createBuilder();
					SqlCollection<SqlColumn> cols = new SqlCollection<SqlColumn>();
					if ((colRefs.size() > 0) ||  wildcardless)
						cols.add(new SqlWildcardColumn(byTable.size() > 0 ? curTable : null));
					if (wildcardless && (colRefs.size() == 0) && !hasTable(node)) {
						SqlCollection<SqlColumn> all = defaultColumns(connectionProperties, curTable);
						if (all != null) {
							cols.clear();
							cols.addAll(all);
						}
					}
					if (cols.size() > 0) {
						if (hadCols) 
							builder.append(", " );
						hadCols = true;
						builder.append(sb2.buildColumns(cols));
					}
					wildcardless = false;
				}
				if (!allCols || containsEvaluated) {
					for (ColumnRef ref : colRefs) {
						// with a wildcard in place only optional or aliased references are listed
						if (!allCols || ref.isOptional() || ref.isAliased()) {
							builder = hadCols ? builder.append(", ")  : builder;
							hadCols = true;
							builder = ref.appendTo(builder);
						}
					}
					
				}
				// The value column, the pivot column for UNPIVOT, and the column-list columns
				// rebound to curTable become arguments of one formula column under a marker name,
				// which differs between PIVOT and UNPIVOT, qualified by the table alias when there
				// is one.
				if (curTable.getPivot() != null) {
					SqlPIVOT pivot = curTable.getPivot();
					SqlCollection<SqlColumn> cols = new SqlCollection<SqlColumn>();
					cols.add(pivot.getValueColumn());
					if (pivot.getType() == PIVOTType.UNPIVOT) 
						cols.add(pivot.getPivotColumn());
											
					for (SqlExpression expression : pivot.getColumnList())
						if (expression instanceof SqlColumn)
							cols.add(rebindColumn((SqlColumn) expression, curTable));
					
					String cloneName = pivot.getType() == PIVOTType.PIVOT? "_@@@PIVOT@@@_" : "_@@@UNPIVOT@@@_";
					String curTableAlias = curTable.getAlias();					
					SqlFormulaColumn  forms = StringUtils3.isNullOrEmpty(curTableAlias)?
							new SqlFormulaColumn(cloneName, cols) : new SqlFormulaColumn(cloneName, curTableAlias, cols);
					SqlCollection<SqlColumn> forSb = new SqlCollection<SqlColumn>();
					forSb.add(forms);
					builder.append(", ").append(SqlBuilder.createBuilder().buildColumns(forSb));	
				}
			}
			// Nested joins and table-valued functions are written by SqlBuilder; other tables go
			// through appendTableName.
			if (!SqlUtilities.isDummyTable(node.getName()))
				{
				builder.append(" FROM ");
				if (node.isNestedJoinTable ()) {
					SqlBuilder sb = SqlBuilder.createBuilder();
					builder.append(sb.buildTable(node.getNestedJoin()));
				}
				else if (node.isFunctionValueTable ()) 
					{
					SqlBuilder sb = SqlBuilder.createBuilder();	
					builder.append(sb.buildTableValueFunction(node.getTableValueFunction()));
					}
				else
					builder = appendTableName(builder, node);
			}
			return builder;
		}	
		
		/**
		 * Chooses columns for a table that had none referenced: all key columns; if there are
		 * none, the first column whose IsPseudoColumn extra is not "true"; if still none, the
		 * first column. Returns null when the metadata has no columns. Each chosen column is
		 * marked with IMPLICIT_ITEM.
		 */
		public static SqlCollection<SqlColumn> defaultColumns (ExtendedDataConnection connectionProperties, SqlTable table) throws Exception {
			ColumnInfo[] infos = !SqlUtilities.isDummyTable(table.getName()) ? connectionProperties.getColumns(table.getCatalog(), table.getSchema(), table.getName()) :
								DummyResultSet.createEmpty().getMetadata();
			if (infos.length == 0)
				return null;
			SqlCollection<SqlColumn> cols = new SqlCollection<SqlColumn>();
			for (ColumnInfo info : infos)
				if (info.getIsKey()) 
					cols.add(withMetadata(new SqlGeneralColumn(table, info.getColumnName()), info));
			if (cols.size() == 0) 
				for (ColumnInfo info : infos)
					if (!StringUtils3.equalsIgnoreCase(info.getExtraInfo("IsPseudoColumn"), "true")) {
						cols.add(withMetadata(new SqlGeneralColumn(table, info.getColumnName()), info));
						break;
					}
			if (cols.size() == 0) 
				cols.add(withMetadata(new SqlGeneralColumn(table, infos[0].getColumnName()), infos[0]));
			return cols;
		}
		
		/**
		 * Attaches metadata built by ColumnInfo.createFrom from the column info with IMPLICIT_ITEM
		 * set to "yes".
		 */
		private static SqlColumn withMetadata(SqlGeneralColumn col, ColumnInfo columnInfo) {
			Hashtable<String, String> extra = new Hashtable<String, String>();
			extra.put(IMPLICIT_ITEM, "yes");
			col.setMetadata(new SqlColumnMeta(ColumnInfo.createFrom(columnInfo, extra)));
			return col;
		}
		
		/**
		 * Asks the planner for the table clauses of this one table against the select columns,
		 * with the flag false.
		 */
		@Override
		public void includeTable(SqlTable expr) throws Exception {
			List<SqlTable> expressions = new ArrayList<SqlTable>();
			expressions.add(expr);
			planner.getTableClauses(getSelectColumns(), expressions, false);
		}
		
		/**
		 * Computed once, then cached. Each item is followed up to its root, and the outermost
		 * join-group nodes on the way are recorded. A group-by root becomes the lead and the last
		 * one seen wins. In optionalMode, a non-having order-by root becomes the tail. Any other
		 * root goes into a set, which removes duplicates.
		 */
		@Override
		public List<ExprNode> getSelectColumns() throws Exception {
			if (rootNodes != null)
				return rootNodes;
			ExprNode lead = null;
			ExprNode tail = null;
			HashSet<ExprNode> anyJoinGroup = null;
			// remove duplication
			HashSet<ExprNode> poe = new HashSet<ExprNode>();
			for (ItemContainer group : groups.values()) {
				for (ChannelAccess item : group.getItems()) {
					ExprNode node = item;
					while (node.getParent() != null) {
						// A join group counts as outermost when its parent is not a join group; a
						// join-group node that is itself a root is recorded in the else branch
						// below.
						if (node.isJoinGroup() && (!node.getParent().isJoinGroup())) {
							if (anyJoinGroup == null)
								anyJoinGroup = new HashSet<ExprNode> ();
							anyJoinGroup.add(node);
						}
						node = node.getParent();
					}
					if (node.isGroupByNode()) 
						lead = node;
					else 
						if (optionalMode && node.isOrderByNode() && !node.isHavingNode())
							tail = node;
						else {
							if (node.isJoinGroup()) {
								if (anyJoinGroup == null)
									anyJoinGroup = new HashSet<ExprNode> ();
								anyJoinGroup.add(node);
							}
							if (!poe.contains(node)) {
								poe.add(node);
							}
						}
				}
			}
			
			// The root stays at index 0 ahead of its leaves, and buildColumnList and bindNodes
			// read only that first element.
			if (lead  != null) {
				leadNodes = flattenLeaves(lead.getChildren());
				leadNodes.add(0, lead);
			}
			if (tail  != null) {
				tailNodes = flattenLeaves(tail.getChildren());
				tailNodes.add(0, tail);
			}
			if (anyJoinGroup != null) {
				ArrayList<ExprNode> conditions = new ArrayList<ExprNode>();
				for (ExprNode c : anyJoinGroup)
					conditions.add(c);
				Collections.sort(conditions, new OrdinalComparator());
				for (ExprNode cond : conditions) {
					List<ChannelAccess> cq = cond.getChildren();
					List<ExprNode> bx = flattenLeaves(cq);
					// The cast requires every outermost join-group node to be a
					// WindowAggregateColumn.
					List<ExprNode> pq = ((WindowAggregateColumn) cond).buildGroup(bx);
					subplans.add(pq);
				}
			}	
			ArrayList<ExprNode> tmpCols = new ArrayList<ExprNode>();
			for (ExprNode c : poe)
				tmpCols.add(c);
			Collections.sort(tmpCols, new OrdinalComparator());
			// Counts the roots that are not having, order-by or hidden; buildColumnList treats the
			// first plainNodeCount sorted roots as the plain ones.
			plainNodeCount = 0;
			for (ExprNode c : tmpCols)
				if (!c.isHavingNode() && !c.isOrderByNode() && !c.isHiddenNode())
					plainNodeCount++;
			rootNodes = tmpCols;
			// rootNodes must be assigned first, because buildColumnList iterates it.
			buildColumnList(true);
			pushToPlan(tmpCols);	
			return tmpCols;
		}
	
		/**
		 * Valid only after getSelectColumns; bindNodes changes it when wildcards expand.
		 */
		@Override
		public int getColumnCount() {
			return plainNodeCount;
		}

		/**
		 * Returns the value last passed to setOffset, zero by default.
		 */
		@Override
		public int getFlags() {
			return rowLimit;
		}

		
		@Override
		public void setOffset(int linit) {
			this.rowLimit = linit;
		}

		
		/**
		 * Returns the value last passed to setLimit, zero by default.
		 */
		@Override
		public int getRowCount() {
			return rowOffset;
		}

		@Override
		public void setLimit(int lfset) {
			this.rowOffset = lfset;
		}

		@Override
		public List<ExprNode> getGroupColumns() {
			return leadNodes;
		}


		@Override
		public List<ExprNode> getOrderColumns() {
			return tailNodes;
		}


		@Override
		public List<List<ExprNode>> getColumnGroups() {
			return subplans;
		}
		
		
		/**
		 * Null for an index that was never set.
		 */
		@Override
		public List<SqlTable> getTablesAt(int index) {
			return tablesByIndex.get(index);
		}
	

		@Override
		public void setTablesAt(int index, List<SqlTable> newVal) {
			if (tablesByIndex == null)
				tablesByIndex = new HashMap<Integer, List<SqlTable>> ();
			this.tablesByIndex.put(index, newVal);		
		}
		

		/**
		 * Only the first call does work; later calls are ignored even with other arguments. Joins
		 * are planned over table list 0 with the roots, plus extraSources when set. The join
		 * subquery is validated and join inversion is checked, and either step may throw.
		 */
		@Override
		public void setRange(int index, int limit) throws Exception {
			if (planner == null) {
				planner = new SqlPushdownPlanner(index, limit,  context);
				List<ExprNode> cols = null;
				if (extraSources != null) {
					cols = new ArrayList<ExprNode>();
					for (ExprNode c : getSelectColumns())
						cols.add(c);
					for (JoinCondition e : extraSources)
						cols.add(e);
				}
				else
					cols = getSelectColumns();
				planner.planJoins(cols, tablesByIndex.get(0), null);
				planner.validateJoinSubquery(getTablesAt(0), getSelectColumns());
				checkJoinInversion();
			}
		}

		
		/**
		 * buildSelectClause uses this to decide whether default columns replace a wildcard.
		 */
		@Override
		public boolean hasTable(SqlTable table) {
			return planner.hasFullFilter(table);
		}

		@Override
		public void prepareSubQuery(SqlTable table) throws Exception {
			includeTable(table);
		}

		@Override
		public boolean isSchemaOnly(SqlTable table) throws Exception {
			return planner.hasEmptyFilter(table);
		}

		/**
		 * Aliased references are expressions that the composed query carries, which the source
		 * does not evaluate.
		 */
		@Override
		public boolean requiresEvaluation(SqlTable table) throws Exception {
			getSelectColumns();
			for (ColumnRef ref : columns)
				if (ref.isAliased() && StringUtils3.equalsIgnoreCase(ref.getTable().getAlias(), table.getAlias()))
					return true;
			return false;
		}
		

		@Override
		public void setAlias2(SqlTable table, String var) {
			planner.setTableClause(table, var);
		}
		

		/**
		 * Returns whatever the planner reports when removing the table's clause.
		 */
		@Override
		public boolean isTableUsed(SqlTable table) {
			return planner.removeTableClause(table);
		}

		
		@Override
		public ColumnBinding getTableBinding(SqlTable table, int value) throws Exception {
			return planner.getPredicate(table,  value, null);
		}
		

		/**
		 * For a native-query table with that option on, the table-valued function must have
		 * exactly one argument, which must evaluate to a string; that string becomes an unparsed
		 * pass-through statement in a ParserSet that is not ready, with count -1 and no
		 * dependencies. Otherwise references are grouped by table, the select text is built, and
		 * the variants are parsed with the planner's clause for this table.
		 */
		@Override
		public ParserSource buildJoin(boolean distinct, boolean distinctPresent,
				SqlTable other) throws Exception {
			if (QueryResolver.isNativeQueryTable(other) && context.getOptions().isNativeQueryEnabled()) {
				SqlCollection<SqlExpression>params = other.getTableValueFunction().getValues();
				if ((params == null) || (params.size() != 1))
					throw new Exception ("The native query cannot be spotted from the SELECT statement with table-valued function");
				StringBuilder tableName = new StringBuilder();
				// A null or non-string value ends in the "Cannot extract the native query"
				// exception.
				SqlValue val =params.get(0).evaluate();
				if ((val != null) && (val.getValueType() == SqlValueType.STRING)) {
					tableName.append(val.getValueAsString("Unknown native query"));
					String nativeQuery = tableName.toString();
					SqlParser pars[] = new SqlParser[] {new SqlParser(nativeQuery, new SqlPassThroughStatement(new SqlTokenizer(nativeQuery), 
							null), StatementType.UNPARSED)};
					return new ParserSet(pars, false, -1, new ArrayList<ChannelAccess>());
				}
				else 
					throw new Exception ("Cannot extract the native query");
			}
			List<SqlTable> masterTables = new ArrayList<SqlTable>();
			Hashtable<SqlTable, List<ColumnRef>> byTable = groupColumnsByTable(other, masterTables);
			ExtendedDataConnection connectionProperties = context.getConnection();
			StringBuilder tableName = buildSelectClause(other,  masterTables, byTable, distinct, connectionProperties);
			return parseVariants(tableName, masterTables, planner.getTableClause(other), distinctPresent, connectionProperties);									
		}


		/**
		 * General columns, including wildcards, are recreated against the table, keeping name,
		 * alias, value expression and alias flag; other columns come back unchanged.
		 */
		private SqlColumn rebindColumn(SqlColumn column, SqlTable table) { 
			if (column instanceof SqlGeneralColumn)
				{
				if (column instanceof SqlWildcardColumn)
					column = new SqlWildcardColumn(table);
				else 
					column = new SqlGeneralColumn(table, column.getColumnName(), column.getAlias(), column.getValueExpr(), column.hasAlias());
				}
			return  (column);
		}
			
		
		/**
		 * With a null alias, references of all tables are taken except AliasedSqlExpression;
		 * otherwise only those whose table alias matches, ignoring case. Hidden optional
		 * references that are not group-by are skipped, while optional references used in where,
		 * join, order-by, having or group-by throw because they have no value. Duplicates are
		 * removed by a key: uppercased alias3, with "->" and the table alias added first when the
		 * alias is null, plus "->" and the column alias for aliased references. Example: with a
		 * null alias, a.Name and b.Name give "NAME->A" and "NAME->B" and both stay; with alias
		 * "a", only a.Name is taken, with key "NAME".
		 */
		@Override
		public List<ColumnRef> findColumns(String alias) throws Exception {
			// this must be first, so all references are matched
			getSelectColumns();
			HashSet<String> compositeNames = new HashSet<String>();
			List<ColumnRef> results = new ArrayList<ColumnRef>();	
			for (ColumnRef c : columns) {
				Assertions.assertTrue(c.getTable() != null);
				if (((alias == null) && !(c instanceof AliasedSqlExpression)) || StringUtils3.equalsIgnoreCase(c.getTable().getAlias(), alias)) {
					if (c.isOptional()) {
						if ((c.isHiddenNode() && !c.isGroupByNode())) 
								continue;
						else if (c.isWhereNode() || c.isJoinNode() || c.isOrderByNode() || c.isHavingNode() || c.isGroupByNode())
							throw new Exception("Query cannot be executed since there are no results for server function or pseudo-column value: " + c.getDisplayName());
						}
					String tmp = c.getAlias3();
					if (tmp != null) {
						String tableAlias = c.getTable().getAlias();
						if ((alias == null) && (tableAlias != null)) 
							tmp = tmp + "->" + tableAlias;
						tmp = tmp.toUpperCase();
					}
					if (c.isAliased()) {
						String columnBasedAlias = c.getColumnAlias();
						if (columnBasedAlias != null) {
							columnBasedAlias = columnBasedAlias.toUpperCase();
							if (tmp != null) 
								tmp = tmp + "->" + columnBasedAlias;
							else
								tmp = columnBasedAlias;
						}
					}
					if (!compositeNames.contains(tmp)) {
						compositeNames.add(tmp);
						results.add(c);
					}
				}
			}
			return results;
		}
		
		
		/**
		 * Returns null unless the table has a pivot and query is a select statement. Requested
		 * result names that are neither source columns (the UNPIVOT column list, or the arguments
		 * of the PIVOT aggregate) nor the PIVOT pivot column become value columns qualified by the
		 * table alias and go first in the outer select. The rest of the outer select is the
		 * query's non-wildcard columns, minus the pivot-list and value columns for PIVOT, or minus
		 * the pivot and value columns for UNPIVOT. The query then reads from a copy of the table
		 * without the pivot.
		 */
		@Override
		public SqlQueryStatement addTableWithArgs(SqlQueryStatement query, SqlTable table, String[] resultColumnsNamesFilter) throws Exception {
			
			if (table.getPivot() != null) {
				if (query == null) 		
					return null;
				if (!(query instanceof SqlSelectStatement))
					return null;
				
				SqlPIVOT pivot = table.getPivot();				
				String alias = StringUtils3.isNullOrEmpty(table.getAlias()) ? "" : table.getAlias();				
				
				// A PIVOT value column must be a formula whose name is an aggregate, as in SUM(x).
				if ( (pivot.getType() == PIVOTType.PIVOT) && (!(pivot.getValueColumn() instanceof SqlFormulaColumn) || 
							!QueryResolver.isAggregateName(pivot.getValueColumn().getColumnName()))) 
					throw new Exception ("Wrong pivot column specified.");
				
				
				SqlCollection<SqlColumn> valueColumns = new SqlCollection<SqlColumn>();
				
				if (resultColumnsNamesFilter != null) {
					
					SqlCollection<SqlColumn> pivotTableColumns = pivot.getType() == PIVOTType.UNPIVOT ? toColumns(pivot.getColumnList()) 
							: collectAggregateColumns(pivot.getValueColumn(), null);
					for (String resultFilterColumnName : resultColumnsNamesFilter) {
						
						if (pivot.getType() == PIVOTType.PIVOT && StringUtils3.equalsIgnoreCase(resultFilterColumnName, pivot.getPivotColumn().getColumnName()))
							continue;
						
						boolean match = false;
							
						for (SqlColumn pivotTableColumn : pivotTableColumns)
							if (StringUtils3.equalsIgnoreCase(resultFilterColumnName, pivotTableColumn.getColumnName())) {
								match = true; 
								break;
							}
						
						if (!match) {
							SqlTable col_table = SqlTable.createBuilder(alias).build();
							valueColumns.add(new SqlGeneralColumn(col_table, resultFilterColumnName, resultFilterColumnName));
						}
					}
				}
				
				
				SqlCollection<SqlColumn> pivotedTableColumns = pivot.getType() == PIVOTType.PIVOT ? toColumns(pivot.getColumnList()) : null;
				SqlCollection<SqlColumn> outerSelectColumns = new SqlCollection<SqlColumn>();
				
				// For PIVOT, a query column is kept only when its name matches neither a
				// pivot-list column nor a value column; names are compared without tables.
				for (SqlColumn column : query.getColumns()) {
					
					if (column instanceof SqlWildcardColumn || StringUtils3.equalsIgnoreCase(column.getColumnName(), "*")) 
						continue;
					
					if (pivotedTableColumns != null) {

						boolean match = false;
						for (SqlColumn clmn : pivotedTableColumns) 
							if (sameColumnName(column,clmn)) {
								match = true;
								break;
							}
						for (SqlColumn clmn : valueColumns) 
							if (sameColumnName(column,clmn)) {
								match = true;
								break;
							}
						if (match == false)
							outerSelectColumns.add(column);
						
					} else {
						if (sameColumnName(column,pivot.getPivotColumn()) || sameColumnName(column, pivot.getValueColumn())) 
							continue;
						outerSelectColumns.add(column);
					}
				}
				
				
				// Inserting from the end at index 0 keeps the value columns in their original
				// order ahead of the others.
				for (int i = valueColumns.size() - 1; i >= 0; i--)
					outerSelectColumns.add(0, valueColumns.get(i));
				
				
				query.setColumns(outerSelectColumns);
				
				SqlTable newTable = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName())
						.setAlias(alias)
						.setJoin(table.getJoin())
						.setNestedJoin(table.getNestedJoin())
						.setQuery(table.getQuery())
						.setTableValueFunction(table.getTableValueFunction())
						.setCrossApply(table.getCrossApply())
						.setPivot(null)
						.build();
				
				// The last outer column is taken to be the aggregate, and the cast below depends
				// on this. The inner query selects every other outer column, then the pivot and
				// value columns, and groups by those same columns plus the pivot column. With
				// outer columns [region, product, agg], it selects region, product, pivot, value
				// and groups by product, region, pivot, since the group list is filled in reverse.
				if (pivot.getType() == PIVOTType.PIVOT) {					

					SqlCollection<SqlColumn> innerTableSelectColumns = new SqlCollection<SqlColumn>();
					SqlCollection<SqlColumn> groupByColumns = new SqlCollection<SqlColumn>();
					
					for (int i = outerSelectColumns.size() - 2; i >= 0; i--) {
						SqlColumn column = outerSelectColumns.get(i);
						innerTableSelectColumns.add(0, column);
						groupByColumns.add(column);
					}

					groupByColumns.add(pivot.getPivotColumn());
					
					innerTableSelectColumns.add(pivot.getPivotColumn());
					innerTableSelectColumns.add(pivot.getValueColumn());
					
					
					SqlSelectStatement innerTableSelectStatement = new SqlSelectStatement(query.getDialectProcessor());					
					
					innerTableSelectStatement.setColumns(innerTableSelectColumns);
					innerTableSelectStatement.setTable(newTable);
					innerTableSelectStatement.setGroupByClause(groupByColumns, false);
					
					
					SqlTable innerTable = SqlTable.createNestedQueryBuilder(innerTableSelectStatement).setAlias(alias).build();
					
					SqlCollection<SqlColumn> outerTableSelectColumns = new SqlCollection<SqlColumn>();
					SqlCollection<SqlColumn> outerTableGroupByColumns = new SqlCollection<SqlColumn>();
					
					// Clones are used for the outer select and group-by, so the wrapper does not
					// share column objects with query.
					for (int i = 0; i < outerSelectColumns.size() - 1; i++) {
						SqlColumn column = (SqlColumn) outerSelectColumns.get(i).clone();
						outerTableSelectColumns.add(column);
						outerTableGroupByColumns.add(column);
					}
					
					String outerTableAggregateColumnName = "_@@@PIVOT_AGGREGATION@@@_";
					String aggre_function_name="";
					
					// the aggregation name chosen here also replaces the first parameter of the parent's aggregate column
					if (StringUtils3.equalsIgnoreCase(pivot.getValueColumn().getColumnName(), AggregateFunction.countName))
						aggre_function_name = "_@@@PIVOT_COUNT_AGGREGATION@@@_";
					else
						aggre_function_name = "_@@@PIVOT_AGGREGATION@@@_";

					// The substitution function gets the pivot column and a column named by the
					// value column's alias, and its result is the single argument of the outer
					// aggregate.
					SqlCollection<SqlExpression>Parametercol = new SqlCollection<SqlExpression>();
					String inner_coloumn_name = pivot.getValueColumn().getAlias();

					Parametercol.add(pivot.getPivotColumn());
					Parametercol.add(new SqlGeneralColumn(inner_coloumn_name));
					
					SqlFormulaColumn substitution_agg_formula = new SqlFormulaColumn(ValueListFunction.SUBSTITUTION_FUNCTION, Parametercol);

					
					SqlCollection<SqlExpression>  pivot_aggre_params = new SqlCollection<SqlExpression>();
					pivot_aggre_params.add(substitution_agg_formula);
					
					SqlFormulaColumn outerExpression = new SqlFormulaColumn(outerTableAggregateColumnName, aggre_function_name, pivot_aggre_params);
					outerTableSelectColumns.add(outerExpression);
					
					SqlSelectStatement outerTableSelectStatement = new SqlSelectStatement(query.getDialectProcessor());

					outerTableSelectStatement.setColumns(outerTableSelectColumns);
					outerTableSelectStatement.setTable(innerTable);
					outerTableSelectStatement.setGroupByClause(outerTableGroupByColumns, false);
					
					newTable = SqlTable.createNestedQueryBuilder(new AliasedSelectStatement(outerTableSelectStatement, false, AliasedSelectStatement.FetchMode.Immediate)).setAlias(alias).build();
					
					// The parent query's aggregate now takes its first parameter from the
					// wrapper's aggregation column name instead of the original value.
					pivot_aggre_params = ((SqlFormulaColumn)outerSelectColumns.get(outerSelectColumns.size() - 1)).getParameters (); 
					pivot_aggre_params.set(0, new SqlGeneralColumn(aggre_function_name));
					
				}
				
				// The rewritten table replaces the original one, and the query is returned wrapped
				// for immediate fetch.
				query.setTable(newTable);
				return new AliasedSelectStatement((SqlSelectStatement) query, false, AliasedSelectStatement.FetchMode.Immediate);
			} 
			return null;
		}
		
		
		/**
		 * Keeps only the entries that are columns, in order; other expressions are dropped.
		 */
		private SqlCollection<SqlColumn> toColumns(SqlExpression[] genericColumns) {
			SqlCollection<SqlColumn> pivotColumns = new SqlCollection<SqlColumn>();
			for (SqlExpression genericColumn : genericColumns) 
				if (genericColumn instanceof SqlColumn) 
					pivotColumns.add((SqlColumn)genericColumn);
			return pivotColumns;
		}
		
		
		/**
		 * Recursively collects the plain column arguments of an aggregate formula; a nested
		 * formula must itself be an aggregate or the method throws. SUM(price) gives [price].
		 */
		private SqlCollection<SqlColumn> collectAggregateColumns(SqlColumn column, SqlCollection<SqlColumn> aggColumns) throws Exception {
			String columnName = column.getColumnName();

			if (!(column instanceof SqlFormulaColumn) || !QueryResolver.isAggregateName(columnName)) 
				throw new Exception ("Incorrect column " + columnName + ". Aggregate function expected.");
			 
			if (aggColumns == null)
				aggColumns = new SqlCollection<SqlColumn>();
			
			for (SqlExpression col : ((SqlFormulaColumn) column).getParameters()) 
				if (col instanceof SqlGeneralColumn)
					aggColumns.add((SqlGeneralColumn)col);
				else if (col instanceof SqlFormulaColumn)
					aggColumns = collectAggregateColumns((SqlFormulaColumn) col, aggColumns);			
			
			return aggColumns;
		}
		
		/**
		 * Compares only column names, ignoring case and table.
		 */
		private boolean sameColumnName(SqlColumn column1, SqlColumn column2) {
			return StringUtils3.equalsIgnoreCase(column1.getColumnName(), column2.getColumnName());
		}

		@Override
		public void setColumns(SqlCollection<SqlColumn> columns) {
			this.filterColumns = columns;
		}
		@Override
		public  void setOrderBy(List<JoinCondition> orderBy) {
			this.extraSources = orderBy;
			
		}

		/**
		 * Plans are keyed by statement; bindNodes later binds the resolvers of every attached
		 * plan.
		 */
		@Override
		public void attachPlan(SqlQueryStatement stmt, StatementPlan plan) {
			subqueryMap.put(stmt, plan);
			
		}

		
		@Override
		public StatementPlan getPlan(SqlQueryStatement stmt) {
			return subqueryMap.get(stmt);
		}
		
		/**
		 * Delegates to the planner's limit for the join type.
		 */
		@Override
		public int getJoinIndex(JoinType joinType) {
			return planner.getLimit(joinType);
		}

		
		/**
		 * Chooses a merge join when the request's select is an AliasedSelectStatement that has an
		 * alias for this table, or when the emTestMergeJoining connection property is non-empty;
		 * otherwise a nested loop join. A merge join choice is traced at INFO level.
		 */
		@Override
		public CursorState getTableInfo(SqlTable table) throws Exception {
			CursorState result = null;
			if ((context.getQueryRequest().getQuery() != null) && (context.getQueryRequest().getQuery().getQuery() != null)) {
				SqlQueryStatement select = context.getQueryRequest().getQuery().getQuery().getSelect();
				if ((select instanceof AliasedSelectStatement) && ((AliasedSelectStatement) select).hasAlias(table))
					result = new MergeJoinCursorState();
			}
			if (result == null) {
				String key = context.getConnection().getConnectionProperty("emTestMergeJoining");
				if ((key != null) && (key.length() > 0))
					result = new MergeJoinCursorState();
				else
					result = new NestedLoopJoinCursorState();
			}
			if (result instanceof MergeJoinCursorState)
				Logging.tracerFor(this.getFilter().getQueryRequest()).traceMessageLevel("Merge join will be utilized.", TraceLevel.INFO);
			return result;
		}



}
