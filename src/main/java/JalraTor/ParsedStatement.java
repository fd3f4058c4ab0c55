package JalraTor;

import cdata.sql.MetaInfo;
import cdata.sql.QueryParameter;

/**
 * A statement prepared by a data provider: the provider's statement object, the columns it
 * returns and the parameters it takes.
 */
final class ParsedStatement {
    private final boolean resultSet;
    private Object statement;
    private MetaInfo[] columns = new MetaInfo[0];
    private QueryParameter[] parameters = new QueryParameter[0];

    /**
     * @param resultSet whether running the statement gives rows, as a SELECT does, rather than
     *                  an update count
     */
    public ParsedStatement(boolean resultSet) {
        this.resultSet = resultSet;
    }

    public boolean hasResultSet() {
        return resultSet;
    }

    public Object getStatement() {
        return statement;
    }

    public void setStatement(Object statement) {
        this.statement = statement;
    }

    public MetaInfo[] getColumns() {
        return columns;
    }

    public void setMetaInfos(MetaInfo[] columns) {
        this.columns = columns != null ? columns : new MetaInfo[0];
    }

    public QueryParameter[] getParameters() {
        return parameters;
    }

    public void setParameters(QueryParameter[] parameters) {
        this.parameters = parameters != null ? parameters : new QueryParameter[0];
    }
}
