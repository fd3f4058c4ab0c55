/*
 * Writes a plain-text trace of nested operations to an output stream, which defaults to
 * System.out. Each statement or message trace call opens an operation through startOperation,
 * chaining it under the current one. endOperation writes a closing line and moves currentOperation
 * back to its owner. Messages, evaluation results and parameters are written only while an
 * operation is open, and each is prefixed by a header naming that operation. All writes
 * synchronise on one static lock shared by every instance. Result rows and schema are dumped only
 * for operations whose code equals the id given to the constructor.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.OperationRank;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlJoin;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Default trace listener
 * 
 *
 */
public class TraceLogger implements TraceListener {
	
	/**
	 * Code of the operation whose intermediate results are traced
	 * 
	 */
	private int connectionId;

	
	/**
	 * Operation currently being traced
	 * 
	 */
	private ErrorChain currentOperation;
	
	/**
	 * Destination of all trace text. It is set to System.out when an outermost operation starts
	 * with no stream, and cleared by closeOutput.
	 */
	private OutputStream output;

	
	/**
	 * Incremented before each new operation, so the first operation is numbered 1; it is never
	 * reset.
	 */
	private int operationCounter = 0;
	
	/**
	 * The lock is static, so traces from all instances are serialised together and do not
	 * interleave.
	 */
	private static final Object lock = new Object(); //Synchronization
	
	/**
	 * {0} is the current operation's description and {1} the detail text, for example "Current
	 * operation X:" followed by a tab-indented "~ Pushed parameters: ".
	 */
	private static final String OPERATION_HEADER_FORMAT = "Current operation {0}:\r\n\t{1}";
	
	/**
	 * Creates a trace listener.
	 * @param id Code of the operation whose intermediate results are traced
	 */
	public TraceLogger(int id)
	{
		connectionId = id;
	}
	
	@Override
	public void traceStatement(IDataStatement statement, String message) throws Exception {
		startOperation(statement, null, message);
	}
	@Override
	public void traceStatementWithFlags(IDataStatement statement,
			String message, boolean autoFlush, int traceFlags)
			throws Exception {
		startOperation(statement, null, message);
	}
	@Override
	public void traceStatementNumbered(IDataStatement statement,
			String message, int statementNumber) throws Exception {
		// The statement number is appended to the message, so "select" with number 3 becomes
		// "select (#3)".
		startOperation(statement, null, message + " (#" + StringUtils3.intToString(statementNumber) + ")");
	}
	@Override
	public void traceSqlStatement(SqlStatement statement, String message) 
		throws Exception {
		startOperation(null, statement, message);
	}
	@Override
	public void traceMessage(String message) 
	throws Exception {
		startOperation(null, null, message);
	}




	@Override
	public void traceEvaluationResult(IQueryEvaluationResult er,
			OperationRank pushLevel) throws Exception {
		synchronized(lock)
		{
			// Without an open operation there is no header to write, so the result is silently
			// dropped.
			if(currentOperation == null)
				return;
			writeText(StringUtils3.format(OPERATION_HEADER_FORMAT, new String[]{currentOperation.getDescription(), "~ Evaluation result\r\nPushing level: " + pushLevel}));
			Hashtable unsupported = er.getUnsupportedOperations();			
			// When no per-rank table is available, the flat list of unsupported elements is
			// printed instead.
			if (unsupported == null)
			{				
				writeText("\r\nUnsupported");
				List elems = er.getUnsupportedElements();
				traceElements(elems);				
			}
			else
			{					
				traceUnsupported(unsupported);				
			}
			writeText("\r\n\r\n");
		}
	}
	@Override
	public void traceParameters(IDataStatement statement) throws Exception {
		QueryParameterCollection parameters = statement.getQueryParameters();
		// Checked before taking the lock, so statements without parameters cost no
		// synchronisation.
		if(parameters==null||parameters.size()==0)
			return;
		synchronized(lock)
		{
			if(currentOperation == null)
				return;
			writeText(StringUtils3.format(OPERATION_HEADER_FORMAT, new String[]{currentOperation.getDescription(), "~ Pushed parameters: "}));
			
			for(int i=0;i<parameters.size();i++)
			{
				QueryParameter param = parameters.get(i);
				// A null parameter writes nothing but still gets a separator, so [a, null, b]
				// prints "a = 1,,b = 2".
				if(i>0)writeText(",");
				if(param != null) writeText(param.getName() + " = " + param.getValueAsString());
			}
			writeText("\r\n\r\n");
		}		
	}
	/**
	 * Writes go straight to the stream, so there is nothing to flush.
	 */
	@Override
	public void flush() {
	}
	@Override
	public String describe() {		
		return "";
	}
	
	@Override
	public void closeOutput() throws Exception {
		synchronized(lock)
		{
			// Only drops the reference; the stream itself is not closed here.
			output = null;
		}
	}
	@Override
	public void endOperation(Exception e, IResultSet result) 
		throws Exception {
		synchronized(lock)
		{
			if(currentOperation == null)
				return;
			// Rows are dumped only for a successful operation with a result whose code matches
			// connectionId.
			if(result != null&& e == null&&e==null&&currentOperation.getCode()==connectionId)
			{
				traceSchema(result.getMetadata());
				traceResultSetRows(result);				
			}			
			// traceEnd must run before the pop below, because it reads the ending operation and
			// its parent.
			traceEnd(e);
			currentOperation=currentOperation.getOwner();
		}			
	}
	@Override
	public void traceMessageLevel(String message, TraceLevel level) throws Exception {
		traceLeveledMessage(message, level, -1);
		
	}
	@Override
	public void traceSlice(int sliceNumber, String message) throws Exception {
		traceLeveledMessage(message, TraceLevel.SLICE,sliceNumber);
		
	}

	/**
	 * Starts new operation
	 * @param statement Statement
	 * @param message Message
	 * @throws Exception IO
	 */
	private void startOperation(IDataStatement statement, SqlStatement sqlStatement, String message) 
	throws Exception
	{
		// With no SqlStatement given, the parsed statement is taken from the statement's query; a
		// null anywhere along that path leaves it null.
		if(sqlStatement==null&&statement != null)
		{
			SQLQuery q = statement.getQuery();
			SqlParser parser = q==null ? null : q.getQuery();				
			sqlStatement = parser == null ? null : parser.getStatement();	
		}
		synchronized(lock)
		{
			if(currentOperation == null)
			{		
				//open output if current is null
				if(output == null)	output = System.out;
				// An outermost operation starts a new chain, while a nested one is chained under
				// the current operation below.
				currentOperation = new ErrorChain(sqlStatement, message, ++operationCounter);
			}
			else
			{			
				currentOperation=currentOperation.chain(sqlStatement, message,++operationCounter);
			}
			writeText("\r\nNew operation " + currentOperation + "\r\n");
		}
	}
	
	
	/**
	 * Writes text to output stream
	 * @param value Value to write
	 * @throws Exception 
	 */
	private void writeText(String value) throws Exception
	{
		// Each value is converted with StringUtils3.toBytes and written in full. It assumes output
		// is non-null, which startOperation ensures for an outermost operation.
		byte[] chars = StringUtils3.toBytes(value);
		output.write(chars, 0, chars.length);
	}
	
	/**
	 * Traces messag with level
	 * @param message Message
	 * @param level Level
	 * @param sliceNumber Slice ID
	 */
	private void traceLeveledMessage(String message, TraceLevel level, int sliceNumber)
			throws Exception {
	
		// Empty messages are discarded before locking.
		if(StringUtils3.isEmpty(message)) 
			return;
		synchronized(lock)
		{
			if(currentOperation == null)
				return;
			if (message !=null )
			{				
				String symbol = "";
				
				// Any level not listed keeps an empty symbol, which leaves a leading space. A
				// slice message "x" for slice 4 reads "(Slice 4) x".
				if(level.equals(TraceLevel.INFO) || level.equals(TraceLevel.COMMENTS))
				{
					symbol = "~";
				}
				else if(level.equals(TraceLevel.ACTION) )
				{
					symbol = "*";
				}
				else if(level.equals(TraceLevel.WARNING) )
				{
					symbol = "(!!!)";
				}
				else if(level.equals(TraceLevel.SLICE) )
				{
					symbol = "(Slice " + sliceNumber + ")";
				}
				
				
				String leveledMessage = StringUtils3.format("{0} {1}", new String[]{symbol, message}); 
				String res = StringUtils3.format(OPERATION_HEADER_FORMAT,new String[]{currentOperation.getDescription(), leveledMessage});
				writeText(res + "\r\n");
				
			}
		}		
	}
		
	private void traceElements(List<Object> elements)
			throws Exception {
		if (elements != null && elements.size() != 0)
		{
			SqlBuilder cb = SqlBuilder.createBuilder();
			writeText("\telements:\r\n");
			// Each element is printed once; repeats, judged by equals and hashCode, are skipped.
			HashSet<Object> written = new HashSet<Object>();
			for (Object element: elements)
			{
				if (written.contains(element))
				{
					continue;
				}
				written.add(element);
				if (element instanceof SqlCriteria)
				{
					writeText("\t\tSqlCriteria: " + cb.buildExpr((SqlCriteria)element));
				}
				else if (element instanceof SqlCondition)
				{
					writeText("\t\tSqlCondition: " + cb.buildExpr((SqlCondition)element));
				}
				else if (element instanceof SqlColumn)
				{
					writeText("\t\tSqlColumn: " + cb.buildExpr((SqlColumn)element));
				}
				else if (element instanceof SqlTable)
				{
					writeText("\t\tSqlTable: " + cb.buildTable((SqlTable)element));
				}
				else if (element == OperationMarkers.WHERE_PARTIAL)
				{
					writeText("\t\tWHERE (partial only)" );
				}
				else if (element == OperationMarkers.GROUP_BY_PARTIAL)
				{
					writeText("\t\tGROUP BY (partial)");
				}
				else if (element instanceof SqlJoin)
				{
					writeText("\t\tSqlJoin: " + cb.buildExpr(((SqlJoin)element).getCondition()));
				}
				else
				{
					writeText("\t\t " + element);
				}
				writeText("\r\n");
			}
		}
	}
	private void traceUnsupported(Hashtable<OperationRank, List<Object>> unsupported)
			throws Exception {
		if (unsupported != null && unsupported.size() != 0)
		{
			// Hashtable enumeration order is unspecified, so ranks may appear in any order.
			for (Enumeration<OperationRank> keys = unsupported.keys(); keys.hasMoreElements();)
			{
				OperationRank key = keys.nextElement();
				writeText("\r\nUnsupported '" + key + "'");
				traceElements(unsupported.get(key));
			}
		}
	}
	private void traceSchema(ColumnInfo[] metadata)
			throws Exception {
		// The caller already holds this lock; Java monitors are reentrant, so locking again does
		// not block.
		synchronized(lock)
		{
			if(currentOperation == null)
				return;
			writeText(StringUtils3.format(OPERATION_HEADER_FORMAT, new String[]{currentOperation.getDescription(), "~ Intermediate schema\r\n<!--\r\n(header)"}));
			// The schema line starts with "#00000 " and then adds "| table(alias).column(alias) "
			// for each column.
			String metaPrint = String.format("#%05d ", 0);			
			for (int metainf = 0; metainf < metadata.length; metainf++)				
			{					
				metaPrint = String.format("%s| %s.%s ", metaPrint, metadata[metainf].getTableName() + "(" + metadata[metainf].getTableAlias() + ")", 
										metadata[metainf].getColumnName() + "(" + metadata[metainf].getColumnAlias() + ")" );
			}			
			writeText("\r\n"+metaPrint);
			writeText("\r\n-->\r\n\r\n");
		}
	}
	private void traceResultSetRows(IResultSet result)
			throws Exception {

		synchronized(lock)
		{
			if(currentOperation == null)
				return;
			ColumnInfo[] metadata = result.getMetadata();		
			writeText(StringUtils3.format(OPERATION_HEADER_FORMAT, new String[]{currentOperation.getDescription(), "~ Intermediate result set\r\n<!--"}));
			try
			{
				int counter = 0;
				while (result.next())
				{
					// Rows are numbered from 1 and padded to five digits, so a row of "a" and null
					// prints "#00001 |a|<NULL>".
					String resultPrint = String.format("#%05d ", ++counter);			
					for (int rowpl = 0; rowpl < metadata.length; rowpl++)				
					{
						Object inf = result.getValue(rowpl);
						resultPrint = String.format("%s|%s", resultPrint, inf == null ? "<NULL>" : inf);
					}
					writeText("\r\n"+resultPrint);
				}
			}
			catch (Exception e)
			{				
				// Only the original message is kept in the new exception; the finally block still
				// closes the comment block.
				throw new Exception("[Tracing info] Getting result set while tracing has been interrupted by exception: " + e.getMessage());
			}
			finally
			{
				writeText("\r\n-->\r\n\r\n");
			}
		}	
	}
	/**
	 * It does not lock itself and relies on endOperation holding the lock.
	 */
	private void traceEnd(Exception e)
			throws Exception {
		if(currentOperation == null)
			return;
		ErrorChain parent = currentOperation.getParent();
		// An outermost operation has no parent, so the fixed text "parent IDataAccess" is shown.
		String parentDescription = parent == null ? "parent IDataAccess" : parent.getDescription();
		if(e == null)
		{			
			String traceEndMessage = StringUtils3.format("Ended operation {0} (return to {1}): {2}", new String[]{currentOperation.getDescription(), parentDescription, currentOperation.getMessage()});
			
			writeText(traceEndMessage);
		}
		else
		{
			// If the exception has no message, its toString is used instead.
			String traceEndMessage = StringUtils3.format("Exception {0} while ending operation {1} (return to {2}): {3}", new String[]{e.getMessage() == null ? e.toString() : e.getMessage(), currentOperation.getDescription(), parentDescription, currentOperation.getMessage()});
			writeText(traceEndMessage);
		}
		writeText("\r\n");		
	}
}
