/*
 * Holds stored-procedure parameter descriptions as an AbstractColumnList of SpParameterInfo
 * entries, looked up by position or by name. Each field getter comes in two forms, suffixed 2 for
 * an index and 3 for a name, and each casts what getAt or getByName returns. compare puts null
 * entries first and then orders by parameter name, or by procedure name and then ordinal when sort
 * mode 2 is set. setParameters replaces the whole list, and getParamList and buildDefinition
 * render it as CREATE PROCEDURE text, using the name given to setProcedureName.
 */
package JalraTor;

import cdata.sql.SpParameterInfo;

import java.util.Arrays;
import java.util.List;

public class ProcedureParameters extends AbstractColumnList {

    /**
     * Direction codes compared against getParamType; getParamList renders any other value as
     * INOUT.
     */
    public static final int TYPE_IN = 1;
    public static final int TYPE_OUT = 2;

    /**
     * 2 sorts by procedure then ordinal; the default 1, or any other value, sorts by parameter
     * name.
     */
    private int sortMode = 1;
    /**
     * Set only through setProcedureName, never from the entries; if it is never set,
     * buildDefinition writes "null".
     */
    private String procedureName;

    /**
     * Starts with no parameters.
     */
    public ProcedureParameters() {
        super(new cdata.sql.SpParameterInfo[0]);
    }

    public ProcedureParameters(SpParameterInfo[] spInfo){
        super(spInfo);
    }

    /**
     * Returns the entry itself; lookup failures surface as ConnectorException.
     */
    public SpParameterInfo getParameter(int parameterIndex) throws ConnectorException{
        return (SpParameterInfo) getAt(parameterIndex);
    }

    public SpParameterInfo getParameter(String parameterName) throws ConnectorException{
        return (SpParameterInfo) getByName(parameterName);
    }

    public String getId2(int parameterIndex) throws ConnectorException{
        return ((SpParameterInfo) getAt(parameterIndex)).getId();
    }

    public String getId3(String parameterName) throws ConnectorException{
        return ((SpParameterInfo) getByName(parameterName)).getId();
    }

    public String getCatalogName2(int parameterIndex) throws ConnectorException{
        return ((SpParameterInfo) getAt(parameterIndex)).getCatalogName();
    }

    public String getCatalogName3(String parameterName) throws ConnectorException{
        return ((SpParameterInfo) getByName(parameterName)).getCatalogName();
    }

    public String getSchemaName2(int parameterIndex) throws ConnectorException{
        return ((SpParameterInfo) getAt(parameterIndex)).getSchemaName();
    }

    public String getSchemaName3(String parameterName) throws ConnectorException{
        return ((SpParameterInfo) getByName(parameterName)).getSchemaName();
    }

    public String getProcedureName2(int parameterIndex) throws ConnectorException{
        return ((SpParameterInfo) getAt(parameterIndex)).getProcedureName();
    }

    public String getProcedureName3(String parameterName) throws ConnectorException{
        return ((SpParameterInfo) getByName(parameterName)).getProcedureName();
    }

    public String getParameterName2(int parameterIndex) throws ConnectorException{
        return ((SpParameterInfo) getAt(parameterIndex)).getParameterName();
    }

    public String getParameterName3(String parameterName) throws ConnectorException{
        return ((SpParameterInfo) getByName(parameterName)).getParameterName();
    }

    public int getDataType2(int parameterIndex) throws ConnectorException{
        return ((SpParameterInfo) getAt(parameterIndex)).getDataType();
    }

    public int getDataType3(String parameterName) throws ConnectorException{
        return ((SpParameterInfo) getByName(parameterName)).getDataType();
    }

    public String getDataTypeName2(int parameterIndex) throws ConnectorException{
        return ((SpParameterInfo) getAt(parameterIndex)).getDataTypeName();
    }

    public String getDataTypeName3(String parameterName) throws ConnectorException{
        return ((SpParameterInfo) getByName(parameterName)).getDataTypeName();
    }

    public int getColumnSize2(int parameterIndex) throws ConnectorException{
        return ((SpParameterInfo) getAt(parameterIndex)).getColumnSize();
    }

    public int getColumnSize3(String parameterName) throws ConnectorException{
        return ((SpParameterInfo) getByName(parameterName)).getColumnSize();
    }

    public String getDescription2(int parameterIndex) throws ConnectorException{
        return ((SpParameterInfo) getAt(parameterIndex)).getDescription();
    }

    public String getDescription3(String parameterName) throws ConnectorException{
        return ((SpParameterInfo) getByName(parameterName)).getDescription();
    }

    /**
     * Unlike the other getters, these keep one name and are overloaded on index or name.
     */
    public boolean isNullable(int parameterIndex) throws ConnectorException{
        return ((SpParameterInfo) getAt(parameterIndex)).getIsNullable();
    }

    public boolean isNullable(String parameterName) throws ConnectorException{
        return ((SpParameterInfo) getByName(parameterName)).getIsNullable();
    }

    public int getParamType2(int parameterIndex) throws ConnectorException{
        return ((SpParameterInfo) getAt(parameterIndex)).getParamType();
    }

    public int getParamType3(String parameterName) throws ConnectorException{
        return ((SpParameterInfo) getByName(parameterName)).getParamType();
    }

    public int getOrdinal2(int parameterIndex) throws ConnectorException{
        return ((SpParameterInfo) getAt(parameterIndex)).getOrdinal();
    }

    public int getOrdinal3(String parameterName) throws ConnectorException{
        return ((SpParameterInfo) getByName(parameterName)).getOrdinal();
    }

    public int getScale2(int parameterIndex) throws ConnectorException{
        return ((SpParameterInfo) getAt(parameterIndex)).getScale();
    }

    public int getScale3(String parameterName) throws ConnectorException{
        return ((SpParameterInfo) getByName(parameterName)).getScale();
    }

    @Override
    public String getExtraInfo(int parameterIndex, String name) throws ConnectorException{
        return ((SpParameterInfo) getAt(parameterIndex)).getExtraInfo(name);
    }

    @Override
    public String getExtraInfo(String parameterName, String name) throws ConnectorException{
        return ((SpParameterInfo) getByName(parameterName)).getExtraInfo(name);
    }

    /**
     * Returns every extra-info name of the entry at the index.
     */
    @Override
    public String[] listExtraInfoNames(int parameterIndex, String name) throws ConnectorException{
        return ((SpParameterInfo) getAt(parameterIndex)).listExtraInfoNames();
    }

    @Override
    public String[] listExtraInfoNames(String parameterName) throws ConnectorException{
        return ((SpParameterInfo) getByName(parameterName)).listExtraInfoNames();
    }

    public int compareParameters(SpParameterInfo param1, SpParameterInfo param2) {
        int ret = 0;
        if(param1 == null){
            if(param2 == null)
                ret = 0;
            else
                ret = -1;
        } else if (param2 == null) {
            ret = 1;
        } else if(sortMode == 2) {
            ret = compareStrings(param1.getProcedureName(), param2.getProcedureName());
            if (ret == 0) {
                ret = param1.getOrdinal() - param2.getOrdinal();
            }
        } else {
            ret = compareStrings(param1.getParameterName(), param2.getParameterName());
        }

        return ret;
    }

    /**
     * Matches the field label with StringUtils3.equalsIgnoreCase. Direction yields the param type
     * as text, such as "2", and an unrecognized label falls back to the procedure name.
     */
    protected String getFieldByName(SpParameterInfo parameter, String fieldName) {
        if (StringUtils3.equalsIgnoreCase("CatalogName", fieldName))
            return parameter.getCatalogName();
        else if (StringUtils3.equalsIgnoreCase("SchemaName", fieldName))
            return parameter.getSchemaName();
        else if (StringUtils3.equalsIgnoreCase("ProcedureName", fieldName))
            return parameter.getProcedureName();
        else if (StringUtils3.equalsIgnoreCase("ColumnName", fieldName))
            return parameter.getParameterName();
        else if (StringUtils3.equalsIgnoreCase("Direction", fieldName))
            return parameter.getParamType() + "";

        return parameter.getProcedureName();
    }

    /**
     * Treats the field name as a parameter name with no procedure filter, so the result is the
     * first parameter with that name, or -1.
     */
    public int getFieldIndexByName(String fieldName) {
        return findParameterIndex((String) null, fieldName);
    }

    public int findParameterIndex(String procedureName, String parameterName) {
        int ret = -1;
        try {
            for(int i = 0; i < size(); i++){
                SpParameterInfo pi = (SpParameterInfo) getAt(i);
                boolean isMatch = true;

                if(!(StringUtils3.isNullOrEmpty(procedureName) || procedureName.equalsIgnoreCase(pi.getProcedureName())))
                    isMatch = false;
                else if(!(parameterName != null && parameterName.equalsIgnoreCase(pi.getParameterName())))
                    isMatch = false;

                if(isMatch){
                    ret = i;
                    break;
                }
            }
        } catch(Exception e){
            // Do nothing.
        }
        return ret;
    }

    /**
     * Builds a new array on each call, holding the same entry objects.
     */
    public SpParameterInfo[] toArray() {
        return columns.toArray(new SpParameterInfo[columns.size()]);
    }

    /**
     * A fixed-size list backed by a fresh array, so add fails and set does not reach the stored
     * entries.
     */
    public List<SpParameterInfo> getList() {
        return Arrays.asList(toArray());
    }

    public void setSortMode(int sortMode) {this.sortMode = sortMode;}

    protected String getNameOf(SpParameterInfo parameter) {
        return parameter.getParameterName();
    }

    /**
     * When the list is not empty, the message also names the procedure of entry 0; an empty list
     * gets the shorter message.
     */
    @Override
    protected void throwInvalidIndex(int parameterIndex) throws ConnectorException{
        ConnectorException ce;
        if(size() > 0)
            ce = new ConnectorException("ConnectorException", ErrorFactory4.format("Invalid parameter index [{0}] for procedure '{1}'.", parameterIndex, getProcedureName2(0)));
        else
            ce = new ConnectorException("ConnectorException", ErrorFactory4.format("Invalid parameter index [{0}].", parameterIndex));

        throw ce;
    }

    @Override
    protected void throwInvalidName(String parameterName) throws ConnectorException{
        ConnectorException ce;
        if(size() > 0)
            ce = new ConnectorException("ConnectorException", ErrorFactory4.format("Invalid parameter name '{0}' for procedure '{1}'", parameterName, getProcedureName2(0)));
        else
            ce = new ConnectorException("ConnectorException", ErrorFactory4.format("Invalid parameter name '{0}'.", parameterName));

        throw ce;
    }

    /**
     * getNamedPart and getColumnName route the base class's untyped hooks to getFieldByName and
     * getNameOf.
     */
    @Override
    protected String getNamedPart(Object o, String fieldName){
        return getFieldByName((SpParameterInfo)o, fieldName);

    }

    @Override
    protected String getColumnName(Object o){
        return getNameOf((SpParameterInfo)o);

    }

    @Override
    public int compare(Object o1, Object o2){
        return compareParameters((SpParameterInfo)o1, (SpParameterInfo)o2);
    }

    public void setProcedureName(String procedureName) {
        this.procedureName = procedureName;
    }

    /**
     * Replaces the parameters, so that one list can describe one procedure after another.
     */
    public void setParameters(SpParameterInfo[] parameters) {
        // A null array leaves the list empty; reindex runs in both cases once the contents have
        // changed.
        columns.clear();
        if (parameters != null) {
            columns.addAll(Arrays.asList(parameters));
        }
        reindex();
    }

    /**
     * The parameters as a routine declares them, in list order: "IN id int, OUT total varchar".
     * TYPE_IN is IN, TYPE_OUT is OUT and any other direction INOUT.
     */
    public String getParamList() {
        StringBuilder sb = new StringBuilder();
        for (Object item : columns) {
            SpParameterInfo parameter = (SpParameterInfo) item;
            if (sb.length() > 0) {
                sb.append(", ");
            }
            int type = parameter.getParamType();
            sb.append(type == TYPE_IN ? "IN" : type == TYPE_OUT ? "OUT" : "INOUT");
            // Names and type names are appended as stored, with no quoting or escaping.
            sb.append(' ').append(parameter.getParameterName()).append(' ').append(parameter.getDataTypeName());
        }
        return sb.toString();
    }

    /**
     * The CREATE PROCEDURE text of the procedure set last, with its parameters and an empty body.
     */
    public String buildDefinition() {
        // For example, with procedure name AddOrder and a single IN parameter id of type int, the
        // result is "CREATE PROCEDURE AddOrder(IN id int)" followed by CRLF, "BEGIN ", CRLF and "
        // END".
        return "CREATE PROCEDURE " + procedureName + "(" + getParamList() + ")\r\nBEGIN \r\n END";
    }
}
