/*
 * Rewrites column references in a parsed SQL statement so each column name is shortened: vowels
 * can be stripped, then the name is cut to fit a length limit and made unique within its table
 * with numeric suffixes. modifyColumn caches each result in normalizedNames, so repeated
 * references to one column get the same name and new names are checked against earlier ones.
 * Subquery columns are cloned and rewritten by the same generator.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

import java.util.Enumeration;
import java.util.Hashtable;

class AliasGenerator extends SqlModifier {
  private static final String[] VOWELS = new String[] { "a", "e", "i", "o", "u", "y", "A", "E", "I", "O", "U", "Y"};
  private boolean removeVowels;
  private int maxLength;
  /**
   * Maps the lowercased key "resolved table full name[column]" to the generated name; it serves as
   * the cache and as the set of names already taken per table.
   */
  private Hashtable<String, String> normalizedNames;

  public AliasGenerator() throws ConnectorException {
    this.normalizedNames = new Hashtable<String, String>();
  }

  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  public void setRemoveVowels(boolean removeVowels) {
    this.removeVowels = removeVowels;
  }

  @Override
  protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
    if (column instanceof SqlGeneralColumn) {
      SqlTable table = column.getTable();
      SqlTable resolvedTable = this.statement.getResolvedTable(table == null ? null : table.getName());
      String columnName = column.getColumnName();
      // Because the key is lowercased, references that differ only in case share one entry; for
      // example, full name T and column Name give the key t[name].
      String key = StringUtils3.toLower(resolvedTable.getFullName() + "[" + columnName + "]");
      String normalizedName;
      // A cache hit returns the earlier name, so a column is never compared with its own entry and
      // renamed a second time.
      if (this.normalizedNames.containsKey(key)) {
        normalizedName = this.normalizedNames.get(key);
      } else {
        normalizedName = normalizeName(this.normalizedNames, resolvedTable, columnName, this.maxLength, this.removeVowels);
        this.normalizedNames.put(key, normalizedName);
      }

      SqlGeneralColumn newColumn;
      // Columns in the select list keep their alias; references elsewhere, such as in conditions,
      // are rebuilt without one.
      if (this.statement.getColumns().indexOf(column) > -1) {
        newColumn = new SqlGeneralColumn(column.getTable(), normalizedName, column.getAlias(), column.getValueExpr());
      } else {
        newColumn = new SqlGeneralColumn(column.getTable(), normalizedName, column.getValueExpr());
      }

      return newColumn;
    } else {
      SqlQueryStatement subQuery;
      if (column instanceof SqlSubQueryColumn) {
        subQuery = (SqlQueryStatement) ((SqlSubQueryExpression) column.getExpr()).getQuery().clone();
        // The clone is rewritten; if modify reports no change, the original column is returned
        // untouched.
        if (this.modify(new SqlParser(subQuery))) {
          return new SqlSubQueryColumn(column.getAlias(), new SqlSubQueryExpression(subQuery));
        } else {
          return column;
        }
      } else {
        return super.modifyColumn(column);
      }
    }
  }

  public static String normalizeName(Hashtable<String, String> names, SqlTable table, String columnName, int maxLength, boolean removeVowels) throws Exception {
    String name = columnName;
    String[] vowelsCopy = VOWELS;
    int vowelsCopyLength = vowelsCopy.length;
    for (int i = 0; i < vowelsCopyLength; i++) {
      String vowel = vowelsCopy[i];
      // When removeVowels is false the loop leaves the name unchanged.
      if (removeVowels) {
        name = name.replace(vowel, "");
      }
    }

    // A limit of -1 turns off both truncation and the conflict check, so only vowel removal
    // applies.
    if (maxLength != -1) {
      // Names are cut to one less than the limit; for example, a limit of 5 turns Customer into
      // Cust.
      --maxLength;
      if (maxLength > 0 && name.length() > maxLength) {
        name = name.substring(0, maxLength);
      }

      // Example with a limit of 5: if Cust is taken, the prefix Cus is tried with one-digit
      // suffixes, Cus0 to Cus9. After that the prefix Cu is tried with up to two digits.
      if (hasNameConflict(names, table, name)) {
        name = resolveNameConflict(names, table, name, maxLength);
        if (name == null) {
          // This is reached when resolveNameConflict has shortened the prefix to nothing without
          // finding a free name.
          throw ErrorFactory4.create("ColumnNameNormalizer", "Cannot resolve the conflicted column [{0}]", new Object[] { columnName});
        }
      }
    }

    return name;
  }

  private static boolean hasNameConflict(Hashtable<String, String> names, SqlTable table, String name) {
    if (names != null) {
      String tablePrefix = StringUtils3.normalizeCase(table.getFullName() + "[");
      Enumeration keys = names.keys();

      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        // A match counts only for names stored under the same table. The key must start with the
        // table prefix (ignoring case) and have text after it.
        if (StringUtils3.equalsIgnoreCase(name, names.get(key)) && key.length() > tablePrefix.length() && StringUtils3.equalsIgnoreCase(tablePrefix, key.substring(0, tablePrefix.length()))) {
          return true;
        }
      }
    }

    return false;
  }

  // Drops the last character and tries numeric suffixes that still fit; retries with a shorter prefix.
  private static String resolveNameConflict(Hashtable<String, String> names, SqlTable table, String name, int maxLength) throws Exception {
    String prefix;
    // An empty name means every shorter prefix has already been tried.
    if (StringUtils3.isNullOrEmpty(name)) {
      return null;
    } else {
      prefix = name.substring(0, name.length() - 1);

      // A suffix is accepted only if prefix plus digits stays within the limit. With an empty
      // prefix and a limit of 2, the suffixes 0 through 99 are tried.
      for (int suffix = 0; (suffix + "").length() <= maxLength - prefix.length(); ++suffix) {
        if (!hasNameConflict(names, table, prefix + suffix)) {
          return prefix + suffix;
        }
      }

      return resolveNameConflict(names, table, prefix, maxLength);
    }
  }
}
