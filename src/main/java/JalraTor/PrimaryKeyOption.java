package JalraTor;

import cdata.sql.SqlParser;
import cdata.sql.SqlTokenizer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds PrimaryKeyIdentifiers rules: per-table key lists plus one optional "*" list used for all
 * other tables.
 */
public class PrimaryKeyOption {
  private final String defaultCatalog;
  private final String defaultSchema;
  private String [] wildcardKeys;
  private HashMap<String, String[]> keysByName;

  public PrimaryKeyOption(String defaultCatalog, String defaultSchema) {
    this.defaultCatalog = defaultCatalog;
    this.defaultSchema = defaultSchema;
    wildcardKeys = null;
    keysByName = new HashMap<String, String [] >();
  }

  /** 
   * Finds the fallback primary key fields for the given table.
   * 
   * @param catalog the catalog name, or null.
   * @param schema the schema name, or null.
   * @param table the table name.
   * 
   * @return a list of one or more column names, or null if none are found.
   * <b>Note</b>: This method does not return a copy. Consumers of this method 
   *             should not modify the returned array. 
   */
  public String [] findKeys(String catalog, String schema, String table) {
    String normalizedName = buildKey(catalog, schema, table);
    // An exact catalog, schema and table match wins over the wildcard list, which may itself be
    // null.
    if (keysByName.containsKey(normalizedName)) {
      return keysByName.get(normalizedName);
    } 
    return wildcardKeys;
  }
  
  /**
   * Parses rules of the form "[catalog.][schema.]table = col1, col2" or "* = col", separated by
   * semicolons; null or empty input leaves the state unchanged.
   */
  public void parseOption(String identifiersOption) throws ConnectorException {
    if (StringUtils3.isNullOrEmpty(identifiersOption)) {
      return;
    }
    
    try {
      SqlTokenizer tok = new SqlTokenizer(identifiersOption);
      
      boolean needSemicolon = false;
      while (!tok.EOF()) {
        // An empty lookahead token is treated as a semicolon separator and resets the separator
        // check.
        if (tok.LookaheadToken2().IsEmpty()) {
          tok.NextToken();
          needSemicolon = false;
          continue;
        }
        
        if (needSemicolon) {
          throw new ConnectorException("Core", "PrimaryKeyIdentifiers must have semicolons between rules");
        }
        
        //Extract the catalog, schema and table name from the rule. 
        // Or if *, clear it, as the generic fallback. 
        String [] tname = null;
        
        ArrayList keys = new ArrayList();
        
        // This is not a real identifier, and should remain unquoted.  
        // Quoting it allows consumers to force it as a key.
          
        if (tok.LookaheadToken2().equals("*") 
           && !tok.LookaheadToken2().WasQuoted) {
          // Only one "*" rule is allowed; a second one is rejected.
          if (wildcardKeys != null) {
            throw new ConnectorException("Core", "PrimaryKeyIdentifiers cannot contain multiple star entries");
          }
          tok.NextToken();
        } else {
          tname = SqlParser.parseTable(tok, null).getParts();
          if (tname.length > 3) {
            throw new ConnectorException("Core", "PrimaryKeyIdentifiers table pattern [" 
                + StringUtils3.join(".", tname) + "] must have one of these forms: "
                + "catalog.schema.table schema.table table");
          }
          
          // Missing parts are filled from the connection defaults; for example "t" with defaults c
          // and s becomes c.s.t.
          if (StringUtils3.isNullOrEmpty(tname [0])) {
            tname [0] = defaultCatalog;
          }
          if (StringUtils3.isNullOrEmpty(tname [1])) {
            tname [1] = defaultSchema;
          }
          
          if (StringUtils3.isNullOrEmpty(tname [2])) {
            throw new ConnectorException("Core", "PrimaryKeyIdentifiers table pattern [" 
                + StringUtils3.join(".", tname) + "] must have a table name");
          }
          
          // Checked after the defaults are filled in, so this fails only when the connection has
          // no catalog either.
          if (StringUtils3.isNullOrEmpty(tname [0])) {
            throw new ConnectorException("Core", "PrimaryKeyIdentifiers table pattern [" 
                + StringUtils3.join(".", tname) + "] must have a catalog because"
                + " the connection does not have one");
          }
          
          if (StringUtils3.isNullOrEmpty(tname [1])) {
            throw new ConnectorException("Core", "PrimaryKeyIdentifiers table pattern [" 
                + StringUtils3.join(".", tname) + "] must have a schema because"
                + " the connection does not have one");
          }
        }
        tok.EnsureNextToken("=");
        
        boolean seenOne = false;
        // Reads keys until the next separator or end of input; an empty key list is accepted.
        while (!tok.EOF() && !tok.LookaheadToken2().IsEmpty())   {
            if (seenOne) {
              tok.EnsureNextToken(",");
            }
            seenOne = true;
            
            String value = tok.NextIdentifier().Value;
            // Repeating a column within one rule is rejected.
            if (keys.contains(value)) {
              throw new ConnectorException("Core", "PrimaryKeyIdentifiers table has duplicate key [" 
                  + value + "]");
            }
            keys.add(value);
        }
        
        String [] keyValue = (String []) keys.toArray(new String[keys.size()]);
        
        if (tname == null) {
          wildcardKeys = keyValue;
        } else {
          // Stored under the same newline-joined form buildKey produces, so findKeys can match it;
          // a later rule for the same table replaces an earlier one.
          keysByName.put(StringUtils3.join("\n", tname), keyValue);
        }
        needSemicolon = true;
      }
    } catch (ConnectorException e3) {
      // Rethrown as is so rule errors keep their own messages; other failures are wrapped below.
      throw e3;
    } catch (Exception e4) {
      throw new ConnectorException("Core", "Could not process PrimaryKeyIdentifiers option: " 
          + StringUtils3.getErrorMessage(e4), e4);
    }
  }
  
  private String buildKey(String catalog, String schema, String table) {
    // Null parts become "null" in the key, so these lookups never match a rule, whose parts are
    // filled from the defaults or rejected.
    return catalog + "\n" + schema + "\n" + table;
  }
}
