/*
 * Inlines query parameters into SQL text. The text is tokenized, each parameter token is replaced
 * by its value as a literal, and the pieces between parameters are copied through unchanged.
 * Parameters are looked up by name first and then by position, and positions count only '?'
 * tokens.
 */
package JalraTor;

import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;

public class ParameterResolver {
  public String inlineParameters(String text, QueryParameterCollection parameters) throws ConnectorException {
    SqlTokenizer sqlTokenizer = new SqlTokenizer(text);
    StringBuilder sb = new StringBuilder();
    {

      int paramIndex = 1;
      // With no parameters, the text is returned as is, without tokenizing.
      if(parameters == null || parameters.size() <= 0)
        return text;

      while(!sqlTokenizer.EOF()) {
        try {
          SqlToken sqlToken = sqlTokenizer.NextToken();

          //remap parameters
          if (sqlToken.IsParameter()) {
            QueryParameter queryParameter = null;
            String paramName = sqlToken.Value;
            queryParameter = findParameter(paramIndex, paramName, parameters);
            // Only '?' advances the position, so in "a = ? AND b = @x AND c = ?" the two markers
            // take positions 1 and 2.
            if (StringUtils3.areEqual("?", paramName))
              paramIndex++;
            int paramStartIndex = sqlToken.Value.length();
            String curText = sqlTokenizer.GetStatementText();

            // The text since the last mark ends with the parameter token, so dropping its length
            // leaves the SQL that precedes it.
            String sql = curText.substring(0, curText.length() - paramStartIndex);
            sb.append(sql);
            sb.append(formatValue(queryParameter));
            // Keep the whitespace that followed the parameter in the original text.
            if(sb.length() > 0 && sqlTokenizer.currentPosition() < text.length() && Character.isWhitespace(text.charAt(sqlTokenizer.currentPosition())))
              sb.append(" ");
            // Moves the mark past the parameter so the next slice starts after it.
            sqlTokenizer.MarkStart();
          }
        }
        catch (Exception e) {
          // Any failure while handling a token, including a parameter that findParameter cannot
          // find, is rethrown as a Resolver ConnectorException.
          throw new ConnectorException("Resolver", e.getMessage(), e);
        }
      }

      // Appends the text after the last parameter.
      sb.append(sqlTokenizer.GetStatementText());
      return sb.toString();
    }
  }

  /**
   * Formats parameters values
   *
   * @param parameter Parameter to format
   * @throws ConnectorException
   */
  protected String formatValue(QueryParameter parameter) throws ConnectorException {
    String paramValue = parameter.getValueAsString();
    // A null value becomes the unquoted NULL keyword.
    if(paramValue == null)
      return "NULL";

    if(isQuotedType(parameter.getDataType())) {
      StringBuilder stringBuilder = new StringBuilder(paramValue.length() + 2);
      stringBuilder.append("'");
      // Embedded quotes are doubled, so O'Brien becomes 'O''Brien'.
      stringBuilder.append(paramValue.replace("'", "''"));
      stringBuilder.append("'");
      return stringBuilder.toString();
    }

    return paramValue;
  }

  /**
   * Character, date, time and timestamp types are quoted; every other type, numbers included, is
   * inlined as its raw string.
   */
  protected boolean isQuotedType(int type) {

    switch (type) {

      case java.sql.Types.CHAR:
      case java.sql.Types.VARCHAR:
      case java.sql.Types.LONGVARCHAR:
      case java.sql.Types.NCHAR:
      case java.sql.Types.NVARCHAR:
      case java.sql.Types.LONGNVARCHAR:
      case java.sql.Types.DATE:
      case java.sql.Types.TIME:
      case java.sql.Types.TIMESTAMP:
        return true;
      default:
        return false;

    }
  }

  /**
   * Tries to find parameter in collection first by name and if not found by index.
   *
   * @param index      Parameter index.
   * @param paramName  Name of the parameter.
   * @param parameters Parameters collection
   * @return Parameter
   * @throws ConnectorException Parameter not found in collection
   */
  public static QueryParameter findParameter(int index, String paramName, QueryParameterCollection parameters) throws ConnectorException {
    // firstly try to find by name
    if(paramName != null) {
      for (QueryParameter parameter : parameters) {
        String name = parameter.getName();
        // A leading @ is ignored on both sides, so the token @id matches a parameter named id, and
        // the token id matches @id.
        if(StringUtils3.equalsFrom(paramName, (paramName.startsWith("@") ? 1 : 0), name, (name.startsWith("@") ? 1 : 0)))
          return parameter;
      }
    }

    //try to find by index
    for (QueryParameter parameter : parameters) {
      String name = parameter.getName();
      // Positional lookup matches a parameter whose name, without a leading @, is the decimal
      // index, such as 2 or @2.
      if(StringUtils3.equalsFrom(name, (name.startsWith("@") ? 1 : 0), index + "", 0))
        return parameter;
    }

    throw new ConnectorException("Resolver", ErrorFactory4.format("Parameter {0} was not found in the parameter collection.", index));
  }

}
