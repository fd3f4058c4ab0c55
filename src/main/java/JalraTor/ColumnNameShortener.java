/*
 * Shortens table and column names in a SQL statement to a configured maximum length, optionally
 * dropping vowels, while keeping each table's shortened column names unique. The constructor
 * precomputes, per lowercase table name, a map from each original column name or select alias to
 * its short name. That map is seeded from the cached column listing and then from the statement's
 * select list. The inherited SqlModifier traversal then calls modifyTable and modifyColumn, which
 * consult the map and return rebuilt tables and columns. Renamed tables are collected in
 * renamedTables for callers to read afterwards, and the inNonGeneralColumn flag carries state
 * across recursive calls.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ColumnInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlModifier;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

class ColumnNameShortener extends SqlModifier {

    /**
     * Both cases are listed because String.replace is case-sensitive; y counts as a vowel here.
     */
    private static final String[] VOWELS = new String[] { "a", "e", "i", "o", "u", "y", "A", "E", "I", "O", "U", "Y" };

    private boolean keepVowels;

    /**
     * A value of -1 turns off truncation in uniqueName; trimToMaxLength only trims when the value
     * is positive.
     */
    private int maxLength;

    /**
     * Maps a lowercase table name to a map from original column name, or select alias when aliases
     * are used, to the shortened name.
     */
    private Hashtable<String, Hashtable<String, String>> columnAliases;
    private boolean useAliases;

    /**
     * Maps an old lowercase table name to its replacement table; the first rename recorded for a
     * name is kept.
     */
    private Hashtable<String, SqlTable> renamedTables = new Hashtable<String, SqlTable>();
    private String schema;

    /**
     * True while the superclass walks the inside of a column that is not a plain general column,
     * so nested columns are rebuilt without an alias.
     */
    private boolean inNonGeneralColumn = false;

    private boolean trimNames = false;

    public ColumnNameShortener(Hashtable<String, CachedColumns> columnListing, SqlStatement statement, boolean useAliases, String schema, ReplicateContext ctx, boolean trimNames)
            throws ConnectorException {
        this.keepVowels = ctx.keepVowels;
        this.maxLength = ctx.maxColumnLength;
        this.useAliases = useAliases;
        // keepVowels, maxLength and useAliases are read by buildColumnAliases and uniqueName, so
        // they must be assigned before this call.
        this.columnAliases = buildColumnAliases(columnListing, statement);
        this.schema = schema;
        this.trimNames = trimNames;
    }

    public Hashtable<String, SqlTable> getRenamedTables() {
        return renamedTables;
    }

    @Override
    protected SqlTable modifyTable(SqlTable table) throws Exception {
        String name2 = table.getName();
        if (trimNames) {
            name2 = this.trimToMaxLength(name2);

            if (!StringUtils3.equalsIgnoreCase(name2, table.getName())) {
                // This needs to be a map from the old name to the new name
                String oldName = table.getName().toLowerCase();
                if (!this.renamedTables.containsKey(oldName)) {
                    // Only add the new name if we haven't already
                    SqlTable newName = SqlTable.createBuilder(null, this.schema, name2).setAlias(null).setJoin(null).setNestedJoin(null).setQuery(null)
                            .setTableValueFunction(null).build();
                    renamedTables.put(oldName, newName);
                }
            }
        }

        // With aliases in use, or for a table with no catalog or schema whose name did not change,
        // the default handling applies; otherwise the table is rebuilt under this.schema with no
        // catalog.
        if (useAliases || (StringUtils3.isNullOrEmpty(table.getCatalog()) && StringUtils3.isNullOrEmpty(table.getSchema()) && StringUtils3.equalsIgnoreCase(name2, table.getName()))) {
            return super.modifyTable(table);
        }

        // The joined table and the nested join are rewritten recursively first, since the rebuilt
        // table takes them as finished values.
        SqlJoin join = table.getJoin();
        if (join != null) {
            SqlTable newJoinTable = modifyTable(join.getTable());

            join = new SqlJoin(join.getJoinType(), newJoinTable, join.getCondition(), join.isEach(), join.hasOuter());
        }

        SqlTable nestedJoin = table.getNestedJoin();
        if (nestedJoin != null) {
            nestedJoin = modifyTable(nestedJoin);
        }

        // The two branches differ only in whether the original alias is carried over.
        if (table.hasAlias()) {
            return SqlTable.createBuilder(null, this.schema, name2).setAlias(table.getAlias()).setJoin(join).setNestedJoin(nestedJoin).setQuery(table.getQuery())
                    .setTableValueFunction(table.getTableValueFunction()).build();
        } else {
            return SqlTable.createBuilder(null, this.schema, name2).setAlias(null).setJoin(join).setNestedJoin(nestedJoin).setQuery(table.getQuery())
                    .setTableValueFunction(table.getTableValueFunction()).build();
        }
    }

    @Override
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
        // Only plain named columns are renamed; wildcards and other column kinds fall to the
        // default handling below.
        if (column instanceof SqlGeneralColumn && !(column instanceof SqlWildcardColumn)) {
            String name = null;

            if (column.hasAlias() && useAliases) {
                name = column.getAlias();
            } else {
                name = column.getColumnName();
            }

            String tableName = StringUtils3.toLower(column.getTableName());

            // An unqualified column is looked up under the statement's main table, which is the
            // same key buildColumnAliases used for it.
            if (StringUtils3.isNullOrEmpty(tableName)) {
                tableName = statement.getTableName().toLowerCase();
            }

            if (columnAliases.containsKey(tableName)) {
                Hashtable<String, String> columnAlias = columnAliases.get(tableName);

                // The lookup uses the same name the map was keyed by: the alias when name was
                // taken from the alias.
                if (columnAlias.containsKey(name)) {
                    name = columnAlias.get(name);
                }
            }

            // With aliases, a column whose alias already equals the short name is returned as is.
            // In the select list the column keeps its real name and gets the short name as its
            // alias; elsewhere the alias is dropped. For example, with maxLength 10 and vowels
            // dropped, the alias customer_address maps to cstmr_ddr, so the select-list column
            // keeps its name and is aliased cstmr_ddr.
            if (useAliases) {
                if (StringUtils3.equalsIgnoreCase(column.getAlias(), name)) {
                    return column;
                } else if (this.clause == CLAUSE_TYPE.COLUMNS && !this.inNonGeneralColumn) {
                    return new SqlGeneralColumn(column.getTable(), column.getColumnName(), name, column.getValueExpr());
                } else {
                    return new SqlGeneralColumn(column.getTable(), column.getColumnName(), column.getValueExpr());
                }
            } else {
                // Without aliases, the short name replaces the column name itself and the column's
                // table name is trimmed as well; the original alias is kept only in the select
                // list.
                SqlTable trimTableName = this.trimTableName(column.getTable());

                if (this.clause == CLAUSE_TYPE.COLUMNS && !this.inNonGeneralColumn) {
                    return new SqlGeneralColumn(trimTableName, name, column.getAlias(), column.getValueExpr());
                } else {
                    return new SqlGeneralColumn(trimTableName, name, column.getValueExpr());
                }
            }
        } else {
            // The previous flag value is saved and restored so that nested non-general columns
            // unwind correctly and general columns outside them are unaffected.
            boolean wasInNonGeneralColumn = this.inNonGeneralColumn;
            this.inNonGeneralColumn = true;
            SqlColumn r = super.modifyColumn(column);
            this.inNonGeneralColumn = wasInNonGeneralColumn;
            return r;
        }
    }

    /**
     * Builds the alias maps in two passes. The first pass names every listed column of each cached
     * table in listing order, and each new name joins the used list so later ones avoid it. The
     * second pass walks the select list. The first time a table key appears, its used list is
     * seeded with the short names already in its map, so select-list names never collide with
     * listing names.
     */
    private Hashtable<String, Hashtable<String, String>> buildColumnAliases(Hashtable<String, CachedColumns> columnInfo, SqlStatement statement)
            throws ConnectorException {
        Hashtable<String, Hashtable<String, String>> newColumnInfo = new Hashtable<String, Hashtable<String, String>>();
        if (columnInfo != null && columnInfo.size() > 0) {
            for (Enumeration<String> en = columnInfo.keys(); en.hasMoreElements();) {
                String key = en.nextElement();
                CachedColumns columns = columnInfo.get(key);
                ArrayList<String> columnNames = new ArrayList<String>();
                Hashtable<String, String> aliasMap = new Hashtable<String, String>();
                // Tables from the listing get an alias map but no tables entry, so the select-list
                // pass reuses that map and seeds its used names from it.
                newColumnInfo.put(key, aliasMap);

                for (int x = 0; x < columns.size(); x++) {
                    ColumnInfo column = columns.getColumn(x);

                    String newName = uniqueName(columnNames, column.getColumnName(), this.maxLength, this.keepVowels);
                    columnNames.add(newName);

                    aliasMap.put(column.getColumnName(), newName);
                }
            }
        }

        Hashtable<String, ArrayList<String>> tables = new Hashtable<String, ArrayList<String>>();
        SqlCollection expressions = statement.getColumns();
        for (int x = 0; x < expressions.size(); x++) {
            SqlColumn column = (SqlColumn) expressions.get(x);
            if (column instanceof SqlGeneralColumn && !(column instanceof SqlWildcardColumn)) {
                ArrayList<String> columnNames = null;
                Hashtable<String, String> aliasMap = null;

                String tableName = column.getTableName();
                String key = null;
                if (StringUtils3.isNullOrEmpty(tableName)) {
                    key = statement.getTableName().toLowerCase();
                } else {
                    key = tableName.toLowerCase();
                }

                if (tables.containsKey(key)) {
                    columnNames = tables.get(key);
                    aliasMap = newColumnInfo.get(key);
                } else {
                    columnNames = new ArrayList<String>();
                    tables.put(key, columnNames);
                    aliasMap = newColumnInfo.get(key);
                    if (aliasMap == null) {
                        aliasMap = new Hashtable<String, String>();
                        newColumnInfo.put(key, aliasMap);
                    } else {
                        columnNames.addAll(aliasMap.values());
                    }
                }

                // Each aliased column gets a fresh unique name; a repeated alias replaces its
                // earlier mapping.
                if (column.hasAlias() && useAliases) {
                    String newName = uniqueName(columnNames, column.getAlias(), this.maxLength, this.keepVowels);
                    columnNames.add(newName);
                    aliasMap.put(column.getAlias(), newName);
                } else {
                    // A column name is mapped only once, so a duplicate, or a column already named
                    // from the listing, keeps its first short name.
                    if (!aliasMap.containsKey(column.getColumnName())) { // we haven't already mapped the column
                        // we want to search columnNames for the column name
                        String newName = uniqueName(columnNames, column.getColumnName(), this.maxLength, this.keepVowels);
                        columnNames.add(newName);
                        aliasMap.put(column.getColumnName(), newName);
                    }
                }
            }
        }

        return newColumnInfo;
    }

    /**
     * Trims only when trimNames is set, maxLength is positive and the name is at least that long,
     * and keeps the last underscore suffix when it fits. For example, with maxLength 10,
     * customer_orders (15 characters) keeps _orders (7) plus three leading characters, giving
     * cus_orders. Without an underscore, or with a longer suffix, the name is cut to its first
     * maxLength characters.
     */
    private String trimToMaxLength(String name) {
        String name2 = name;
        if (trimNames && this.maxLength > 0 && name2.length() >= this.maxLength) {
            if (name.lastIndexOf('_') > 0 && name.length() - name.lastIndexOf('_') <= this.maxLength) {
                String temp = name.substring(0, name.lastIndexOf('_'));
                String temp2 = name.substring(name.lastIndexOf('_'));
                name2 = temp.substring(0, this.maxLength - temp2.length()) + temp2;
            } else
                name2 = name.substring(0, this.maxLength);
        }
        return name2;
    }

    /**
     * Unlike modifyTable, this keeps the catalog and schema, and it returns the same object when
     * the table is null or its trimmed name is unchanged.
     */
    private SqlTable trimTableName(SqlTable table) {
        SqlTable newTable = table;
        if (table != null) {
            String tableName = this.trimToMaxLength(table.getName());
            if (!StringUtils3.equalsIgnoreCase(tableName, table.getName())) {
                if (table.hasAlias()) {
                    newTable = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), tableName).setAlias(table.getAlias()).setJoin(table.getJoin())
                            .setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).build();
                } else {
                    newTable = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), tableName).setAlias(null).setJoin(table.getJoin())
                            .setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).build();
                }
            }
        }
        return newTable;
    }

    /**
     * Returns a name not yet in usedNames, compared without regard to case. With a limit, the name
     * first keeps one spare character. While it clashes, the base loses one more character per
     * round and the digit suffixes that fit the freed space are tried. For example, with maxLength
     * 5 and vowels dropped, address becomes ddrss, then ddrs; if ddrs is taken, the base shrinks
     * to ddr and ddr0 is returned when free.
     */
    private static String uniqueName(ArrayList<String> usedNames, String name, int maxLength, boolean keepVowels) throws ConnectorException {
        String newName = name;

        if (!keepVowels) {
            // * Remove vowels from name
            for (String vowel : VOWELS) {
                newName = newName.replace(vowel, "");
            }
        }

        // * Trim name down to above max minus 1
        // we need to compensate for numbers appended to the end at the end of this method
        if (maxLength != -1 && newName.length() > maxLength - 1) {
            newName = newName.substring(0, maxLength - 1);
        }

        // * Continue to truncate while name is used
        if (maxLength == -1) {
            // Without a limit, the untruncated base gets a growing counter, base0, base1 and so
            // on, until one is free.
            String base = newName;
            for (int y = 0; containsName(usedNames, newName); y++) {
                newName = base + y;
            }
            return newName;
        }
        int index = maxLength - 1;
        // Each round shortens the base by one more character and tries digit suffixes that fit in
        // the freed space.
        while (containsName(usedNames, newName)) {
            if (index > 0) {
                index--;
                newName = newName.substring(0, Math.min(index, newName.length()));
            } else {
                // Thrown once the base cannot shrink any further, naming the original column.
                throw ErrorFactory4.create("CacheSqlModified", "The column [{0}] could not be trimmed to the max column size without conflicting with other columns", new Object[] { name });
            }
            // substringing the first x characters risks excluding the distinguishing end characters,
            // so only use a max of the remaining characters for the distinguishing number
            for (int y = 0; (maxLength - 1 - index) >= (y + "").length(); y++) {
                if (!containsName(usedNames, newName + y)) {
                    newName += y;
                    return newName;
                }
            }
        }
        return newName;
    }

    /**
     * A case-insensitive linear scan, so names that differ only in case count as clashes.
     */
    private static boolean containsName(ArrayList<String> usedNames, String name) {
        for (int x = 0; x < usedNames.size(); x++) {
            if (StringUtils3.equalsIgnoreCase(name, usedNames.get(x))) {
                return true;
            }
        }
        return false;
    }
}
