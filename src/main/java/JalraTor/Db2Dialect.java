package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;

import java.sql.SQLException;
import java.util.List;

/**
 * Type names and SQL generation settings for DB2.
 */
class Db2Dialect extends DriverLoader 
{

	private static final Dialect dialect = new Db2SqlDialect();
	public static final String DB2_DRIVER_CLASS = "com.ibm.db2.jcc.DB2Driver";

	 
	public String getDoubleType(){
		return "DOUBLE";
	}
	public String getDatetimeType(){
		return "DATETIME";
	}
	/**
	 * Precision and scale are ignored; the bare type name is returned.
	 */
	public String 	getDecimalType(int precision, int scale){
		return "DECIMAL";
	}
	/**
	 * The largest decimal precision this dialect will report.
	 */
	protected int getMaxPrecision(){
		return 31;
	}
	 
	public String getFloatType(){
		return "DOUBLE";
	}
	public String getIntType(){
		return "INT";
	}
	public String getSmallIntType(){
		return "SMALLINT";
	}
	public String getBitType(){
		return "BIT";
	}
	public String getClobType(){
		return "CLOB";
	}
	public String getVarcharType(boolean isFixed, int length)
	{
		// isFixed is ignored, so fixed-width requests also map to VARCHAR.
		return "VARCHAR(" + length + ")";
	}
	@Override
	public Dialect getDialect() {
		return dialect;
	}
	public String getTimestampType(){
		return "DATETIME";
	}
	@Override
	public String getDriverClassName(){
		return DB2_DRIVER_CLASS;
	}
	@Override
	public String getNameFormat(){
		return "\"%s\"";
	}
	@Override
	protected DriverLoader createInstance() {
		return new Db2Dialect();
	}

	@Override
	public Object convertValue(Object originalValue, int returnType)             
			throws SQLException 
	{
		return originalValue;
	}
	public boolean supportsLimit(){
		return true;
	}
	
	public boolean supportsOffset(){
		// Limit is supported but offset is not, so paging needs a different approach.
		return false;
	}
	
	public boolean supportsReturning(){
		return false;
	}
	public String	notImplemented(String catalog,String name) throws Exception {
		throw SqlErrorFactory.createException(404);
	}
	@Override
	public String buildSql(SqlParser parser) throws Exception {
		SqlBuilder builder = SqlBuilder.createBuilder(getDialect());
		builder.setBuildOptions(getRebuildOptions());
		
		return builder.build(parser.getStatement());	
	}
	@Override
	public String getVersion() throws Exception {
		 
		return "9.7.0";
	}

	/***
	 * Builds a statement of the form
	 * MERGE INTO dest AS A USING source AS B ON (A.key=B.key) WHEN MATCHED THEN UPDATE SET A.col=B.col
	 * WHEN NOT MATCHED THEN INSERT (cols) VALUES (B.cols);
	 * @param destTable
	 * @param sourceTable
	 * @param columns
	 * @param whereClauseIndicies indexes into columns of the columns used in the ON clause
	 * @return
	 * @throws Exception
	 */
	@Override
	public String buildMergeStatement(
			String destTable, 
			String sourceTable, 
			List<String> columns, 
			int[] whereClauseIndicies) throws Exception{
		
		 // One pass over the columns builds all four clauses, so insert columns and insert values
		 // stay in the same order.
		 StringBuilder criteria = new StringBuilder();	
		 StringBuilder updates = new StringBuilder();			
		 StringBuilder insertCols = new StringBuilder();
		 StringBuilder insertValues = new StringBuilder();
		 
		 for (int i = 0; i < columns.size(); i++) {
			 
			 
	  		 String propName = columns.get(i);  
	  		 boolean isCriteria=false;
 	  		 
	  			 // save column name for inserts
	  		 if(insertCols.length()>0) insertCols.append(",");
	  		 insertCols.append(quoteIdentifier(propName));
			 
			 // check whether it is the where criteria.
	  		 for(int j=0;j<whereClauseIndicies.length;j++){
			  // A column listed more than once in whereClauseIndicies adds the same condition more
			  // than once.
			  if(whereClauseIndicies[j]==i) {
				  isCriteria=true;
				  // set up where criteria 
				  if(criteria.length()>0) criteria.append(" AND ");												
				  criteria.append("A.").append(quoteIdentifier(propName)).append("=B.").append(quoteIdentifier(propName));
			  }
	  		 }
	  		 // Key columns are left out of the update so the match condition is not overwritten.
	  		 if(!isCriteria){
				// build up set clause for updates
				  if(updates.length()>0) updates.append(",");												
				  updates.append("A.").append(quoteIdentifier(propName)).append("=B.").append(quoteIdentifier(propName));  				 
			  }
			  
		  			// save for inserts.
			  if(insertValues.length()>0) insertValues.append(",");
			  insertValues.append("B.").append(quoteIdentifier(propName));	

	  		 
		 }
		 
		 StringBuilder updateClause = new StringBuilder();
		 // When every column is a key, the WHEN MATCHED branch is dropped and only inserts happen.
		 // An empty whereClauseIndicies leaves the ON clause as "()".
		 if(updates.length()>0){			 
			 updateClause.append(" WHEN MATCHED THEN ");
			 updateClause.append("UPDATE SET ").append(updates.toString());
		 }
		 
		 
		 return "MERGE INTO " + destTable + " AS A " + 
				"USING " +sourceTable + " AS B " + 
				"ON (" + criteria.toString() + ")" +
				 updateClause.toString() + " "+ 
				"WHEN NOT MATCHED " +
				"THEN INSERT ("+ insertCols.toString() +") " +
					 "VALUES ("+insertValues.toString()+");";
		
		
	}
	
		}
