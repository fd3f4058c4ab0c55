/*
 * Groups several SQL query statements under one abstract statement with no ORDER BY of its own,
 * and passes a visitor to each member in the order they were added.
 */
package JalraTor;

import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlCollection;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.List;

public abstract class CompositeQueryStatement extends SqlQueryStatement {
	
	private List<SqlQueryStatement> statements = new ArrayList<SqlQueryStatement>();
	
	
	protected CompositeQueryStatement() {
		
		// The composite passes null to the base constructor.
		super(null);
	}
	
	
	public void addStatement(SqlQueryStatement stmt) {
		
		statements.add(stmt);
	}
	
	
	public List<SqlQueryStatement> getStatements() {
		
		return statements;
	}
	

	/**
	 * Any ordering assigned here is discarded, and getOrderBy always returns null.
	 */
	public void setOrderBy(SqlCollection<SqlOrderSpec> value) {}

	
	public SqlCollection<SqlOrderSpec> getOrderBy() {
		 
		return null;
	}
	
	
	/**
	 * If one member's accept throws, the members after it are not visited.
	 */
	public void accept(ISqlQueryVisitor visitor) throws Exception {
		
		for (SqlQueryStatement s : statements)
			s.accept(visitor);
	}
}
