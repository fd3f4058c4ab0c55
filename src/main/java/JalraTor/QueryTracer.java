/*
 * Records traced operations as nested XML. Each traced operation opens an op element and pushes an
 * ErrorChain entry; endOperation writes the exception or result-set schema, closes that element
 * and moves back to the owner entry. The writer is opened on the first traced operation, appending
 * to a file when a path is set and otherwise building text that describe returns. Most writer
 * access goes through one static lock shared by every instance. The readingResult flag decides
 * which api_context value later op elements carry.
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
import cdata.sql.SqlExpression;
import cdata.sql.SqlJoin;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/// <summary>
/// Query tracer writes traced operations, their queries and results as XML.
/// </summary>
public class QueryTracer implements TraceListener {
    /**
     * DESC_TAG and API_CONTEXT_TAG are written as attribute names on op elements, not as elements.
     */
    private static final String TRACING_TAG = "tracing";
    private static final String OP_TAG = "op";
    private static final String DESC_TAG = "desc";
    private static final String QUERY_TAG = "query";
    private static final String EXCEPTION_TAG = "exception";
    private static final String API_CONTEXT_TAG = "api_context";

    /**
     * The two possible values of the api_context attribute.
     */
    private static final String READING_RESULT = "reading result";
    private static final String QUERY_EXECUTION = "query execution";

    private static final String INFO_TAG = "info";
    private static final String ACTION_TAG = "action";
    private static final String WARNING_TAG = "warning";
    private static final String SLICE_TAG = "slice";

    /**
     * Null until the first traced operation and again after closeOutput; the next traced operation
     * then opens a new writer and writes a new root element.
     */
    private XmlWriter writer;
    /**
     * Innermost open operation, or null when no op element is open.
     */
    private ErrorChain current;

    /**
     * Static, so the writes of all tracer instances are serialized against each other.
     */
    private static final Object LOCK = new Object();
    /**
     * Incremented for each pushed operation and never reset; it becomes the id attribute of op
     * elements, starting at 1.
     */
    private int operationCount = 0;

    /**
     * Compared with the current entry's code in endOperation to decide whether a result set is
     * written.
     */
    private final int connectionId;
    private final String filePath;
    /**
     * False at start and after flush; set once the outermost operation ends.
     */
    private boolean readingResult;

    /**
     * Creates instance of query trace object used for capturing query tracing info
     * @param connecitonId Id for filtering on Connection level
     * @param fileLoc target location of file, can be a null, in that case InMemory stream is used
     */
    public QueryTracer (int connecitonId,  String fileLoc) {
        this.connectionId = connecitonId;
        this.filePath = fileLoc;
    }

    /**
     * Traces Instance Command
     * @param statement
     * @param reason
     * @param newQuery
     * @param level
     * @throws Exception
     */
    @Override
    public void traceStatementWithFlags (IDataStatement statement, String reason, boolean newQuery, int level) throws Exception {
        // Adds attributes instance (the level) and new_query (the flag) to the op element, pairing
        // keys and values by index.
        this.traceOperationDetail(statement, null, reason,
            new String[]{"instance", "new_query"},
            new String[]{ StringUtils3.intToString(level), StringUtils3.boolToString(newQuery) });
    }

    /**
     * Traces Query
     * @param statement
     * @param hash query
     * @throws Exception
     */
    @Override
    public void traceStatement (IDataStatement statement, String hash) throws Exception {
        // The hash string ends up as the desc attribute of the op element.
        this.traceOperation (statement, null, hash);
    }

    /**
     * Traces Slice
     * @param statement
     * @param subquery
     * @param level
     * @throws Exception
     */
    @Override
    public void traceStatementNumbered (IDataStatement statement, String subquery, int level) throws Exception {
        // Adds a slice attribute holding the level.
        this.traceOperationDetail (statement, null, subquery, new String[]{"slice"}, new String[]{StringUtils3.intToString(level)});
    }

    /**
     * Traces Query Statement
     * @param query sql statement
     * @param hash query
     * @throws Exception
     */
    @Override
    public void traceSqlStatement (SqlStatement query, String hash) throws Exception {
        this.traceOperation (null, query, hash);
    }

    /**
     * Traces query statement
     * @param hash query
     * @throws Exception
     */
    @Override
    public void traceMessage (String hash) throws Exception {
        // With neither statement nor query, the op element has no query child.
        this.traceOperation(null, null, hash);
    }

    /**
     * Closes the current operation element and returns to the enclosing operation
     * @throws Exception
     */
    @Override
    public void endOperation (Exception ex, IResultSet rs) throws Exception {
        // With no open operation this returns without writing, so an unmatched call has no effect.
        synchronized (QueryTracer.LOCK) {
            if (this.current == null)
                return;
            // An exception takes precedence over a result set; with both null nothing is added,
            // but the op element is still closed below.
            if (rs == null || ex != null) {
                // write problem
                if (ex != null) {
                    String info = StringUtils3.stackTraceOf(ex);
                    // A blank stack trace writes no exception element.
                    if (!StringUtils3.isBlank(info)) {
                        this.writer.startElement(EXCEPTION_TAG, "");
                        this.writer.writeAttribute("type", "", ex.toString());
                        this.writer.writeText(info);
                        this.writer.endElement();
                    }
                }
            } else {
                // write resultset only if it belongs to connection where it was created
                if (this.current.getCode() == this.connectionId)
                    this.writeResultSet(rs);
            }
            // Closes the op element opened in traceOperationDetail; every traced operation must be
            // paired with one endOperation or the XML nesting goes off by one.
            this.writer.endElement(); // for Operation

            // go back to the enclosing operation
            this.current = this.current.getOwner();
            // Once the outermost operation has ended, later operations are marked as "reading
            // result" until flush is called.
            if (this.current == null)
                this.readingResult = true;
        }
    }

    /**
     * Traces some info for contextual information
     * @throws Exception
     */
    @Override
    public void traceMessageLevel (String message, TraceLevel level) throws Exception {
        // The index is -1 because traceLevel uses it only for slices.
        this.traceLevel(message, level, -1);
    }

    @Override
    public void traceSlice (int index, String message) throws Exception {
        this.traceLevel(message, TraceLevel.SLICE, index);
    }

    @Override
    public void traceEvaluationResult (IQueryEvaluationResult result, OperationRank level) throws Exception {
        // Writes Evaluation_Result with Pushing_Level, then either one Unsupported_Elements
        // element per rank from the table, or one element from the plain list, or nothing more
        // when both are null.
        this.writer.startElement("Evaluation_Result", "");
        this.writer.writeElement("Pushing_Level", "", level.toString());

        // write either details table or not pushable elements
        String elementName = "Unsupported_Elements";
        Hashtable table = result.getUnsupportedOperations();

        if (table == null) {
            List childList = result.getUnsupportedElements();
            if (childList == null) {
                // Closes Evaluation_Result before the early return so the nesting stays balanced.
                this.writer.endElement();
                return;
            }

            this.writer.startElement(elementName, "");
            this.writeUnsupportedElements(childList);
            this.writer.endElement();

        } else {
            // Hashtable enumeration order is unspecified, so the order of the per-rank elements
            // can vary between runs.
            Enumeration keySet = table.keys();
            while (keySet.hasMoreElements()) {
                OperationRank key = (OperationRank) keySet.nextElement();
                this.writer.startElement(elementName, "");
                this.writer.writeAttribute("rank", "", key.toString());
                List childList = (List) table.get(key);
                this.writeUnsupportedElements(childList);
                this.writer.endElement();
            }
        }

        this.writer.endElement();
    }

    @Override
    public void traceParameters(IDataStatement statement) throws Exception {
        // No Parameters element is written when there are no parameters.
        QueryParameterCollection parameters = statement.getQueryParameters();
        if (parameters == null || parameters.size() == 0)
            return;

        synchronized (QueryTracer.LOCK) {
            try {
                this.writer.startElement("Parameters", "");
                for (QueryParameter queryParameter:parameters) {
                    this.writer.startElement("Parameter", "");
                    // The finally blocks close each Parameter and the Parameters element even if
                    // reading a value throws, keeping the XML nesting balanced.
                    try {
                        this.writer.writeElement("Name",       "", queryParameter.getName());
                        this.writer.writeElement("Value",      "", queryParameter.getValueAsString());
                    } finally {
                        this.writer.endElement();
                    }
                }
            } finally {
                this.writer.endElement();
            }
        }
    }

    /**
     * Marks following operations as part of query execution.
     */
    @Override
    public void flush() {
        // Also called when the writer is first opened, so the first operation is marked as query
        // execution.
        this.readingResult = false;
    }

    /**
     * @return Returns trace either from memory or from acquired file name
     */
    @Override
    public String describe() {
        // Returns an empty string when no operation was ever traced.
        String trace = "";
        synchronized (QueryTracer.LOCK) {
            if (this.writer == null)
                return trace;
            // Closes the root tracing element opened in traceOperationDetail.
            this.writer.endElement(); // TRACING_TAG
            if ( !StringUtils3.isBlank(this.filePath)) {
                try {
                    // In file mode the whole file is read, which includes anything appended to the
                    // same path earlier; a read failure yields an empty string.
                    trace = StringUtils.readFileText(this.filePath);
                } catch (Exception ex) {
                    // hide exception
                }
            } else {
                trace = this.writer.getText();
            }
        }
        return trace;
    }

    /**
     * Closes the tracer.
     */


    @Override
    public void closeOutput() throws Exception {
        synchronized (QueryTracer.LOCK) {
            // Setting the writer to null lets the next traced operation reopen it.
            if (this.writer != null)
                this.writer.close();
            this.writer = null;
        }
    }
    
    

    private void openWriter() throws Exception {
        this.writer = new XmlWriter();
        // Without a file path no output stream is set; describe then reads the text through
        // getText.
        this.writer.setOption("IncludeXMLDeclaration=false");
        if ( !StringUtils3.isBlank(this.filePath)) {
            // The file is created if needed and opened in append mode, and CloseStream makes
            // closing the writer also close the stream.
            StringUtils.ensureFileExists(this.filePath);
            this.writer.setOption("CloseStream=true");
            this.writer.setOutput(new FileOutputStream(this.filePath, true));
        }
    }

    private void pushOperation (SqlStatement query, String hash){
        // The first operation starts a new chain and later ones link to the current entry; the
        // counter is incremented before use, so the first operation gets id 1.
        if (this.current == null)
            this.current = new ErrorChain(query, hash, ++operationCount);
        else
            this.current = this.current.chain(query, hash, ++operationCount);
    }

    private static SqlStatement getSqlStatement(IDataStatement statement){
        // Returns null when the statement has no query or the query has no parser.
        SQLQuery sqlQuery = statement.getQuery();
        SqlParser parser = sqlQuery == null ? null : sqlQuery.getQuery();
        return parser == null ? null : parser.getStatement();
    }

    private void writeOperationHeader(String reason) {
        // Reads operationCount, so it must run after pushOperation for the id to match the new
        // entry.
        this.writer.writeAttribute("id", "", StringUtils3.intToString(operationCount));
        this.writer.writeAttribute(DESC_TAG, "", reason);
        this.writer.writeAttribute(API_CONTEXT_TAG, "", this.readingResult ? READING_RESULT : QUERY_EXECUTION);
    }

    private void traceOperation(IDataStatement statement, SqlStatement query, String reason) throws Exception {
        this.traceOperationDetail(statement, query, reason, new String[0], new String[0]);
    }

    /**
     * Opens the writer and the root element on first use, pushes the operation, then writes an op
     * element with its attributes and optional query child. The element is left open until
     * endOperation closes it.
     */
    private void traceOperationDetail(IDataStatement statement, SqlStatement query, String hash,
                                      String[] keys, String[] values) throws Exception {
        // if no query is given, take it from the statement
        if (query == null && statement != null)
            query = QueryTracer.getSqlStatement(statement);

        // Statement-to-query extraction happens before this lock; only writer and chain updates
        // are serialized.
        synchronized (QueryTracer.LOCK) {
            // open writer if not opened yet
            if (this.writer == null) {
                this.openWriter();
                // write root element
                this.flush();
                this.writer.startElement(TRACING_TAG, "");
            }

            // create stack element for future references
            this.pushOperation(query, hash);

            this.writer.startElement(OP_TAG, "");
            this.writeOperationHeader(hash);

            // values must be at least as long as keys, or indexing throws.
            for (int i=0; i < keys.length; i++)
                this.writer.writeAttribute (keys [i], "", values[i]);

            if (query != null)
                this.writer.writeElement(QUERY_TAG, "", query.toString());

            // keep element open, it is closed in endOperation.
        }
    }

    /**
     * Does nothing for a blank message or before any operation has opened the writer, so such
     * messages are dropped.
     */
    private void traceLevel(String message, TraceLevel level, int index) {
        if (StringUtils3.isBlank(message))
            return;

        synchronized (QueryTracer.LOCK) {
            if (this.writer == null)
                return;

            if (level.equals(TraceLevel.SLICE)) {
                this.writer.startElement(SLICE_TAG, "");
                this.writer.writeAttribute("ordinal", "", StringUtils3.intToString(index));
                this.writer.writeText(message);
                this.writer.endElement();
                return;
            }

            String elementName = null;
            // INFO and COMMENTS both map to info; any level not listed here writes nothing.
            if (level.equals(TraceLevel.INFO) || level.equals(TraceLevel.COMMENTS))
                elementName = INFO_TAG;
            else if (level.equals(TraceLevel.ACTION))
                elementName = ACTION_TAG;
            else if (level.equals(TraceLevel.WARNING))
                elementName = WARNING_TAG;

            if (elementName != null)
                this.writer.writeElement(elementName, "", message);
        }
    }

    /**
     * The nested finally blocks close each Column and the Schema element even when a getter
     * throws.
     */
    private void writeSchema(ColumnInfo[] columns){
        try {
            this.writer.startElement("Schema", "");
            for (int i=0; i<columns.length; i++) {
                ColumnInfo info = columns[i];
                this.writer.startElement ("Column", "");
                try {
                    this.writer.writeElement ("TableName",    "", info.getTableName());
                    this.writer.writeElement ("TableAlias",   "", info.getTableAlias());
                    this.writer.writeElement ("ColumnName",   "", info.getColumnName());
                    this.writer.writeElement ("ColumnAlias",  "", info.getColumnAlias());
                } finally {
                    this.writer.endElement ();
                }
            }
        } finally {
            this.writer.endElement ();
        }
    }

    private void writeResultSet(IResultSet rs) throws Exception{

        // Metadata is read before ResultSet is opened, so an exception here leaves no element to
        // close.
        ColumnInfo[] columns = rs.getMetadata ();

        // Only the column schema is written, not row data; a schema failure is rethrown as a plain
        // Exception with its stack trace, after the finally closes ResultSet.
        try {
            this.writer.startElement("ResultSet", "");

            // write keys
            this.writeSchema(columns);
        } catch (Exception ex) {
            throw new  Exception ( "[Tracing info] Getting result set while tracing has been interrupted by exception: " + StringUtils3.stackTraceOf(ex));
        } finally {
            this.writer.endElement();
        }
    }

    private void writeUnsupportedElements(List<Object> childList) throws Exception {
        SqlBuilder builder = SqlBuilder.createBuilder();
        // Skips children already seen (by equals and hashCode), so each distinct element is
        // written once.
        HashSet trackSet = new HashSet();
        String valueStr;
        for (Object child: childList) {
            if (trackSet.contains(child))
                continue;

            trackSet.add(child);
            valueStr = null;
            // The two markers are matched by identity; children of any other type produce no
            // element.
            if (child instanceof SqlExpression)
                valueStr = builder.buildExpr((SqlExpression)child);
            else if (child instanceof SqlTable)
                valueStr = builder.buildTable((SqlTable)child);
            else if (child == OperationMarkers.WHERE_PARTIAL)
                valueStr = "WHERE (partial only)";
            else if (child == OperationMarkers.GROUP_BY_PARTIAL)
                valueStr = "GROUP BY (partial)";
            else if (child instanceof SqlJoin) {
                SqlJoin join = (SqlJoin) child;
                valueStr = builder.buildExpr(join.getCondition());
            }

            if (valueStr != null) {
                // Each element holds the built SQL text and the child's toString form.
                writer.startElement("element", "");
                writer.writeElement("SQL_Clause", "", valueStr);
                writer.writeElement("Object", "", child.toString());
                writer.endElement();
            }
        }

    }
}
