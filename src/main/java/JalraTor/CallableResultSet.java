/*
 * Wraps a CallableStatement, executes it, and exposes its result sets one at a time along with its
 * output parameters. The constructor runs execute(), then either wraps the first result set in a
 * DbQueryResultSet or records the update count. It also builds the output-parameter list from
 * every non-input QueryParameter. Row navigation and value reads go to the current
 * DbQueryResultSet, and nextResult() moves to the statement's next result. When output values are
 * read depends on the ParseSettings mode: MODE_NONE reads them from the statement on each request,
 * MODE_BASIC at construction, MODE_EXTENDED on the first nextResult() call, and MODE_STRICT or
 * MODE_LEGACY once the results run out.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IMultipleResultSet;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.ISPResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SpParameterInfo;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CallableResultSet implements IMultipleResultSet, IResultSet, ISPResultSet {
   
    protected CallableStatement statement = null;
    private ParseSettings mode;
    /**
     * Null when the current result is an update count or the results are exhausted; the navigation
     * methods then return false.
     */
    private DbQueryResultSet currentResult = null;
    /**
     * Stays -1 until an update count is seen; getRowsAffected returns it only while no result set
     * is current.
     */
    private int rowsAffected = -1;
    private JdbcDataAccess context;
    /**
     * Applied to each DbQueryResultSet created, including those opened later by nextResult.
     */
    private boolean streaming = true;
    private SpParameterInfo[] outputParams;
    private DataTypeConverter converter = null;
    /**
     * Created only when the mode is not MODE_NONE, and keyed by the parameter names taken from
     * buildParameterInfo.
     */
    private HashMap<String, Object> outputValues;
    
    public CallableResultSet(CallableStatement statement, QueryParameterCollection parameters, JdbcDataAccess parent) throws Exception {
        this.statement = statement;
        this.context = parent;
        this.mode = context.getSchemaModel();
        boolean hasResults = false;
        int rows = -1;
        ResultSet rs = null;
        // execute() returns true when the first result is a result set, and false for an update
        // count or no result.
        hasResults = statement.execute();
        if(hasResults){
            rs = statement.getResultSet();            
        }
        else {   
            rows = statement.getUpdateCount();
        }
        
        if(hasResults) {
            currentResult = new DbQueryResultSet(null, rs, -1, context);
            currentResult.setEnabled(streaming);
        }
        else {
            rowsAffected = rows;
        }

        // Ordinals are 1-based positions in the parameter collection, which getOutParameterValue
        // uses to read values from the statement.
        this.outputParams = buildParameterInfo(parameters);
        // Value conversion uses the connection's client converter where one exists, otherwise the default
        // converter.
        if(context != null && context.dataConnection instanceof PropertyTableConnection)
            converter = ((PropertyTableConnection)context.dataConnection).getClientConverter();
        else
            converter = DataTypeConverter.defaultInstance;
        
        if(this.mode.mode != ParseSettings.MODE_NONE){
            outputValues = new HashMap<String, Object>(10);
            // load output values
            if(this.mode.mode == ParseSettings.MODE_BASIC && this.outputParams.length > 0) {
                for(SpParameterInfo p : this.outputParams){
                    this.outputValues.put(p.getParameterName(), this.context.getOutParameterValue(this.statement, p.getOrdinal()));
                }
            }           
        }
    }
    
    public void setStreaming(boolean streaming) {
        // The flag is kept so that results opened later by nextResult get the same setting.
        this.streaming = streaming;
        currentResult.setEnabled(streaming);
    }
    
    @Override
    public boolean previous() throws Exception {
        try {
            if (currentResult == null)
                return false;
            return currentResult.previous();
        }
        catch(Exception e) {
            // Any failure is rethrown as a ConnectorException carrying the message from
            // ErrorMessages.
            throw new ConnectorException("RealMultipleResultSet", ErrorMessages.getMessage(e));
        }
    }
    
    @Override
    public boolean next() throws Exception{
        try {
            if (currentResult == null)
                return false;
            return currentResult.next();
        }
        catch(Exception e) {
            throw new ConnectorException("RealMultipleResultSet", ErrorMessages.getMessage(e));
        }
    }
    
    @Override
    public boolean absolute(int row) throws Exception {
        try {
            if (currentResult == null)
                return false;
            return currentResult.absolute(row);
        }
        catch(Exception e) {
            throw new ConnectorException("RealMultipleResultSet", ErrorMessages.getMessage(e));
        }
    }
        
    @Override
    public void close() throws Exception {
        if (currentResult != null)
            currentResult.close();
        // An error while closing the statement is dropped, so close() still finishes after the
        // result set was closed.
        if (statement != null) {
            try {
                statement.close();
            } 
            catch(Exception e) {
                
            }
        }
    }
    
    @Override
    public ColumnInfo[] getMetadata() throws Exception {
        try {
            if (currentResult == null)
                return null;
            
            return currentResult.getMetadata();
        }
        catch(Exception e) {
            throw new ConnectorException("RealMultipleResultSet", ErrorMessages.getMessage(e));
        }
    }
    
    @Override
    public Object getValue(int columnNumber) throws Exception {
        return currentResult.getValue(columnNumber);
    }
    
    @Override
    public Object getValue(int column, int sqlType) throws Exception {
        return currentResult.getValue(column, sqlType);
    }
    
    @Override
    public int getColumnCount() {
        if (currentResult != null)
            return currentResult.getColumnCount();
        return 0;
    }
    
    @Override
    public int getRowsAffected() throws Exception {
        // A current result set reports its own count; otherwise this is the last update count, or
        // -1 if there was none.
        if (currentResult != null)
           return currentResult.getRowsAffected();
        return rowsAffected;
    }

    @Override
    public void addNextPageWatcher(INextPageWatcher nextPageWatcher){}

    @Override
    public boolean nextResult() throws Exception {
        // extended mode buffers the output values on the first call
        if(this.mode.mode == ParseSettings.MODE_EXTENDED && this.outputParams.length > 0 && this.outputValues.size() == 0){
            for(SpParameterInfo p : this.outputParams){
                this.outputValues.put(p.getParameterName(), this.context.getOutParameterValue(this.statement, p.getOrdinal()));
            }
        }
        
        // MODE_LEGACY leaves the previous result set open, while the other modes close it before
        // advancing.
        if(this.mode.mode != ParseSettings.MODE_LEGACY && currentResult != null){
            this.currentResult.close();
        }
        if(this.statement.getMoreResults()){
            this.currentResult = new DbQueryResultSet(null, this.statement.getResultSet(), -1, this.context);
            currentResult.setEnabled(streaming); 
        }
        else{
            this.currentResult = null;
            
            // With no result set left, STRICT and LEGACY modes load the output values, and any
            // later call overwrites them with fresh reads.
            if((this.mode.mode == ParseSettings.MODE_STRICT || this.mode.mode == ParseSettings.MODE_LEGACY) && this.outputParams.length > 0) {
                for(SpParameterInfo p : this.outputParams){
                    this.outputValues.put(p.getParameterName(), this.context.getOutParameterValue(this.statement, p.getOrdinal()));
                }
            } 
        }
        // Example: after a result set comes an UPDATE of 3 rows. The first call finds
        // getMoreResults false and a count of 3, stores 3 and returns true. The next call sees -1
        // and returns false.
        int count = this.statement.getUpdateCount();
        
        if(this.currentResult == null && count > -1){
                this.rowsAffected = count;
                return true;
        }
        else if(this.currentResult != null)
            return true;
        
        return false;
        
    }
    
    /* ISPResultSet */
    
    @Override
    public boolean isSPResult(){
        // True only when the current DbQueryResultSet itself implements ISPResultSet; a null
        // result gives false.
        if(currentResult != null && currentResult instanceof ISPResultSet)
            return true;
        return false;
    }
    
    @Override
    public SpParameterInfo[] getOutputParameters(){
        return this.outputParams;
    }
    
    @Override
    public Object getOutputValue(String parameterName, int javaType) throws Exception {
        Object value = null;
        
        // MODE_NONE keeps no cache, so it reads the value from the statement for the first
        // parameter matching by StringUtils3.isSameName; an unknown name converts null.
        if(mode.mode == ParseSettings.MODE_NONE) {
            for(int i = 0; i < this.outputParams.length; i++) {
                if(StringUtils3.isSameName(parameterName, this.outputParams[i].getParameterName())) {
                    value = this.context.getOutParameterValue(this.statement, this.outputParams[i].getOrdinal());
                    break;
                }
            }
        }
        else {
            // Other modes look the name up in the map, so a name that has not been loaded yet
            // gives null.
            value = this.outputValues.get(parameterName);
        }
        return convertValue(value, javaType);
    }

    @Override
    public Object getReturnValue(int javaType) throws Exception {
        Object value = null;
        
        if(mode.mode == ParseSettings.MODE_NONE){
            // Parameter type 3 marks the return value; this mode checks only the first output
            // parameter and reads ordinal 1.
            if(this.outputParams.length > 0){
                if(this.outputParams[0].getParamType() == 3) 
                    value = this.context.getOutParameterValue(this.statement, 1);
            }
        }
        else{
            // Cached modes take the first parameter of type 3, wherever it sits in the list.
            for(int i = 0; i < this.outputParams.length; i++){
                if(this.outputParams[i].getParamType() == 3){
                    value = this.outputValues.get(this.outputParams[i].getParameterName());
                    break;
                }
            }
        }
        
        return convertValue(value, javaType);
    }
    
    /**
     * Keeps each parameter whose direction is not 0 and uses its 1-based position as the ordinal;
     * for params [in, out, inout] the ordinals are 2 and 3.
     */
    private SpParameterInfo[] buildParameterInfo(QueryParameterCollection params){
        List<SpParameterInfo> paramsList = new ArrayList<SpParameterInfo>();
        
        if(params != null){
            QueryParameter p;
            String name;
            for (int i = 0; i < params.size(); i++) {
                p = params.get(i);
                // non-input parameters should be defined as parameters
                if (p.getDirection() != 0) {
                    name = p.getName();
                    int type = p.getDataType();
                    // column size will store the precision, decimal digits should contain the scale
                    paramsList.add(new SpParameterInfo(i + 1,
                            name,
                            null,
                            null,
                            null,
                            name,
                            p.getDirection(),
                            type,
                            2000,
                            2000,
                            JdbcTypes.getDefaultDecimalDigits(type),
                            true,
                            false,
                            JdbcDataAccess.getTypeNameLower(type),
                            null,
                            null));
                }
            }
        }
        if(paramsList.size() > 0){
            return paramsList.toArray(new SpParameterInfo[paramsList.size()]);
        }
        
        // Returns an empty array rather than null, so callers can read its length directly.
        return new SpParameterInfo[0];
    }
    
    /**
     * Dates become DateTimeValue first. CHAR and VARCHAR targets get the string form, -99 returns
     * the value unconverted, and any other target goes through a string round trip using the
     * type's default scale.
     */
    protected Object convertValue(Object value, int target) throws Exception {
        if(value instanceof Date){
            value = new DateTimeValue(((Date)value));
        }
        // convert non string values to string equivalent and than to target type
        if(target != Types.CHAR && target != Types.VARCHAR){
            if(target != -99) {
                String str = converter.convertToString(value);
                value = converter.convertToObject(str, target, JdbcTypes.getDefaultDecimalDigits(target));
            }
        }
        else {
            value = converter.convertToString(value);
        }
        return value;
    }
}
