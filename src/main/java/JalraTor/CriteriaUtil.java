package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IDataConnection;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SqlCollection;
import cdata.sql.SqlParser;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.StatementType;
import java.sql.Types;
import java.util.Hashtable;

/**
 * Shared helpers of the statements: parameter lookup and binding, connection property parsing,
 * the metadata kinds fetched in full, and query logging.
 */
public class CriteriaUtil {

    /**
     * True when the QueryFullMetadata option lists the kind, so that one listing covers every
     * object of that kind.
     */
    public static boolean isEnabled(ExtendedDataConnection connection, String kind) {
        String[] values = connection.getStringArrayOption(DbOptions.QueryFullMetadata, null);
        if (values == null || values.length == 0) {
            return false;
        }
        return StringUtils3.indexOf(values, kind) > -1;
    }

    /**
     * True when the ParallelLevel setting (the connection property, else the option) is at most
     * 1, so the connection's queries run one at a time.
     */
    public static boolean forcesSerialExecution(IDataConnection connection) {
        Object level = connection.getConnectionProperty("ParallelLevel");
        if (level == null) {
            level = connection.getDbOption(DbOptions.ParallelLevel);
        }
        try {
            return level != null && StringUtils3.parseIntOr(level.toString(), 2) <= 1;
        } catch (DataFormatException e) {
            return false;
        }
    }

    /**
     * The text of a value written bare into a document: in "word" style a boolean is the word
     * true or false, whatever form the text has ("1", "True"); any other value is left as it is.
     */
    public static String escape(String value, int dataType, String style) throws DataFormatException {
        if (dataType == Types.BOOLEAN && "word".equalsIgnoreCase(style) && value != null) {
            return StringUtils3.parseBoolean(value, false) ? "true" : "false";
        }
        return value;
    }

    /**
     * Finds a parameter by name; a leading "@" on either name is ignored.
     */
    public static QueryParameter findParameter(QueryParameterCollection parameterList, String name) {
        if (parameterList == null || name == null) {
            return null;
        }
        for (int i = 0; i < parameterList.size(); i++) {
            QueryParameter found = parameterList.get(i);
            if (found == null || found.getName() == null) {
                continue;
            }
            int offset = name.startsWith("@") ? 1 : 0;
            if (StringUtils.regionEquals(name, offset, found.getName(), found.getName().startsWith("@") ? 1 : 0)) {
                return found;
            }
        }
        return null;
    }

    public static QueryParameter findParameter(QueryParameterCollection parameterList, SqlValueExpression expr) {
        return findParameter(parameterList, expr.getParameterName());
    }

    /**
     * Binds the parameters of the list into the placeholders of the parsed query by name.
     * Placeholders with no matching parameter keep their value.
     */
    public static void bindParameters(SqlParser parser, QueryParameterCollection parameterList, SourceDataTimeFormats formats) throws Exception {
        if (parser == null || parser.getStatement() == null) {
            return;
        }
        SqlCollection<SqlValueExpression> expressions = parser.getStatement().getParameterList();
        if (expressions == null) {
            return;
        }
        for (SqlValueExpression expr : expressions) {
            if (expr.isParameter()) {
                QueryParameter param = findParameter(parameterList, expr.getParameterName());
                if (param != null) {
                    expr.updateValue(new SqlValue(param.getDataType(), param.getOriginalValue(), formats));
                }
            }
        }
    }

    public static void applyParameters(SqlParser parser, QueryParameterCollection parameterList, SourceDataTimeFormats formats) throws Exception {
        bindParameters(parser, parameterList, formats);
    }

    /**
     * Parses "name=value" pairs separated by ';'. A value may be quoted with ' or " to hold a ';';
     * names and values are trimmed, and a pair without '=' gets an empty value.
     */
    public static Hashtable parse(String text) {
        Hashtable properties = new Hashtable();
        if (text == null) {
            return properties;
        }
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if ((c == '\'' || c == '"') && current.toString().trim().endsWith("=")) {
                quote = c;
            } else if (c == ';') {
                addProperty(properties, current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        addProperty(properties, current.toString());
        return properties;
    }

    public static Hashtable parseProperties(String text) {
        return parse(text);
    }

    private static void addProperty(Hashtable properties, String pair) {
        int eq = pair.indexOf('=');
        String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
        if (name.length() == 0) {
            return;
        }
        properties.put(name, eq < 0 ? "" : pair.substring(eq + 1).trim());
    }

    /**
     * The statement type as SQL names it, for example "SELECT INTO" for SELECT_INTO.
     */
    public static String getStatementTypeName(StatementType type) {
        return type == null ? "UNKNOWN" : type.name().replace('_', ' ');
    }

    /**
     * The query text with its OAuth fields masked, as it may be logged.
     */
    public static String toLogString(SqlParser parser) {
        return new OAuthRequestFilter().transformWithExtras(parser.getOriginal(), "parameter", OAuthRequestFilter.OAUTH_FIELD_NAMES);
    }

    public static void logQuery(ExtendedDataConnection provider, String query, int executionMode) {
        provider.log(2, LogCategory.QUERY, QueryKind.isSchemaOnly(executionMode)
                ? "Executing query for schema: [{0}]" : "Executing query: [{0}]", query);
    }

    /**
     * Logs the time since startTime; a negative row count is left out of the message.
     */
    public static void logQueryTime(ExtendedDataConnection provider, SqlParser parser, int executionMode, long rows, long startTime) {
        long elapsed = System.currentTimeMillis() - startTime;
        String kind = QueryKind.isSchemaOnly(executionMode) ? "Schema query" : "Query";
        if (rows < 0) {
            provider.log(1, LogCategory.QUERY, "{0} executed in {1} ms: [{2}]", kind, elapsed, parser.getOriginal());
        } else {
            provider.log(1, LogCategory.QUERY, "{0} executed in {1} ms, {2} rows affected: [{3}]", kind, elapsed, rows, parser.getOriginal());
        }
    }

    public static void logExecution(ExtendedDataConnection provider, SqlParser parser, int executionMode, long rows, long startTime) {
        logQueryTime(provider, parser, executionMode, rows, startTime);
    }
}
