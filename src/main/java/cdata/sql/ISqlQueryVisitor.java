/*
 * Visitor with one visit overload for each SQL node type: table, statement, column, condition node
 * and common table expression. Each overload may throw ConnectorException, a narrower exception
 * than ISqlElement.accept declares.
 */
package cdata.sql;

import JalraTor.ConnectorException;

public interface ISqlQueryVisitor
{
	void visit(SqlTable o) throws ConnectorException;
	void visit(SqlStatement o) throws ConnectorException;
	void visit(SqlColumn o) throws ConnectorException;
	void visit(SqlConditionNode o) throws ConnectorException;
	void visit(SqlCommonTableExpression o) throws ConnectorException;
}
