/*
 * Receiver for output produced as calls: typed messages, column, index and foreign key
 * descriptions, option settings and plain text lines. None of the methods returns a value, so all
 * results flow one way into the implementer.
 */
package JalraTor;

public interface ResultSink3
	{
		public void writeMessage(int type, String message);
		
		public void addColumn(String column, String column3, String column4, boolean full, String table, int ix, String column7);

		public void setOptions(String options, String dataOffset, String linkedServerStr[]);

		public void addIndex(String table, String column, String column3, String fullName, String column5, String fullColumn, 
			String column7, int nTableIndex, int indexColumnId);

		public void addForeignKey(String fkTable, String option, String forceMode,
			int keepBlockIdentities, String keepNulls, int accessMode,
			String refTable, String refColumn, String fkName, boolean temp);

		public void writeLine(String line);		
	}
