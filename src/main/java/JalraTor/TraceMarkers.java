package JalraTor;

import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluation;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.OperationRank;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Walks a query and reports what a data source cannot run itself. Every check passes here;
 * subclasses narrow them and report what they refuse, as single elements that the planner files
 * under the clause they sit in, or as operations of a given rank.
 */
public abstract class TraceMarkers implements IQueryEvaluation {
	protected IDataConnection connection;

	private List<Object> unsupportedElements;
	private Hashtable<OperationRank, List<Object>> unsupportedOperations;

	@Override
	public IQueryEvaluationResult canExecute(IDataStatement statement) throws Exception {
		SqlParser parser = statement.getQuery().getQuery();
		if (parser == null || parser.getSelect() == null) {
			return new QueryEvaluationResult(ResultInfo.None);
		}
		return evaluate(parser.getSelect());
	}

	/**
	 * Only queries are judged; inserts, updates and deletes are left to the engine.
	 */
	@Override
	public IQueryEvaluationResult canExecuteCUD(SQLQuery query) throws Exception {
		return new QueryEvaluationResult(ResultInfo.None);
	}

	@Override
	public void setConnection(IDataConnection connection) {
		this.connection = connection;
	}

	@Override
	public IDataConnection getConnection() {
		return connection;
	}

	/**
	 * Complete when nothing was reported, None when the main table or a union side was refused,
	 * Partial otherwise.
	 */
	protected IQueryEvaluationResult evaluate(SqlQueryStatement statement) {
		unsupportedElements = new ArrayList<Object>();
		unsupportedOperations = new Hashtable<OperationRank, List<Object>>();
		boolean source = checkStatement(statement);
		ResultInfo info;
		if (!source) {
			info = ResultInfo.None;
		} else if (unsupportedElements.isEmpty() && unsupportedOperations.isEmpty()) {
			info = ResultInfo.Complete;
		} else {
			info = ResultInfo.Partial;
		}
		QueryEvaluationResult result = new QueryEvaluationResult(info);
		result.setUnsupportedElements(unsupportedElements);
		result.setUnsupportedOperations(unsupportedOperations);
		return result;
	}

	private boolean checkStatement(SqlQueryStatement statement) {
		if (statement instanceof SqlSelectUnionStatement) {
			return checkUnion((SqlSelectUnionStatement) statement);
		}
		return checkClauses(statement);
	}

	/**
	 * Checks each clause of one select; false only when its table is refused. A join, grouping
	 * item or order item that is refused is reported here under its rank.
	 */
	private boolean checkClauses(SqlQueryStatement statement) {
		boolean source = true;
		SqlTable table = statement.getTable();
		if (table != null && !checkTable(table)) {
			reportUnsupportedOperation(table, OperationRank.SubSelect);
			source = false;
		}
		for (SqlColumn column : statement.getColumns()) {
			checkColumn(column);
		}
		for (SqlJoin join : statement.getJoins()) {
			if (!checkJoin(join)) {
				reportUnsupportedOperation(join, OperationRank.Join);
			}
		}
		if (statement.getCriteria() != null) {
			checkExpression(statement.getCriteria());
		}
		if (statement.getGroupBy() != null) {
			for (SqlExpression expr : statement.getGroupBy()) {
				if (!checkGroupBy(expr)) {
					reportUnsupportedOperation(expr, OperationRank.Grouping);
				}
			}
		}
		if (statement instanceof SqlSelectStatement) {
			checkHaving(((SqlSelectStatement) statement).getHavingClause());
		}
		if (statement.getOrderBy() != null) {
			for (SqlOrderSpec spec : statement.getOrderBy()) {
				if (!checkOrderBy(spec)) {
					reportUnsupportedOperation(spec, OperationRank.OrderBy);
				}
			}
		}
		return source;
	}

	protected boolean checkUnion(SqlSelectUnionStatement statement) {
		boolean left = checkStatement(statement.getLeft());
		boolean right = checkStatement(statement.getRight());
		return left && right;
	}

	protected boolean checkTable(SqlTable table) {
		return true;
	}

	protected boolean checkColumn(SqlColumn column) {
		return checkOperand(column);
	}

	protected boolean checkJoin(SqlJoin join) {
		return true;
	}

	/**
	 * Descends through AND, OR and NOT to the criteria, whose operands are checked in turn.
	 */
	protected boolean checkExpression(SqlExpression expression) {
		if (expression instanceof SqlCondition) {
			boolean left = checkExpression(((SqlCondition) expression).getLeft());
			boolean right = checkExpression(((SqlCondition) expression).getRight());
			return left && right;
		} else if (expression instanceof SqlConditionNot) {
			return checkExpression(((SqlConditionNot) expression).getCondition());
		} else if (expression instanceof SqlCriteria) {
			SqlCriteria criteria = (SqlCriteria) expression;
			boolean left = criteria.getLeft() == null || checkOperand(criteria.getLeft());
			boolean right = criteria.getRight() == null || checkOperand(criteria.getRight());
			return left && right;
		} else if (expression instanceof SqlConditionInSelect) {
			return checkOperand(((SqlConditionInSelect) expression).getLeft());
		}
		return true;
	}

	protected boolean checkOperand(SqlExpression expression) {
		return true;
	}

	protected boolean checkGroupBy(SqlExpression expression) {
		return true;
	}

	protected boolean checkHaving(SqlConditionNode having) {
		return true;
	}

	protected boolean checkOrderBy(SqlOrderSpec spec) {
		return true;
	}

	protected void reportUnsupportedItem(Object element) {
		unsupportedElements.add(element);
	}

	protected void reportUnsupportedOperation(Object operation, OperationRank rank) {
		List<Object> list = unsupportedOperations.get(rank);
		if (list == null) {
			list = new ArrayList<Object>();
			unsupportedOperations.put(rank, list);
		}
		list.add(operation);
	}

	protected void reportUnsupportedQuery(SqlQueryStatement query, OperationRank rank) {
		reportUnsupportedOperation(query, rank);
	}
}
