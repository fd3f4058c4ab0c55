/*
 * Builds query executors for a six-column cache table that stores a status string for each
 * catalog, schema, name, type and subtype. The constructor declares the columns and prepares
 * select, insert and delete templates. The insert builder binds values to its template. The select
 * and delete builders assemble fresh statements that borrow only the template's table and column
 * list. Insert binds every value as a named parameter; select binds catalog, schema and name but
 * embeds type and subtype as literals; delete embeds all values as literals and passes an empty
 * parameter collection.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlCondition;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.List;

class MetadataStatusTable
	extends CacheTable
{	
  static public final String	TABLE_NAME	 	= "sys_metadata_status";
	
	public static final String  	CATALOG			= "Catalog";
	public static final String	SCHEMA			= "Schema";
	public static final String	NAME		 	= "Name";
	public static final String	TYPE		 	= "Type";
	public static final String	SUB_TYPE	 	= "SubType";
	public static final String	STATUS		 	= "Status";
  
  /**
   * Templates built once in the constructor. The delete and select builders copy only the table
   * (and, for select, the Status column list) into a new statement, so each call gets its own
   * criteria.
   */
  private final SqlSelectStatement selectStatement;
  private final SqlInsertStatement insertStatement;
  private final SqlDeleteStatement deleteStatement;
	
  public MetadataStatusTable(final SqlTable table)
	{
		super();
		
    initialize(table, 6);
    columns.add(createColumn(CATALOG, "VARCHAR", "512"));
    columns.add(createColumn(SCHEMA, "VARCHAR", "512"));
    columns.add(createColumn(NAME, "VARCHAR", "512"));
    columns.add(createColumn(TYPE, "VARCHAR", "50"));
    columns.add(createColumn(SUB_TYPE, "VARCHAR", "50"));
    columns.add(createColumn(STATUS, "VARCHAR", "5"));
    
    // Only the Status column is selected; no criteria are set here because buildSelect supplies
    // them on each call.
    selectStatement = createSelect(new String[] { STATUS }, null, null, null);
    // Six placeholders are given for six columns; buildInsert binds p0 to p5.
    insertStatement = createInsert(
        new String[] { CATALOG, SCHEMA, NAME, TYPE, SUB_TYPE, STATUS },
        new Object[]{    new SqlValueExpression("@p0"), 
                         new SqlValueExpression("@p1"), 
                         new SqlValueExpression("@p2"), 
                         new SqlValueExpression("@p3"), 
                         new SqlValueExpression("@p4"), 
                         new SqlValueExpression("@p5")
                     });
    // Neither columns nor criteria are given; buildDelete reuses only this template's table
    // reference.
    deleteStatement = createDelete((String[])null, null);
	}
	
	/**
	 * Returns an executor for a single-row insert; catalog goes to p0 and each later argument to
	 * the next name, ending with status in p5, matching the column order given to the template.
	 */
	public QueryExecutor buildInsert(
			final String catalog, 
			final String schema, 
			final String name, 
			final String type, 
			final String subType, 
			final String status)
	{
    final QueryParameterCollection parameters = new QueryParameterCollection(6);
    parameters.add(new QueryParameter("p0", catalog));
    parameters.add(new QueryParameter("p1", schema));
    parameters.add(new QueryParameter("p2", name));
    parameters.add(new QueryParameter("p3", type));
    parameters.add(new QueryParameter("p4", subType));
    parameters.add(new QueryParameter("p5", status));
		
		return new QueryExecutor(new SqlParser(this.insertStatement), parameters);
	}
	
	/**
	 * Copies the list into an array and delegates. A null list stays null, so the delete gets no
	 * subtype filter.
	 */
	public QueryExecutor buildDelete(
			final String catalog, 
			final String schema, 
			final String name, 
			final String type, 
			final List<String> subTypes)
	{
	  final String[] subTypesArray;
	  if(subTypes != null)
	  {
	    subTypesArray = new String[subTypes.size()];
	    subTypes.toArray(subTypesArray);
	  }
	  else
	  {
	    subTypesArray = null;
	  }
		
	  return buildDelete(catalog, schema, name, type, subTypesArray);
	}
	
	/**
	 * Builds a DELETE whose WHERE clause ANDs Type equal to type, an optional subtype filter, and
	 * exact matches on catalog, schema and name; a null catalog, schema or name becomes IS NULL.
	 * Example: ("c", null, "t1", "table", ["a","b"]) gives Type='table' AND SubType IN ('a','b')
	 * AND Catalog='c' AND Schema IS NULL AND Name='t1'.
	 */
	public QueryExecutor buildDelete(
			final String catalog, 
			final String schema, 
			final String name, 
			final String type, 
			final String[] subTypes)
	{
	  // A new statement is built on every call, so criteria never pile up on the shared template.
	  final SqlDeleteStatement statement = new SqlDeleteStatement(null);
	  statement.setTable(this.deleteStatement.getTable());
	  
    final List criteria = new ArrayList();
    criteria.add(new SqlCriteria(
        new SqlGeneralColumn(TYPE), ComparisonType.EQUAL, 
        new SqlValueExpression(SqlValueType.STRING, type)));
    
    // A single subtype is compared with equality; an array of any other length is matched with IN
    // over all of its values.
    if(subTypes != null)
    {
      if(subTypes.length == 1)
      {
        criteria.add(new SqlCriteria(
            new SqlGeneralColumn(SUB_TYPE), ComparisonType.EQUAL, 
            new SqlValueExpression(SqlValueType.STRING, subTypes[0])));
      }
      else
      {
        final SqlExpression[] subTypeExpressions = 
            new SqlExpression[subTypes.length];
        
        for(int i = 0; i < subTypes.length; ++i)
          subTypeExpressions[i] = new SqlValueExpression(
              SqlValueType.STRING, subTypes[i]);
        
        criteria.add(new SqlCriteria(
            new SqlGeneralColumn(SUB_TYPE), ComparisonType.IN, 
            new SqlExpressionList(subTypeExpressions)));
      }
    }
    
    // Unlike buildSelect, a non-null value here matches only that exact value, never rows whose
    // column is NULL.
    if(catalog != null)
    {
      criteria.add(new SqlCriteria(
          new SqlGeneralColumn(CATALOG), ComparisonType.EQUAL,
          new SqlValueExpression(SqlValueType.STRING, catalog)));
    }
    else
    {
      criteria.add(new SqlCriteria(
          new SqlGeneralColumn(CATALOG), ComparisonType.IS, 
          new SqlValueExpression(SqlValue.getNullValueInstance())));
    }
    
    if(schema != null)
    {
      criteria.add(new SqlCriteria(
          new SqlGeneralColumn(SCHEMA), ComparisonType.EQUAL,
          new SqlValueExpression(SqlValueType.STRING, schema)));
    }
    else
    {
      criteria.add(new SqlCriteria(
          new SqlGeneralColumn(SCHEMA), ComparisonType.IS, 
          new SqlValueExpression(SqlValue.getNullValueInstance())));
    }
    
    if(name != null)
    {
      criteria.add(new SqlCriteria(
          new SqlGeneralColumn(NAME), ComparisonType.EQUAL,
          new SqlValueExpression(SqlValueType.STRING, name)));
    }
    else
    {
      criteria.add(new SqlCriteria(
          new SqlGeneralColumn(NAME), ComparisonType.IS, 
          new SqlValueExpression(SqlValue.getNullValueInstance())));
    }
    
    if(criteria.size() > 0)
    {
      statement.setCriteria(
          SqlUtilities.joinConditions(criteria, SqlLogicalOperator.And));
    }
    
    // All values are embedded as literals, so the parameter collection is empty.
    return new QueryExecutor(
        new SqlParser(statement), 
        new QueryParameterCollection());
	}
	
	/**
	 * A non-null catalog, schema or name also matches rows where that column is NULL, so more than
	 * one row can qualify. For example, catalog "c" matches both rows stored with Catalog 'c' and
	 * rows with Catalog NULL.
	 */
	public QueryExecutor buildSelect(
			final String catalog, 
			final String schema, 
			final String name,
			final String type, 
			final String subType)
	{
    /*
     *  SELECT Status FROM sys_metadata_status  
     *  WHERE (Catalog=@Catalog OR Catalog IS NULL)
     *  AND (Schema=@Schema OR Schema IS NULL) 
     *  AND (Name=@Name OR Name IS NULL)
     *  AND Type=<type>
     *  AND SubType=<subType>
     *  A null catalog, schema or name matches only NULL.
     */
	  final SqlSelectStatement statement = new SqlSelectStatement(null);
	  // Reuses the template's table and its single Status column.
	  statement.setTable(this.selectStatement.getTable());
	  statement.setColumns(this.selectStatement.getColumns());
	  final QueryParameterCollection parameters = new QueryParameterCollection();
	  
    final List criteria = new ArrayList();
    
    if(catalog == null)
    {
      criteria.add(new SqlCriteria(
          new SqlGeneralColumn(CATALOG), ComparisonType.IS, 
          new SqlValueExpression(SqlValue.getNullValueInstance())));
    }
    else
    {
      // Each non-null identifier adds an (equal OR IS NULL) pair plus one parameter named after
      // the column, which fills the matching @ placeholder.
      criteria.add(new SqlCondition(
          new SqlCriteria(
              new SqlGeneralColumn(CATALOG), ComparisonType.EQUAL,
              new SqlValueExpression("@" + CATALOG)),
          SqlLogicalOperator.Or,
          new SqlCriteria(
              new SqlGeneralColumn(CATALOG), ComparisonType.IS, 
              new SqlValueExpression(SqlValue.getNullValueInstance()))));
      parameters.add(new QueryParameter(CATALOG, catalog));
    }
    
    if(schema == null)
    {
      criteria.add(new SqlCriteria(
          new SqlGeneralColumn(SCHEMA), ComparisonType.IS, 
          new SqlValueExpression(SqlValue.getNullValueInstance())));
    }
    else
    {
      criteria.add(new SqlCondition(
          new SqlCriteria(
              new SqlGeneralColumn(SCHEMA), ComparisonType.EQUAL,
              new SqlValueExpression("@" + SCHEMA)),
          SqlLogicalOperator.Or,
          new SqlCriteria(
              new SqlGeneralColumn(SCHEMA), ComparisonType.IS, 
              new SqlValueExpression(SqlValue.getNullValueInstance()))));
      parameters.add(new QueryParameter(SCHEMA, schema));
    }
    
    if(name == null)
    {
      criteria.add(new SqlCriteria(
          new SqlGeneralColumn(NAME), ComparisonType.IS, 
          new SqlValueExpression(SqlValue.getNullValueInstance())));
    }
    else
    {
      criteria.add(new SqlCondition(
          new SqlCriteria(
              new SqlGeneralColumn(NAME), ComparisonType.EQUAL,
              new SqlValueExpression("@" + NAME)),
          SqlLogicalOperator.Or,
          new SqlCriteria(
              new SqlGeneralColumn(NAME), ComparisonType.IS, 
              new SqlValueExpression(SqlValue.getNullValueInstance()))));
      parameters.add(new QueryParameter(NAME, name));
    }
    
    // Type and subtype are embedded as string literals rather than bound as parameters.
    criteria.add(new SqlCriteria(
        new SqlGeneralColumn(TYPE), ComparisonType.EQUAL,
        new SqlValueExpression(SqlValueType.STRING, type)));
    
    criteria.add(new SqlCriteria(
        new SqlGeneralColumn(SUB_TYPE), ComparisonType.EQUAL,
        new SqlValueExpression(SqlValueType.STRING, subType)));
    
    statement.setCriteria(
        SqlUtilities.joinConditions(criteria, SqlLogicalOperator.And));
    
		// The collection holds zero to three parameters, one for each non-null catalog, schema or
		// name.
		return new QueryExecutor(
        new SqlParser(statement), 
				bindParameters(statement, parameters));
	}
}
