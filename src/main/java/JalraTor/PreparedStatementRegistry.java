/*
 * Builds a record for each prepared statement, describing every result column by its alias and
 * every parameter by its name, both with the caller's fixed length. Records are kept in a
 * Hashtable keyed by id until removed.
 */
package JalraTor;

import java.util.Hashtable;

/**
 * Tracks prepared statements by sequence number.
 */
final class PreparedStatementRegistry
{
	private int lastId = 0;
	private Hashtable<Long,PreparedStatementRecord> statements;
	
	public PreparedStatementRegistry() {
		statements = new Hashtable<Long,PreparedStatementRecord>();
	}
	public PreparedStatementRecord createStatement(
			final int fixedColumnLength,
			final String name,
			final ParsedStatement parsedStatement) throws Exception {
		final PreparedStatementRecord rs = new PreparedStatementRecord(nextId(), name);
		rs.handler = parsedStatement;
		// create the output column descriptors
		rs.outputs = new ColumnDescriptor5[parsedStatement.getColumns().length];
		for(int i = 0; i < rs.outputs.length; i++) {
			rs.outputs[i] = new ColumnDescriptor5("",
					"",
					"",
					parsedStatement.getColumns()[i].getColumnAlias(),
					"",
					fixedColumnLength, 0,
					253, 128, 0);
		}
		// add parameters
		rs.inputs = new ColumnDescriptor5[parsedStatement.getParameters().length];
		for(int p = 0; p < rs.inputs.length; p++) {
			// add column descriptor
			rs.inputs[p] = new ColumnDescriptor5("",
					"",
					"",
					parsedStatement.getParameters()[p].getName(),
					parsedStatement.getParameters()[p].getName(),
					fixedColumnLength, 0,
					253, 0, 0);
		}
		// one value slot per parameter, for the long data sent for it
		rs.values = new Object[rs.inputs.length];
		// put replaces any record still held under the same id, which can happen once ids wrap
		// around.
		statements.put(rs.sequence, rs);
		return rs;
	}
	
	public void removeStatement(final long sequenceNumber) {
		// Unknown ids are ignored, and getStatement returns null for them.
		if(statements.containsKey(sequenceNumber)) {
			statements.remove(sequenceNumber);
		}
	}
	
	public PreparedStatementRecord getStatement(final long sequenceNumber) {
		return statements.get(sequenceNumber);
	}
	
	private long nextId(){
		// Ids run 1, 2, up to 999999, then 0, 1 and onward; 0 appears only after a wrap.
		if(lastId >= 999999){
			lastId = 0;
		}else{
			lastId = lastId+1;
		}
		return lastId; 
	}
}
