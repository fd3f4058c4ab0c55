package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;

/**
 * This is a quoted identifier dialect for object names like catalog, table, column etc.
 * Note, the implementation does not imply what parentheses or quote char will be used.
 */

public class QuotedIdentifierDialect extends Dialect {
  /**
   * Identifiers are wrapped in double quotes.
   */
  private static final RebuildOptions rebuildOptions = new RebuildOptions("\"%s\"", "?", true,
                                                                         false, true, false, false);

  /**
   * Inserts additional quotes in a name where a quote char is used in it.
   * Instead of one quote we will insert two adjacent quotes.
   *
   * @param value       Value to be corrected.
   * @param openQuote   Identifier open quotation marks.
   * @param closeQuote  Identifier close quotation marks.
   * @return The corrected value.
   */
  @Override
  public String encodeIdentifier(String value, String openQuote, String closeQuote) {
    if (StringUtils3.isNullOrEmpty(value)) {
      return value;
    }
    else if (
        (null != openQuote && 0 == openQuote.length()) ||
        (null != closeQuote && 0 == closeQuote.length())
    ) {
      return value;
    }

    // If both quotations are not specified use the common one.
    if (null == openQuote || null == closeQuote) {
      openQuote = "\"";
      closeQuote = "\"";
    }

    // Only the close quote is doubled, so a value like a"b becomes a""b; the open quote is never
    // used.
    char quotes = openQuote.charAt(0);
    char quote = closeQuote.charAt(0);
    StringBuilder builder = new StringBuilder();

    for (int i = 0; i < value.length(); i++) {
      char current = value.charAt(i);

      // Insert an additional quote.
      if (current == quote) {
        builder.append(current);
      }
      // Append the current character to the result.
      builder.append(current);
    }

    // Return the patched value.
    return builder.toString();
  }

  /**
   * Builds the constraint part of the CREATE TABLE statement.
   *
   * @param columnDefinitions Metadata for the columns that will represent the new table
   * @return The constraint part of the CREATE TABLE statement
   *
   * @throws Exception
   */
  @Override
  public String buildTableConstraint(SqlCollection<SqlColumnDefinition> columnDefinitions) throws Exception {
    StringBuilder key = new StringBuilder();

    for (SqlColumnDefinition column : columnDefinitions) {
      // Key columns are joined in order, e.g. PRIMARY KEY("a", "b") ENABLED; when there are no
      // keys, the base dialect decides the constraint.
      if (column.IsKey) {
        if (0 < key.length()) {
          key.append(", ");
        }

        key.append(quoteIdentifier(column.ColumnName));
      }
    }

    if (0 < key.length()) {
      key.insert(0, "PRIMARY KEY(");
      key.append(")");
      key.append(" ENABLED");

      return key.toString();
    }

    return super.buildTableConstraint(columnDefinitions);
  }

  /**
   * Encodes and quotes the given identifier.
   * Identifier and its quote chars are escaped by additional two adjacent quotes.
   *
   * @param identifier Original name of the object identifier.
   *
   * @return Identifier having encoded name inside additional quotes.
   */
  private String quoteIdentifier(String identifier) {
    return rebuildOptions.quoteIdentifierWithDot(encodeIdentifier(identifier, "\"", "\""));
  }
}
