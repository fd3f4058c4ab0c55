/*
 * Describes a cache table of stored-procedure parameter metadata. The constructor defines twenty
 * columns and builds three statement templates once. Select and delete executors are then derived
 * per call, filtered by catalog, schema and procedure name. Inserts use a parser over the insert
 * template, with @p0 to @p17 bound by the caller. readParams turns rows from the select into
 * SpParameterInfo objects, relying on the select template's column order.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides stored procedure parameter metadata
 */
class ProcedureParamsMetadata extends CacheTable {

  public static final String TABLE_NAME = "sys_metadata_spparams";
  public static final String INDEX_COLUMN = "Index";
  public static final String ORDINAL_COLUMN = "Ordinal";
  public static final String ID_COLUMN = "Id";
  public static final String CATALOG_NAME = "CatalogName";
  public static final String SCHEMA_NAME = "SchemaName";
  public static final String PROCEDURE_NAME = "ProcedureName";
  public static final String PARAMETER_NAME = "ParameterName";
  public static final String PARAM_TYPE = "ParamType";
  public static final String DATA_TYPE = "DataType";
  public static final String COLUMN_SIZE = "ColumnSize";
  public static final String PRECISION = "Precision";
  public static final String SCALE = "Scale";
  public static final String IS_NULLABLE = "IsNullable";
  public static final String IS_REQUIRED = "IsRequired";
  public static final String DATA_TYPE_NAME = "DataTypeName";
  public static final String DESCRIPTION = "Description";
  public static final String EXTRA_INFO = "ExtraInfo";
  public static final String CREATE_TIME = "CreateTime";
  public static final String VERSION = "Version";
  public static final String EDITION = "Edition";

  /**
   * Shared templates built once in the constructor; the per-call methods copy table, columns,
   * criteria and order from them into new statements.
   */
  private SqlSelectStatement selectStatement;
  private SqlDeleteStatement deleteStatement;
  private SqlInsertStatement insertStatement;

  public ProcedureParamsMetadata(SqlTable table) {
    // 0x14 is 20, the same as the number of columns added below.
    initialize(table, 0x14);

    // 0
    columns.add(createColumn(INDEX_COLUMN, "INTEGER", null));
    // 1
    columns.add(createColumn(ORDINAL_COLUMN, "INTEGER", null));
    // 2
    columns.add(createColumn(ID_COLUMN, "VARCHAR", "2000"));
    // 3
    columns.add(createColumn(CATALOG_NAME, "VARCHAR", "512"));
    // 4
    columns.add(createColumn(SCHEMA_NAME, "VARCHAR", "512"));
    // 5
    columns.add(createColumn(PROCEDURE_NAME, "VARCHAR", "512"));
    // 6
    columns.add(createColumn(PARAMETER_NAME, "VARCHAR", "512"));
    // 7
    columns.add(createColumn(PARAM_TYPE, "INTEGER", null));
    // 8
    columns.add(createColumn(DATA_TYPE, "INTEGER", null));
    // 9
    columns.add(createColumn(COLUMN_SIZE, "INTEGER", null));
    // 10
    columns.add(createColumn(PRECISION, "INTEGER", null));
    // 11
    columns.add(createColumn(SCALE, "INTEGER", null));
    // 12
    columns.add(createColumn(IS_NULLABLE, "BIT", null));
    // 13
    columns.add(createColumn(IS_REQUIRED, "BIT", null));
    // 14
    columns.add(createColumn(DATA_TYPE_NAME, "VARCHAR", "512"));
    // 15
    columns.add(createColumn(DESCRIPTION, "TEXT", "5000"));
    // 16
    columns.add(createColumn(EXTRA_INFO, "TEXT", "10000"));
    // 17
    columns.add(createColumn(CREATE_TIME, "TIMESTAMP", null));
    // 18
    columns.add(createColumn(VERSION, "VARCHAR", "50"));
    // 19
    columns.add(createColumn(EDITION, "VARCHAR", "50"));

    // store the statements for re-use
    selectStatement = createSelect(
      new String[] {
        ORDINAL_COLUMN, ID_COLUMN, CATALOG_NAME, SCHEMA_NAME, PROCEDURE_NAME,
        PARAMETER_NAME, PARAM_TYPE, DATA_TYPE, COLUMN_SIZE, PRECISION, SCALE,
        IS_NULLABLE, IS_REQUIRED, DATA_TYPE_NAME, DESCRIPTION, EXTRA_INFO, CREATE_TIME
      },
      null,
      null,
      new String[] {INDEX_COLUMN});

    // store the statements for re-use
    deleteStatement = createDelete(
      (String[]) null,
      (Object[]) null
    );

    // store the statements for re-use
    insertStatement = createInsert(
      new String[] {
        INDEX_COLUMN, ORDINAL_COLUMN, ID_COLUMN, CATALOG_NAME, SCHEMA_NAME,
        PROCEDURE_NAME, PARAMETER_NAME, PARAM_TYPE, DATA_TYPE, COLUMN_SIZE,
        PRECISION, SCALE, IS_NULLABLE, IS_REQUIRED, DATA_TYPE_NAME, DESCRIPTION,
        EXTRA_INFO, CREATE_TIME, VERSION, EDITION
      },
      new Object[] {
        new SqlValueExpression("@p0"), new SqlValueExpression("@p1"),
        new SqlValueExpression("@p2"), new SqlValueExpression("@p3"),
        new SqlValueExpression("@p4"), new SqlValueExpression("@p5"),
        new SqlValueExpression("@p6"), new SqlValueExpression("@p7"),
        new SqlValueExpression("@p8"), new SqlValueExpression("@p9"),
        new SqlValueExpression("@p10"), new SqlValueExpression("@p11"),
        new SqlValueExpression("@p12"), new SqlValueExpression("@p13"),
        new SqlValueExpression("@p14"), new SqlValueExpression("@p15"),
        new SqlValueExpression("@p16"), new SqlValueExpression("@p17"),
        versionValue, editionValue
      }
    );
  }

  /**
   * Create the select procedure params executor.
   */
  public QueryExecutor selectProcedureParams(String catalogName, String schemaName, String procedureName) {
    // A fresh statement per call keeps the criteria added here off the shared select template.
    SqlSelectStatement select = new SqlSelectStatement(null);
    select.setTable(selectStatement.getTable());
    select.setColumns(selectStatement.getColumns());

    QueryParameterCollection sqlParams = new QueryParameterCollection();
    ArrayList criteria = new ArrayList();

    // Each non-null name adds an equality test bound through a named parameter such as
    // @CatalogName. A null name drops that filter, but an empty string still filters on the empty
    // value.
    if (catalogName != null) {
      criteria.add(
        new SqlCriteria(
          new SqlGeneralColumn(CATALOG_NAME),
          ComparisonType.EQUAL,
          new SqlValueExpression("@" + CATALOG_NAME)
        )
      );

      sqlParams.add(new QueryParameter(CATALOG_NAME, catalogName));
    }

    if (schemaName != null) {
      criteria.add(
        new SqlCriteria(
          new SqlGeneralColumn(SCHEMA_NAME),
          ComparisonType.EQUAL,
          new SqlValueExpression("@" + SCHEMA_NAME)
        )
      );

      sqlParams.add(new QueryParameter(SCHEMA_NAME, schemaName));
    }

    if (procedureName != null) {
      criteria.add(
        new SqlCriteria(
          new SqlGeneralColumn(PROCEDURE_NAME),
          ComparisonType.EQUAL,
          new SqlValueExpression("@" + PROCEDURE_NAME)
        )
      );

      sqlParams.add(new QueryParameter(PROCEDURE_NAME, procedureName));
    }

    // set the criteria for the statement
    if (criteria.size() > 0) {
      select.setCriteria(SqlUtilities.joinConditions(criteria, SqlLogicalOperator.And));
    }

    // Ordering by Index returns the parameters in the order in which they were stored.
    select.setOrderBy(selectStatement.getOrderBy());

    // get the SQL parser instance for this statement
    SqlParser parser = new SqlParser(select);
    // The collected parameters are bound to the statement here, so each @name placeholder in the
    // criteria has a matching entry in sqlParams.
    return new QueryExecutor(parser, bindParameters(select, sqlParams));
  }

  /**
   * Create the delete procedure params executor.
   */
  public QueryExecutor deleteProcedureParams(String catalogName, String schemaName, String procedureName) {
    // As with select, a new statement is built so that the shared delete template is not changed.
    SqlDeleteStatement delete = new SqlDeleteStatement(null);
    delete.setTable(deleteStatement.getTable());

    List criteria = new ArrayList();
    // The template's own criteria always come first and are ANDed with the filters below, even
    // when all three names are null.
    criteria.add(deleteStatement.getCriteria());

    if (catalogName != null) {
      // Unlike the select path, the names are placed into the statement as string literals, so the
      // executor gets an empty parameter collection.
      criteria.add(
        new SqlCriteria(
          new SqlGeneralColumn(CATALOG_NAME),
          ComparisonType.EQUAL,
          new SqlValueExpression(SqlValueType.STRING, catalogName)
        )
      );
    }

    if (schemaName != null) {
      criteria.add(
        new SqlCriteria(
          new SqlGeneralColumn(SCHEMA_NAME),
          ComparisonType.EQUAL,
          new SqlValueExpression(SqlValueType.STRING, schemaName)
        )
      );
    }

    if (procedureName != null) {
      criteria.add(
        new SqlCriteria(
          new SqlGeneralColumn(PROCEDURE_NAME),
          ComparisonType.EQUAL,
          new SqlValueExpression(SqlValueType.STRING, procedureName)
        )
      );
    }

    // set the criteria for the statement
    delete.setCriteria(SqlUtilities.joinConditions(criteria, SqlLogicalOperator.And));

    // get the SQL parser instance for this statement
    return new QueryExecutor(new SqlParser(delete), new QueryParameterCollection());
  }

  public SqlParser getInsertParser() {
    return new SqlParser(insertStatement);
  }

  /**
   * Indexes here follow the select template, so they are one lower than the table's: Ordinal is 0,
   * ExtraInfo is 15 and CreateTime is 16.
   */
  public SpParameterInfo[] readParams(IResultSet results) throws Exception {
    ProcedureParameters params = new ProcedureParameters();
    // One parser instance is reused for the extra-info text of every row.
    RowValueBuilder indexer = new RowValueBuilder();
    boolean first = true;

    while (results.next()) {
      // the create time is taken from the first row only
      if (first) {
        // Only the first row's create time is recorded; later rows are assumed to share it.
        setCreateTime(results.getValue(16, 93));
        first = false;
      }

      int ordinal = readInt(results, 0, 0);
      String id = readString(results, 1, null);
      String catalog = readString(results, 2, null);
      String schema = readString(results, 3, null);
      String procedure = readString(results, 4, null);
      String name = readString(results, 5, null);
      int type = readInt(results, 6, 0);
      int dataType = readInt(results, 7, 12);
      int columnSize = readInt(results, 8, 255);
      int precision = readInt(results, 9, 255);
      int scale = readInt(results, 10, 0);
      boolean nullable = readBoolean(results, 11, true);
      boolean required = readBoolean(results, 12, false);
      String dataTypeName = readString(results, 13, null);
      String description = readString(results, 14, null);
      String extraInfo = readString(results, 15, null);

      params.add(new SpParameterInfo(ordinal, id, catalog, schema, procedure,
          name, type, dataType, columnSize, precision, scale, nullable, required, dataTypeName,
          description, indexer.parse(extraInfo)));
    }

    // An empty result set gives an empty array and never calls setCreateTime.
    return params.toArray();
  }
}
