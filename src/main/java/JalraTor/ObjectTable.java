/*
 * Maps catalog, schema, table, procedure and function metadata onto rows of one cache table,
 * telling the five kinds apart by the ObjectType column. The constructor declares the fourteen
 * columns and builds, for each kind, a select, a delete and an insert template. The build methods
 * copy a template's table and base criteria into a fresh statement, add optional name filters
 * joined with AND, and wrap the result in a QueryExecutor. Insert templates are handed out as
 * parsers whose @p placeholders the caller binds. The read methods turn rows of a kind's select
 * back into info objects, reading columns by position in that select's column order.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ComparisonType;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Every kind shares the same backing table. A row's kind is the literal written into ObjectType by
 * its insert template and required by its select and delete criteria, so "CATALOG", "SCHEMA",
 * "TABLE", "PROCEDURE" and "FUNCTION" must stay identical across the three templates of a kind.
 */
class ObjectTable extends CacheTable {
    /**
     * Column-name constants are used both to declare the columns and to build criteria, so
     * renaming one changes both the schema and every filter on it.
     */
    public static final String TABLE_NAME = "sys_metadata_objects";
    public static final String INDEX_COLUMN = "Index";
    public static final String CATALOG_NAME = "CatalogName";
    public static final String SCHEMA_NAME = "SchemaName";
    public static final String NAME = "Name";
    public static final String TYPE = "Type";
    public static final String PROPERTIES = "Properties";
    public static final String REMARK = "Remark";
    public static final String IS_HIDDEN = "IsHidden";
    public static final String DESCRIPTION = "Description";
    public static final String EXTRA_INFO = "ExtraInfo";
    public static final String OBJECT_TYPE = "ObjectType";
    public static final String CREATE_TIME = "CreateTime";
    public static final String VERSION = "Version";
    public static final String EDITION = "Edition";

    /**
     * Select templates are built once. The build methods read their table, columns, criteria and
     * order-by into a new statement instead of changing them, so the templates serve every later
     * call.
     */
    private final SqlSelectStatement catalogSelect;
    private final SqlSelectStatement schemaSelect;
    private final SqlSelectStatement tableSelect;
    private final SqlSelectStatement procedureSelect;
    private final SqlSelectStatement functionSelect;

    /**
     * Delete templates whose only criteria is the ObjectType filter of their kind.
     */
    private final SqlDeleteStatement catalogDelete;
    private final SqlDeleteStatement schemaDelete;
    private final SqlDeleteStatement tableDelete;
    private final SqlDeleteStatement procedureDelete;
    private final SqlDeleteStatement functionDelete;

    private final SqlInsertStatement catalogInsert;
    private final SqlInsertStatement schemaInsert;
    private final SqlInsertStatement tableInsert;
    private final SqlInsertStatement procedureInsert;
    private final SqlInsertStatement functionInsert;

    public ObjectTable(SqlTable backingTable) {
        // The 14 passed here equals the number of columns added just below, so keep the two in
        // step when a column is added or removed.
        this.initialize(backingTable, 14);
        // The read methods do not depend on this declaration order, since they read by position in
        // each select's own column list.
        this.columns.add(this.createColumn(INDEX_COLUMN, "INTEGER", "10"));
        this.columns.add(this.createColumn(CATALOG_NAME, "VARCHAR", "512"));
        this.columns.add(this.createColumn(SCHEMA_NAME, "VARCHAR", "512"));
        this.columns.add(this.createColumn(NAME, "VARCHAR", "512"));
        this.columns.add(this.createColumn(TYPE, "VARCHAR", "50"));
        this.columns.add(this.createColumn(PROPERTIES, "VARCHAR", "512"));
        this.columns.add(this.createColumn(REMARK, "TEXT", "5000"));
        this.columns.add(this.createColumn(IS_HIDDEN, "BIT", "5"));
        this.columns.add(this.createColumn(DESCRIPTION, "TEXT", "5000"));
        this.columns.add(this.createColumn(EXTRA_INFO, "TEXT", "10000"));
        this.columns.add(this.createColumn(OBJECT_TYPE, "VARCHAR", "50"));
        this.columns.add(this.createColumn(CREATE_TIME, "TIMESTAMP", null));
        this.columns.add(this.createColumn(VERSION, "VARCHAR", "50"));
        this.columns.add(this.createColumn(EDITION, "VARCHAR", "50"));
        // Catalog rows are selected with CreateTime first, then Name and ExtraInfo, filtered to
        // ObjectType = CATALOG and ordered by Index. readCatalogs reads positions 0 to 2 in
        // exactly this order.
        this.catalogSelect = this.createSelect(new String[]{CREATE_TIME, NAME, EXTRA_INFO, OBJECT_TYPE}, new String[]{OBJECT_TYPE}, new String[]{"CATALOG"}, new String[]{INDEX_COLUMN});
        this.catalogDelete = this.createDelete(new String[]{OBJECT_TYPE}, new String[]{"CATALOG"});
        // Placeholders are numbered over the variable values only, skipping the literal: @p0 is
        // Index, @p1 Name, @p2 ExtraInfo and @p3 CreateTime. ObjectType, Version and Edition come
        // from the template itself.
        this.catalogInsert = this.createInsert(new String[]{INDEX_COLUMN, NAME, EXTRA_INFO, OBJECT_TYPE, CREATE_TIME, VERSION, EDITION}, new Object[]{new SqlValueExpression("@p0"), new SqlValueExpression("@p1"), new SqlValueExpression("@p2"), "CATALOG", new SqlValueExpression("@p3"), this.versionValue, this.editionValue});
        this.schemaSelect = this.createSelect(new String[]{CREATE_TIME, CATALOG_NAME, NAME, EXTRA_INFO, OBJECT_TYPE}, new String[]{OBJECT_TYPE}, new String[]{"SCHEMA"}, new String[]{INDEX_COLUMN});
        this.schemaDelete = this.createDelete(new String[]{OBJECT_TYPE}, new String[]{"SCHEMA"});
        // Here @p0 is Index, @p1 CatalogName, @p2 Name, @p3 ExtraInfo and @p4 CreateTime.
        this.schemaInsert = this.createInsert(new String[]{INDEX_COLUMN, CATALOG_NAME, NAME, EXTRA_INFO, OBJECT_TYPE, CREATE_TIME, VERSION, EDITION}, new Object[]{new SqlValueExpression("@p0"), new SqlValueExpression("@p1"), new SqlValueExpression("@p2"), new SqlValueExpression("@p3"), "SCHEMA", new SqlValueExpression("@p4"), this.versionValue, this.editionValue});
        // The ten selected columns fix readTables' positions: 0 CreateTime, 1 CatalogName, 2
        // SchemaName, 3 Name, 4 Type, 5 Properties, 6 Remark, 7 IsHidden, 8 ExtraInfo. ObjectType
        // at 9 is selected but not read.
        this.tableSelect = this.createSelect(new String[]{CREATE_TIME, CATALOG_NAME, SCHEMA_NAME, NAME, TYPE, PROPERTIES, REMARK, IS_HIDDEN, EXTRA_INFO, OBJECT_TYPE}, new String[]{OBJECT_TYPE}, new Object[]{"TABLE"}, new String[]{INDEX_COLUMN});
        this.tableDelete = this.createDelete(new String[]{OBJECT_TYPE}, new Object[]{"TABLE"});
        // @p0 Index through @p8 ExtraInfo follow column order, then @p9 CreateTime comes after the
        // TABLE literal.
        this.tableInsert = this.createInsert(new String[]{INDEX_COLUMN, CATALOG_NAME, SCHEMA_NAME, NAME, TYPE, PROPERTIES, REMARK, IS_HIDDEN, EXTRA_INFO, OBJECT_TYPE, CREATE_TIME, VERSION, EDITION}, new Object[]{new SqlValueExpression("@p0"), new SqlValueExpression("@p1"), new SqlValueExpression("@p2"), new SqlValueExpression("@p3"), new SqlValueExpression("@p4"), new SqlValueExpression("@p5"), new SqlValueExpression("@p6"), new SqlValueExpression("@p7"), new SqlValueExpression("@p8"), "TABLE", new SqlValueExpression("@p9"), this.versionValue, this.editionValue});
        // Procedures and functions select the same seven columns, read as 0 CreateTime, 1
        // CatalogName, 2 SchemaName, 3 Name, 4 Type, 5 Description, 6 ExtraInfo. Properties,
        // Remark and IsHidden are not written or read for these kinds.
        this.procedureSelect = this.createSelect(new String[]{CREATE_TIME, CATALOG_NAME, SCHEMA_NAME, NAME, TYPE, DESCRIPTION, EXTRA_INFO}, new String[]{OBJECT_TYPE}, new Object[]{"PROCEDURE"}, new String[]{INDEX_COLUMN});
        this.procedureDelete = this.createDelete(new String[]{OBJECT_TYPE}, new Object[]{"PROCEDURE"});
        // @p0 Index, @p1 CatalogName, @p2 SchemaName, @p3 Name, @p4 Type, @p5 Description, @p6
        // ExtraInfo, @p7 CreateTime; functionInsert below uses the same numbering.
        this.procedureInsert = this.createInsert(new String[]{INDEX_COLUMN, CATALOG_NAME, SCHEMA_NAME, NAME, TYPE, DESCRIPTION, EXTRA_INFO, OBJECT_TYPE, CREATE_TIME, VERSION, EDITION}, new Object[]{new SqlValueExpression("@p0"), new SqlValueExpression("@p1"), new SqlValueExpression("@p2"), new SqlValueExpression("@p3"), new SqlValueExpression("@p4"), new SqlValueExpression("@p5"), new SqlValueExpression("@p6"), "PROCEDURE", new SqlValueExpression("@p7"), this.versionValue, this.editionValue});
        this.functionSelect = this.createSelect(new String[]{CREATE_TIME, CATALOG_NAME, SCHEMA_NAME, NAME, TYPE, DESCRIPTION, EXTRA_INFO}, new String[]{OBJECT_TYPE}, new Object[]{"FUNCTION"}, new String[]{INDEX_COLUMN});
        this.functionDelete = this.createDelete(new String[]{OBJECT_TYPE}, new Object[]{"FUNCTION"});
        this.functionInsert = this.createInsert(new String[]{INDEX_COLUMN, CATALOG_NAME, SCHEMA_NAME, NAME, TYPE, DESCRIPTION, EXTRA_INFO, OBJECT_TYPE, CREATE_TIME, VERSION, EDITION}, new Object[]{new SqlValueExpression("@p0"), new SqlValueExpression("@p1"), new SqlValueExpression("@p2"), new SqlValueExpression("@p3"), new SqlValueExpression("@p4"), new SqlValueExpression("@p5"), new SqlValueExpression("@p6"), "FUNCTION", new SqlValueExpression("@p7"), this.versionValue, this.editionValue});
    }

    /**
     * Catalogs take no filters, so the stored template is wrapped directly with an empty parameter
     * collection.
     */
    public QueryExecutor buildCatalogQuery() {
        return new QueryExecutor(new SqlParser(this.catalogSelect), new QueryParameterCollection(0));
    }

    public QueryExecutor buildSchemaQuery(String catalogName) {
        // A new statement is assembled instead of editing schemaSelect, so the added catalog
        // filter does not stay on the shared template for later calls.
        SqlSelectStatement select = new SqlSelectStatement(null);
        select.setTable(this.schemaSelect.getTable());
        select.setColumns(this.schemaSelect.getColumns());
        QueryParameterCollection parameters = new QueryParameterCollection();
        List conditions = new ArrayList<>();
        // This method skips a null template criteria, so joinConditions only receives conditions
        // that are present.
        if (this.schemaSelect.getCriteria() != null) {
            conditions.add(this.schemaSelect.getCriteria());
        }
        if (catalogName != null) {
            // The placeholder @CatalogName and the parameter name "CatalogName" must match for the
            // value to bind.
            conditions.add(new SqlCriteria(new SqlGeneralColumn(CATALOG_NAME), ComparisonType.EQUAL, new SqlValueExpression("@CatalogName")));
            parameters.add(new QueryParameter("CatalogName", catalogName));
        }
        // joinConditions combines the collected criteria with AND. With no catalog filter, the
        // list holds just the template's ObjectType criteria.
        select.setCriteria(SqlUtilities.joinConditions(conditions, SqlLogicalOperator.And));
        select.setOrderBy(this.schemaSelect.getOrderBy());
        // The collected parameters go through bindParameters together with the statement before
        // being handed to the executor.
        return new QueryExecutor(new SqlParser(select), this.bindParameters(select, parameters));
    }

    public QueryExecutor buildTableQuery(String catalogName, String schemaName, String tableName, String[] objectTypes) {
        SqlSelectStatement select = new SqlSelectStatement(null);
        select.setTable(this.tableSelect.getTable());
        select.setColumns(this.tableSelect.getColumns());
        QueryParameterCollection parameters = new QueryParameterCollection();
        List conditions = new ArrayList<>();
        // The template criteria restricting rows to ObjectType TABLE goes first.
        conditions.add(this.tableSelect.getCriteria());
        if (catalogName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(CATALOG_NAME), ComparisonType.EQUAL, new SqlValueExpression("@CatalogName")));
            parameters.add(new QueryParameter("CatalogName", catalogName));
        }
        if (schemaName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(SCHEMA_NAME), ComparisonType.EQUAL, new SqlValueExpression("@SchemaName")));
            parameters.add(new QueryParameter("SchemaName", schemaName));
        }
        if (tableName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(NAME), ComparisonType.EQUAL, new SqlValueExpression("@Name")));
            // NAME is "Name", matching the @Name placeholder above.
            parameters.add(new QueryParameter(NAME, tableName));
        }
        // objectTypes filters the Type column, not ObjectType. A null or empty array adds no Type
        // filter, so every TABLE row passes.
        if (objectTypes != null && objectTypes.length != 0) {
            // One type uses a plain equality on @Type. More types use numbered @Type0, @Type1 and
            // so on in an IN list, with one parameter per array entry.
            if (objectTypes.length == 1) {
                conditions.add(new SqlCriteria(new SqlGeneralColumn("Type"), ComparisonType.EQUAL, new SqlValueExpression("@Type")));
                parameters.add(new QueryParameter("Type", objectTypes[0]));
            }
            else {
                SqlExpression[] expressions = new SqlExpression[objectTypes.length];
                for (int i = 0; i < objectTypes.length; ++i) {
                    expressions[i] = new SqlValueExpression("@Type" + i);
                    parameters.add(new QueryParameter("Type" + i, objectTypes[i]));
                }
                // Entry i of objectTypes binds to placeholder @Type followed by i, so the IN list
                // keeps the array's order.
                conditions.add(new SqlCriteria(new SqlGeneralColumn("Type"), ComparisonType.IN, new SqlExpressionList(expressions)));
            }
        }
        select.setCriteria(SqlUtilities.joinConditions(conditions, SqlLogicalOperator.And));
        select.setOrderBy(this.tableSelect.getOrderBy());
        return new QueryExecutor(new SqlParser(select), this.bindParameters(select, parameters));
    }

    /**
     * Unlike buildTableQuery, filter values are placed into the statement as string literals, so
     * the executor gets an empty parameter collection. Null arguments add no filter.
     */
    public QueryExecutor buildProcedureQuery(String catalogName, String schemaName, String procedureName) {
        SqlSelectStatement select = new SqlSelectStatement(null);
        select.setTable(this.procedureSelect.getTable());
        select.setColumns(this.procedureSelect.getColumns());
        List conditions = new ArrayList<>();
        conditions.add(this.procedureSelect.getCriteria());
        if (catalogName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(CATALOG_NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, catalogName)));
        }
        if (schemaName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(SCHEMA_NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, schemaName)));
        }
        if (procedureName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, procedureName)));
        }
        select.setCriteria(SqlUtilities.joinConditions(conditions, SqlLogicalOperator.And));
        select.setOrderBy(this.procedureSelect.getOrderBy());
        // Nothing is bound here, because the name values are already written into the criteria.
        return new QueryExecutor(new SqlParser(select), new QueryParameterCollection(0));
    }

    /**
     * Same shape as buildProcedureQuery, applied to FUNCTION rows.
     */
    public QueryExecutor buildFunctionQuery(String catalogName, String schemaName, String functionName) {
        SqlSelectStatement select = new SqlSelectStatement(null);
        select.setTable(this.functionSelect.getTable());
        select.setColumns(this.functionSelect.getColumns());
        List conditions = new ArrayList<>();
        conditions.add(this.functionSelect.getCriteria());
        if (catalogName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(CATALOG_NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, catalogName)));
        }
        if (schemaName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(SCHEMA_NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, schemaName)));
        }
        if (functionName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, functionName)));
        }
        select.setCriteria(SqlUtilities.joinConditions(conditions, SqlLogicalOperator.And));
        select.setOrderBy(this.functionSelect.getOrderBy());
        return new QueryExecutor(new SqlParser(select), new QueryParameterCollection(0));
    }

    /**
     * Removes every CATALOG row, using the stored template unchanged.
     */
    public QueryExecutor buildCatalogDelete() {
        return new QueryExecutor(new SqlParser(this.catalogDelete), new QueryParameterCollection());
    }

    /**
     * Removes SCHEMA rows: all of them when catalogName is null, otherwise only those of that
     * catalog, with the name embedded as a literal.
     */
    public QueryExecutor buildSchemaDelete(String catalogName) {
        SqlDeleteStatement delete = new SqlDeleteStatement(null);
        delete.setTable(this.schemaDelete.getTable());
        List conditions = new ArrayList<>();
        // The template's ObjectType criteria is listed first and ANDed with the rest, keeping the
        // delete within SCHEMA rows.
        conditions.add(this.schemaDelete.getCriteria());
        if (catalogName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(CATALOG_NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, catalogName)));
        }
        delete.setCriteria(SqlUtilities.joinConditions(conditions, SqlLogicalOperator.And));
        return new QueryExecutor(new SqlParser(delete), new QueryParameterCollection());
    }

    /**
     * Deletes TABLE rows that match every non-null argument. The Type filter follows the same rule
     * as buildTableQuery (equality for one value, IN list for several) but uses literal values.
     * When every argument is null, or objectTypes is empty and the rest are null, only the TABLE
     * filter remains and all table rows are removed.
     */
    public QueryExecutor buildTableDelete(String catalogName, String schemaName, String tableName, String[] objectTypes) {
        SqlDeleteStatement delete = new SqlDeleteStatement(null);
        delete.setTable(this.tableDelete.getTable());
        List conditions = new ArrayList<>();
        conditions.add(this.tableDelete.getCriteria());
        // Type filters are added before the name filters here, the reverse of buildTableQuery;
        // under AND the order does not change which rows match.
        if (objectTypes != null && objectTypes.length != 0) {
            if (objectTypes.length == 1) {
                conditions.add(new SqlCriteria(new SqlGeneralColumn("Type"), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, objectTypes[0])));
            }
            else {
                SqlExpression[] expressions = new SqlExpression[objectTypes.length];
                for (int i = 0; i < objectTypes.length; ++i) {
                    expressions[i] = new SqlValueExpression(SqlValueType.STRING, objectTypes[i]);
                }
                SqlExpressionList expression = new SqlExpressionList(expressions);
                conditions.add(new SqlCriteria(new SqlGeneralColumn("Type"), ComparisonType.IN, expression));
            }
        }
        if (catalogName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(CATALOG_NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, catalogName)));
        }
        if (schemaName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(SCHEMA_NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, schemaName)));
        }
        if (tableName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, tableName)));
        }
        // The ObjectType criteria added first is ANDed with every other filter, keeping the delete
        // within TABLE rows.
        delete.setCriteria(SqlUtilities.joinConditions(conditions, SqlLogicalOperator.And));
        return new QueryExecutor(new SqlParser(delete), new QueryParameterCollection());
    }

    /**
     * Deletes PROCEDURE rows matching each non-null name argument, with the values embedded as
     * literals.
     */
    public QueryExecutor buildProcedureDelete(String catalogName, String schemaName, String procedureName) {
        SqlDeleteStatement delete = new SqlDeleteStatement(null);
        delete.setTable(this.procedureDelete.getTable());
        List conditions = new ArrayList<>();
        conditions.add(this.procedureDelete.getCriteria());
        if (catalogName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(CATALOG_NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, catalogName)));
        }
        if (schemaName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(SCHEMA_NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, schemaName)));
        }
        if (procedureName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, procedureName)));
        }
        delete.setCriteria(SqlUtilities.joinConditions(conditions, SqlLogicalOperator.And));
        return new QueryExecutor(new SqlParser(delete), new QueryParameterCollection());
    }

    /**
     * Same as buildProcedureDelete, applied to FUNCTION rows.
     */
    public QueryExecutor buildFunctionDelete(String catalogName, String schemaName, String functionName) {
        SqlDeleteStatement delete = new SqlDeleteStatement(null);
        delete.setTable(this.functionDelete.getTable());
        List conditions = new ArrayList<>();
        conditions.add(this.functionDelete.getCriteria());
        if (catalogName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(CATALOG_NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, catalogName)));
        }
        if (schemaName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(SCHEMA_NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, schemaName)));
        }
        if (functionName != null) {
            conditions.add(new SqlCriteria(new SqlGeneralColumn(NAME), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, functionName)));
        }
        delete.setCriteria(SqlUtilities.joinConditions(conditions, SqlLogicalOperator.And));
        return new QueryExecutor(new SqlParser(delete), new QueryParameterCollection());
    }

    public SqlParser catalogInsertParser() {
        return new SqlParser(this.catalogInsert);
    }

    public SqlParser schemaInsertParser() {
        return new SqlParser(this.schemaInsert);
    }

    public SqlParser tableInsertParser() {
        return new SqlParser(this.tableInsert);
    }

    public SqlParser procedureInsertParser() {
        return new SqlParser(this.procedureInsert);
    }

    public SqlParser functionInsertParser() {
        return new SqlParser(this.functionInsert);
    }

    /**
     * Turns rows of the catalog select into CatalogInfo objects in result order. An empty result
     * yields an empty array and leaves the create time unchanged.
     */
    public CatalogInfo[] readCatalogs(IResultSet resultSet) throws Exception {
        List<CatalogInfo> records = new ArrayList<CatalogInfo>();
        RowValueBuilder valueBuilder = new RowValueBuilder();
        boolean firstRow = true;
        // Positions read below follow catalogSelect's column list: 0 CreateTime, 1 Name, 2
        // ExtraInfo.
        while (resultSet.next()) {
            if (firstRow) {
                // the first row's timestamp is taken as the cache creation time
                this.setCreateTime(resultSet.getValue(0, 93));
                firstRow = false;
            }
            String catalogName = (String)resultSet.getValue(1, 12);
            String extraInfo = (String)resultSet.getValue(2, 12);
            // ExtraInfo text is parsed by one RowValueBuilder, reused across all rows of this
            // call.
            records.add(new CatalogInfo(catalogName, valueBuilder.parse(extraInfo)));
        }
        // Sizing the array to the list length makes toArray fill and return that same array.
        return records.toArray(new CatalogInfo[records.size()]);
    }

    /**
     * Follows the same pattern as readCatalogs. Position 2 holds the schema's own name from the
     * Name column, not from SchemaName.
     */
    public SchemaInfo[] readSchemas(IResultSet resultSet) throws Exception {
        List<SchemaInfo> records = new ArrayList<SchemaInfo>();
        RowValueBuilder valueBuilder = new RowValueBuilder();
        boolean firstRow = true;
        while (resultSet.next()) {
            if (firstRow) {
                this.setCreateTime(resultSet.getValue(0, 93));
                firstRow = false;
            }
            String catalogName = (String)resultSet.getValue(1, 12);
            String schemaName = (String)resultSet.getValue(2, 12);
            String extraInfo = (String)resultSet.getValue(3, 12);
            records.add(new SchemaInfo(catalogName, schemaName, valueBuilder.parse(extraInfo)));
        }
        return records.toArray(new SchemaInfo[records.size()]);
    }

    /**
     * Reads TableInfo rows using the positions laid out in tableSelect.
     */
    public TableInfo[] readTables(IResultSet resultSet) throws Exception {
        List<TableInfo> records = new ArrayList<TableInfo>();
        RowValueBuilder valueBuilder = new RowValueBuilder();
        boolean firstRow = true;
        while (resultSet.next()) {
            if (firstRow) {
                this.setCreateTime(resultSet.getValue(0, 93));
                firstRow = false;
            }
            String catalogName = (String)resultSet.getValue(1, 12);
            String schemaName = (String)resultSet.getValue(2, 12);
            String tableName = (String)resultSet.getValue(3, 12);
            String type = (String)resultSet.getValue(4, 12);
            String properties = (String)resultSet.getValue(5, 12);
            String remark = (String)resultSet.getValue(6, 12);
            // The cast unboxes into a primitive boolean, so a row whose IsHidden value is null
            // makes this line throw.
            boolean isHidden = (Boolean)resultSet.getValue(7, 16);
            String extraInfo = (String)resultSet.getValue(8, 12);
            records.add(new TableInfo(catalogName, schemaName, tableName, type, properties, remark, isHidden, valueBuilder.parse(extraInfo)));
        }
        return records.toArray(new TableInfo[records.size()]);
    }

    /**
     * Reads SpInfo rows from procedureSelect positions 0 to 6, passing Type and Description
     * straight through.
     */
    public SpInfo[] readProcedures(IResultSet resultSet) throws Exception {
        List<SpInfo> records = new ArrayList<SpInfo>();
        RowValueBuilder valueBuilder = new RowValueBuilder();
        boolean firstRow = true;
        while (resultSet.next()) {
            if (firstRow) {
                this.setCreateTime(resultSet.getValue(0, 93));
                firstRow = false;
            }
            String catalogName = (String)resultSet.getValue(1, 12);
            String schemaName = (String)resultSet.getValue(2, 12);
            String procedureName = (String)resultSet.getValue(3, 12);
            String type = (String)resultSet.getValue(4, 12);
            String description = (String)resultSet.getValue(5, 12);
            String extraInfo = (String)resultSet.getValue(6, 12);
            records.add(new SpInfo(catalogName, schemaName, procedureName, type, description, valueBuilder.parse(extraInfo)));
        }
        return records.toArray(new SpInfo[records.size()]);
    }

    /**
     * Identical to readProcedures, but for function rows; it also produces SpInfo.
     */
    public SpInfo[] readFunctions(IResultSet resultSet) throws Exception {
        List<SpInfo> records = new ArrayList<SpInfo>();
        RowValueBuilder valueBuilder = new RowValueBuilder();
        boolean firstRow = true;
        while (resultSet.next()) {
            if (firstRow) {
                this.setCreateTime(resultSet.getValue(0, 93));
                firstRow = false;
            }
            String catalogName = (String)resultSet.getValue(1, 12);
            String schemaName = (String)resultSet.getValue(2, 12);
            String functionName = (String)resultSet.getValue(3, 12);
            String type = (String)resultSet.getValue(4, 12);
            String description = (String)resultSet.getValue(5, 12);
            String extraInfo = (String)resultSet.getValue(6, 12);
            records.add(new SpInfo(catalogName, schemaName, functionName, type, description, valueBuilder.parse(extraInfo)));
        }
        return records.toArray(new SpInfo[records.size()]);
    }
}
