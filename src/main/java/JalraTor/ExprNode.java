package JalraTor;

import cdata.sql.ColumnInfo;

import java.util.List;

/**
 * A node of a parsed expression tree that can be inspected, rewritten and evaluated against row
 * data.
 */
public interface ExprNode extends EventHandler {
	
	 String getOperator();
	
	 ExprNode getOperand();
	
	 void setOperands(ConditionNode s, ConditionNode s2);
	
	 List<ConditionNode> getConditions();
	
	 boolean isNegated();
	
	 boolean isEmpty();
	
	 boolean isNull();
	
	 boolean isColumn();
	
	 boolean isFunction();
	
	 boolean isAggregate();
	
	 boolean isSubquery();
	
	 boolean isParameter();
	
	 boolean isWildcard();
	
	 void setJoinIndex(JoinRowIndex info);
	
	 String getAlias();
	
	 String getColumnName();
	
	 int getKind();
	
	 void setKind(int kind);
	
	 int getLevel();
	
	 void setLevel(int level);
	
	 ColumnInfo getColumnInfo(int row, int col);
	
	 /**
	  * Evaluates the node within a query context; the value methods below work from a value list.
	  */
	 void evaluate(QueryContext context)throws Exception;
	 Value evaluateValue(ValueList b) throws Exception;
	 Value evaluateDefault(ValueList b) throws Exception;
	
	 List<? extends ExprNode> getChildren();
	
	 /**
	  * Compares this node with another in the given context and may throw while doing so.
	  */
	 boolean matchesNode(ExprNode expr, QueryContext context)throws Exception;
	
	 void setValue(Value value);
	
	 Value getValue();
	
	 void finish() throws Exception;
}
