/*
 * Serves one delimited text file as a table, as a link in a chain of IDataAccess objects.
 * Transaction, catalog and most metadata calls go to nextAccess when one is set, and fall back to
 * empty or default answers otherwise; getColumns alone reads the file's header line in that case.
 * executeQuery always works on the file: CREATE TABLE writes a header, INSERT appends a row built
 * from the parameters, SELECT reads every row, and DROP deletes the file. connect must run before
 * any of these, since it resolves the filename, delimiter and outputBom that every file step uses.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.MetaInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlParser;
import cdata.sql.TableInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

public class CsvDataAccess2 implements IDataAccess 
{

    
	/**
	 * Static, so opens, writes and deletes are serialized across every instance in the process,
	 * while each instance keeps its own writer.
	 */
	private static Object writeLock = new Object();
    private static final byte[] UTF8_BOM = new byte[] { (byte)0xEF,(byte)0xBB,(byte)0xBF };
    private static final String NEWLINE = "\r\n";
    private static final int BUFFER_SIZE = 4096;

	private ExtendedDataConnection connection;
    private Hashtable<String, ColumnRegistry> tableCache = new Hashtable<String, ColumnRegistry>();
    /**
     * Optional next link; when null, this object answers the metadata and transaction calls
     * itself.
     */
    private IDataAccess nextAccess;
    
    /**
     * Opened lazily by writeText and kept open between inserts until closeWriter runs on DROP,
     * disconnect or closeQuietly.
     */
    private BufferedWriter writer = null;
    
    private String filename;
    private String delimiter;
    /**
     * Set by prepareQuery when no next access exists. When this same statement is executed,
     * executeQuery reads the parsed SQL from it, until another statement is prepared.
     */
    private IDataStatement pendingStatement;
    /**
     * Read from the OutputBom property in connect, default true; decides whether a file created by
     * this object starts with the UTF8_BOM bytes.
     */
    private boolean outputBom;
    

	/**
	 * This constructor leaves connection null, so setConnection must be called before connect,
	 * which reads its properties from the connection.
	 */
	public CsvDataAccess2(IDataAccess nextAccess)
	{
    	this.nextAccess = nextAccess;
	}
	
	public CsvDataAccess2(ExtendedDataConnection connection, IDataAccess nextAccess)
    {
    	this.connection = connection;
    	this.nextAccess = nextAccess;
    }
    
	public void setConnection(ExtendedDataConnection connection)
	{
		this.connection = connection;
	}
	
	/**
	 * A name set here before connect is kept; connect looks up the connection properties only when
	 * it is null or empty.
	 */
	public void setFilename(String filename)
	{
		this.filename = filename;
	}
	
    @Override
    public boolean getAutoCommit() throws Exception 
    {
        // Without a next link the file has no transactions, so autocommit reports true and the
        // other transaction calls do nothing.
        if (nextAccess != null)
            return nextAccess.getAutoCommit();
        else
            return true;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception 
    {
        if (nextAccess != null)
            nextAccess.setAutoCommit(autoCommit);
    }

    @Override
    public void beginTransaction() throws Exception 
    {
        if (nextAccess != null)
            nextAccess.beginTransaction();
    }

    @Override
    public void commitTransaction() throws Exception 
    {
        if (nextAccess != null)
            nextAccess.commitTransaction();
    }

    @Override
    public void rollbackTransaction() throws Exception 
    {
        if (nextAccess != null)
            nextAccess.rollbackTransaction();
    }

    @Override
    public int getIsolationLevel() throws Exception 
    {
        if (nextAccess != null)
            return nextAccess.getIsolationLevel();
        else
            return 0;
    }

    @Override
    public void setIsolationLevel(int isolationLevel) throws Exception 
    {
        if (nextAccess != null)
            nextAccess.setIsolationLevel(isolationLevel);
    }

    @Override
    public void reset() throws Exception 
    {
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception 
    {
        if (nextAccess != null)
            return nextAccess.getCatalogs();
        else
            return new CatalogInfo[0];
    }
    
    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception 
    {
        if (nextAccess != null)
            return nextAccess.getSchemas(catalog);
        else
            return new SchemaInfo[0];
    }
    
    @Override
    public TableInfo[] getTables(String catalog, String schema, String table, String[] tableTypes) throws Exception
    {
        if (nextAccess != null)
            return nextAccess.getTables(catalog, schema, table, tableTypes);
        else
            return new TableInfo[] {};  
    }
    
    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception 
    {
        if (nextAccess != null)
            return nextAccess.getColumns(catalog, schema, table, column);
        else
        {
        	// Only the first line is read; the catalog, schema, table and column filters are not
        	// applied to the answer.
        	InputStream s = ProtectedFiles.openInput(FileUtilSecret.DEFAULT, filename, 2);
        	BufferedReader br = new BufferedReader(new InputStreamReader(s));

            try
            {
                // Each header name becomes a VARCHAR column of size 255 at its position; for
                // example "id,name" with delimiter "," gives id at ordinal 0 and name at ordinal
                // 1.
                String[] names = StringUtils3.split(br.readLine(), delimiter);
                ColumnInfo[] columns = new ColumnInfo[names.length];
                
                for(int i = 0; i < names.length; i++)
                {
                	columns[i] = new ColumnInfo(i, null, null, null, null, 
                			names[i], names[i], Types.VARCHAR, Types.VARCHAR, 255, 0, 0, 
                            false, false, false, false, false, false, false, null, null, null);
                }

                return columns;
            }
            finally
            {
                // Close errors are swallowed so they cannot replace the returned columns or an
                // exception already thrown from the try block.
                try
                {
                    if (br != null)
                        br.close();
                }
                catch (Exception eCloseBr)
                {
                    // ignore
                }
            }
            
            
        }      
        
    }    
        
    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception 
    {
        if (nextAccess != null)
        	return nextAccess.getPrimaryKeys(catalog, schema, table);
        else
        	return new PrimaryKeyInfo[0];
    }
    
    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int tableType) throws Exception 
    {
        if (nextAccess != null)
        	return nextAccess.getForeignKeys(catalog, schema, table, tableType);
        else
        	return new ForeignKeyInfo[0];
    }
    
    @Override
    public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception 
    {
        if (nextAccess != null)
        	return nextAccess.getIndexes(catalog, schema, table);
        else
        	return new IndexInfo[0];
    }    
    
    @Override
    public SpInfo[] getProcedures(String catalog, String schema, String proc) throws Exception
    {
        if (nextAccess != null)
        	return nextAccess.getProcedures(catalog, schema, proc);
        else
        	return new SpInfo[0];
    }
    
    @Override
    public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String proc) throws Exception       
    {
        if (nextAccess != null)
        	return nextAccess.getProcedureParameters(catalog, schema, proc);
        else
        	return new SpParameterInfo[0];
    }
    
    @Override
    public SpInfo[] getFunctions(String catalog, String schema, String function) throws Exception 
    {
        if (nextAccess != null)
        	return nextAccess.getFunctions(catalog, schema, function);
        else
        	return new SpInfo[0];
    }
    
    @Override
    public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String function) throws Exception 
    {
        if (nextAccess != null)
        	return nextAccess.getFunctionParameters(catalog, schema, function);
        else
        	return new SpParameterInfo[0];
    }
    
    @Override
    public IDataStatement createStatement(SQLQuery query) throws Exception
    {
        // The next link may decline by returning null, in which case a plain DataStatement over
        // this connection is used.
        IDataStatement statement = null;
        if (nextAccess != null)
            statement = nextAccess.createStatement(query);

        if (statement == null)
            statement = new DataStatement(connection, query);

        return statement;
    }

    @Override
    public PreparedResult prepareQuery(IDataStatement statement) throws Exception
    {
        if (nextAccess != null)
            return nextAccess.prepareQuery(statement);

        // Records the statement so executeQuery can tell whether an INSERT was prepared; the null
        // return tells the caller there is no prepared result.
        pendingStatement = statement;
        return null;
    }
    
    @Override
    public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection paramValues, int queryTimeout) throws Exception
    {
        SQLQuery query = statement.getQuery();
        // The prepared statement's query is used only when that same statement is executed.
        SqlParser sql = pendingStatement != statement ? query.getQuery() : pendingStatement.getQuery().getQuery();
	
        // Checked in the order create, insert, select; a statement matching none of these, or a
        // SELECT against sys_sqlinfo, acts only if it is a DROP.
        if (sql.getCreateTable() != null)
        	createTable(sql.getCreateTable());
        else if (sql.getInsert() != null)
        {
            // A row is written only after some statement was prepared on this object; with a next
            // link prepareQuery returns early and never sets pendingStatement, so no row is
            // written.
            if (pendingStatement != null)
                insertRow(paramValues);
        }
        else if ((sql.getSelect() == null) || StringUtils3.stringEquals(sql.getSelect().getTableName(), "sys_sqlinfo"))
        {
        	if (sql.getDrop() != null)
        	{
        		// The writer is closed before the delete so its handle is released; a later write
        		// reopens the file through writeText.
        		closeWriter();
        		deleteFile(filename);
        	}
        }
        else
        	return readTable();

        // Every statement other than a file SELECT returns the builder's result with no data
        // supplied and limitRows(1).
        return new ResultSetBuilder2(connection, null).limitRows(1).getResultSet();
        
    }
    
    @Override
    public void testConnection() throws Exception {}
    
    @Override
    public void connect() throws Exception 
    {
    	// The filename comes from a value already set, then the filename property, then the
    	// _connection property, whichever is first non-empty.
    	if (StringUtils3.isNullOrEmpty(filename))
    	{
    		filename = connection.getConnectionProperty("filename");
    	}
    	if (StringUtils3.isNullOrEmpty(filename))
    	{
    		filename = connection.getConnectionProperty("_connection");
    	}
    	
    	outputBom = connection.getBooleanProperty("OutputBom", true);

    	// A missing or empty delimiter becomes a comma; the words tab, semicolon and comma match
    	// ignoring case and map to their characters, so "Tab" gives "\t" while "|" is kept as is.
    	String d = connection.getConnectionProperty("delimiter");

        if (StringUtils3.isNullOrEmpty(d))
        	d = ",";
        
        if (d.equalsIgnoreCase("tab"))
        	d = "\t";
        if (d.equalsIgnoreCase("semicolon"))
        	d = ";";
        if (d.equalsIgnoreCase("comma"))
        	d = ",";
        
        delimiter = d;
    }
    
    @Override
    public void disconnect() throws Exception 
    {
        // Closing here flushes and releases the file; a later write on this object opens a new
        // writer.
        closeWriter();
    }
    
    @Override
    public IDataAccess getNext() throws Exception
	{
		return nextAccess;
	}

	@Override
	public void cancelQuery(IDataStatement dataStatement) throws Exception {}
    
	
    /**
     * Same as closeWriter, except that any exception from closing is discarded.
     */
    public void closeQuietly() 
    {
        try
        {
            closeWriter();
        }
        catch (Exception e)
        {
            // ignore
        }
    }
    
    private void createTable(SqlCreateTableStatement sql) throws Exception
    {
        // When the file exists, this throws unless IF NOT EXISTS is set, which keeps the existing
        // header.
        if (StringUtils3.fileExists(filename))
        {
            if (!sql.getCreateIfNotExists())
            {
                throw new ConnectorException("csv", "Table already exists");
            }
        }
        else
        {
        	// Only the column names are written; types and the other parts of each definition are
        	// not stored in the file.
        	SqlCollection cols = sql.getColumnDefinitions();
            Vector<Object> colvals = new Vector<Object>();
        	
        	for (int i = 0; i < cols.size(); i++)
        	{
        		colvals.add(((SqlColumnDefinition)cols.get(i)).ColumnName);
        	}
        	
        	Vector<Vector<Object>> result = new Vector<Vector<Object>>();
        	result.add(colvals);

        	// The names form a single row, so toDelimitedText turns them into one header record
        	// joined by the delimiter.
        	String s = StringUtils3.toDelimitedText(result, delimiter, false);
            
            writeText(s, true);
        }    	
    }
    
    private int insertRow(QueryParameterCollection paramValues) throws Exception
    {
        // A null collection gives a row with no values.
        int paramCount = paramValues == null ? 0 : paramValues.size();

        Vector<Object> colvals = new Vector<Object>();
        
        for (int i = 0; i < paramCount; i++)
        {
            // Values are taken in parameter order with no name matching, so the first parameter
            // lands under the first header column, the second under the second, and so on.
            colvals.add(paramValues.get(i).getOriginalValue());
        }

        Vector<Vector<Object>> result = new Vector<Vector<Object>>();
        result.add(colvals);

        String s = StringUtils3.toDelimitedText(result, delimiter, false);
        
        // With append true the text is flushed to the file at once, so later reads see it.
        writeText(s, true);
        
        // The count is fixed at one, and executeQuery does not use it.
        return 1;
    }
    
    private IResultSet readTable() throws Exception 
    {
        MetaInfo[] headers = null;
        Vector<Vector> data = null;
        
    	InputStream s = ProtectedFiles.openInput(FileUtilSecret.DEFAULT, filename, 2);
    	BufferedReader br = new BufferedReader(new InputStreamReader(s, "UTF-8"));
            
        try
        {
            String header = br.readLine();
            // A leading U+FEFF character, which a file begun with the marker bytes carries, is
            // removed so the first column name compares equal to the name written.
            if (header != null && header.startsWith("\uFEFF"))
                header = header.substring(1);
            // Every column is reported as VARCHAR with size 255, so all values come back as text.
            String[] names = StringUtils3.split(header, delimiter);
            headers = new MetaInfo[names.length];
            
            for(int i = 0; i < names.length; i++)
            {
				headers[i] = new MetaInfo(i, null, null, null, null, names[i], names[i], Types.VARCHAR, Types.VARCHAR, 
						255, 0, 0, false, false, false, false, 
                        false, false, false, null, null, null);
            }
            
            // readLine has already consumed the header, so the parser sees only data rows, read in
            // chunks of up to BUFFER_SIZE characters.
            char[] buf = new char[BUFFER_SIZE];
            int read = 0;
            GroupCollector gb = new GroupCollector();
            CsvParser cp = new CsvParser(gb, delimiter, false);
            
            // The remaining rows are fed to the parser, which hands them to the collector
            while ((read = br.read(buf, 0, buf.length)) != -1)
                cp.parse(buf, 0, read);

            // The groups are taken after finish() runs, so a row that finish() flushes, such as a
            // last line without a trailing newline, is in the data returned.
            cp.finish();
            data = gb.getGroups();
        }
        finally
        {
            try
            {
                if (br != null)
                    br.close();
            }
            catch (Exception eCloseBr)
            {
                // ignore
            }
        }
        
        return new ResultSetBuilder2(connection, null)
            .withData(headers, data)
            .getResultSet();
    }
    
    private void deleteFile(String filename) throws Exception 
    {
    	// Holding the shared lock keeps writes from any instance off the file while it is being
    	// removed.
    	synchronized (writeLock) 
        {
    		if (StringUtils3.fileExists(filename)) 
            {
                StringUtils3.deleteFile(filename);
            }
    	}
    }
    
    private void openWriter(String filename, boolean outputBom) throws Exception 
    {
        synchronized (writeLock)
        {
            // Repeat calls reuse the open writer; writeText calls this only when writer is null.
            if (writer == null)
            {
                // True when the file already exists; the marker is written only when it was false,
                // so appending to an existing file never puts the marker in the middle.
                boolean isNew = StringUtils3.fileExists(filename);
                OutputStream s = ProtectedFiles.openOutput(FileUtilSecret.DEFAULT, filename, 2, true);

                if (outputBom && !isNew)
                    s.write(UTF8_BOM);

                // Text is always written as UTF-8, the charset readTable reads it with.
                OutputStreamWriter osw = new OutputStreamWriter(s, "UTF-8");
                writer = new BufferedWriter(osw);
            }
        }
    }
    
    private void writeText(String s, boolean append) throws Exception 
    {
        // The whole open, write and flush sequence runs under the shared lock, so text from
        // different callers does not overlap.
        synchronized (writeLock)
        {
            if (writer == null)
                openWriter(filename, outputBom);

            // A null text still opens the writer, which for a new file can write the marker, but
            // adds nothing else.
            if (s != null)
            {
                writer.write(s);
               
        		// Flushes only when append is true. Every caller in this class passes true.
        		if (append)
        			writer.flush();
            }
        }    		
   	}
    
    private void closeWriter() throws Exception
    {
        synchronized (writeLock)
        {
            if (writer != null)
            {
                writer.close();
            }
            // Cleared so the next writeText opens a fresh writer instead of using a closed one.
            writer = null;
        }
    }
	
}
