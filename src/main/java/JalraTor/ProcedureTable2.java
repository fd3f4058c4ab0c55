/*
 * Lists stored procedures, optionally merged with functions, as rows of a system metadata table.
 * queryRows passes the catalog, schema and name filters to the connection's procedure lookup, then
 * applies the two type filters row by row. When IncludeFunctions is true, a second verbose lookup
 * runs and both results are merged into one sorted list. Each SpInfo becomes a row sized to the
 * built-in columns plus any custom ones.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SpInfo;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * System table listing stored procedures, optionally including functions.
 */
class ProcedureTable2 extends AbstractMetaTable {

  /**
   * Positions of the built-in columns, used both as indexes into columns and as slots in each
   * result row; initialize must fill them in this order.
   */
  public static final int COL_CATALOG = 0;
  public static final int COL_SCHEMA = 1;
  public static final int COL_PROCEDURE_NAME = 2;
  public static final int COL_DESCRIPTION = 3;
  public static final int COL_PROCEDURE_TYPE = 4;
  public static final int COL_SPECIFIC_NAME = 5;
  public static final int COL_IS_CDATA_PROVIDED = 6;
  public static final int COL_STORED_PROCEDURE_TYPE = 7;
  public static final int COL_INCLUDE_FUNCTIONS = 8;

  public ProcedureTable2() throws Exception {
    super("sys_procedures");
  }

  @Override
  public void initialize() throws Exception {
    columns = new ColumnInfo[9];
    columns[COL_CATALOG] = createVarcharColumn(COL_CATALOG, "CatalogName", 255);
    columns[COL_SCHEMA] = createVarcharColumn(COL_SCHEMA, "SchemaName", 255);
    columns[COL_PROCEDURE_NAME] = createVarcharColumn(COL_PROCEDURE_NAME, "ProcedureName", 255);
    columns[COL_DESCRIPTION] = createVarcharColumn(COL_DESCRIPTION, "Description", 512);
    columns[COL_PROCEDURE_TYPE] = createVarcharColumn(COL_PROCEDURE_TYPE, "ProcedureType", 512);
    columns[COL_SPECIFIC_NAME] = createVarcharColumn(COL_SPECIFIC_NAME, "SpecificName", 255);
    columns[COL_IS_CDATA_PROVIDED] = createBooleanColumn(COL_IS_CDATA_PROVIDED, "IsCDataProvided");
    columns[COL_STORED_PROCEDURE_TYPE] = createVarcharColumn(COL_STORED_PROCEDURE_TYPE, "StoredProcedureType", 255);
    // IncludeFunctions is read only as a filter; queryRows never fills this slot, so it stays null
    // in every row.
    columns[COL_INCLUDE_FUNCTIONS] = createFlaggedBooleanColumn(COL_INCLUDE_FUNCTIONS, "IncludeFunctions", true);

    super.initialize();
  }

  @Override
  protected DbOptions getDbOptions() {
    return DbOptions.CustomizedProcedures;
  }

  @Override
  public List<ResultRow> queryRows(IDataAccess dataAccess, SqlQueryStatement sqs, QueryParameterCollection queryParameters) throws Exception {
    // dataAccess must be a ConnectionWrapper whose connection is a ConnectionContext; any other
    // type fails with ClassCastException.
    ConnectionContext conn = (ConnectionContext) ((ConnectionWrapper) dataAccess).getConnection();

    String CatalogName = getFilterValue(sqs, "CatalogName", queryParameters);
    String SchemaName = getFilterValue(sqs, "SchemaName", queryParameters);
    String PrName = getFilterValue(sqs, "ProcedureName", queryParameters);
    String PrType = getFilterValue(sqs, "ProcedureType", queryParameters);
    String StrPrType = getFilterValue(sqs, "StoredProcedureType", queryParameters);
    boolean includeFunctions = StringUtils3.parseBoolean(getFilterValue(sqs, "IncludeFunctions", queryParameters), false);

    OptionFlags opts = new OptionFlags();
    opts.trustAll = conn.getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
    opts.checkHost = false;
    opts.strict = DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.SortProcedures, true);

    SpInfo[] pr = null;
    // A failed lookup is rethrown only when shouldIgnoreException returns true; otherwise it is
    // swallowed and pr stays null.
    try {
      pr = conn.findProcedures(CatalogName, SchemaName, PrName, opts);
    } catch(Exception e) {
      if (shouldIgnoreException(dataAccess, e)) {
        throw e;
      }
    }

    if (includeFunctions) {
      // The includeFunctions parameter returns functions in addition to stored procedures
      OptionFlags opts2 = new OptionFlags();
      // Set up like opts, except that verbose is on for this second lookup.
      opts2.trustAll = conn.getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
      opts2.checkHost = false;
      opts2.verbose = true;
      opts2.strict = DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.SortProcedures, true);

      SpInfo[] pr2 = null;
      try {
        pr2 = conn.findProcedures(CatalogName, SchemaName, PrName, opts2);
      } catch(Exception e) {
        if (shouldIgnoreException(dataAccess, e)) {
          throw e;
        }
      }

      // Results of the first lookup are added before those of the second; a null or empty result
      // is skipped.
      ProcedureInfoList pil = new ProcedureInfoList();

      if (pr != null && pr.length > 0) {
        pil.addAll(pr);
      }

      if (pr2 != null && pr2.length > 0) {
        pil.addAll(pr2);
      }

      // The merged list always replaces pr; it is sorted first when it was not already sorted.
      if (!pil.isSorted()) {
        pil.sort();
      }

      // Replace sproc list with all procedures and functions.
      pr = pil.getAll();
    }

    // When includeFunctions is false, pr is null here if the first lookup was swallowed or
    // returned null, and an empty list is returned.
    if (pr == null) {
      return new ArrayList<ResultRow>();
    }

    List rows = new ArrayList<ResultRow>();

    CustomColumnDefinition[] customColumns = loadCustomColumns(dataAccess);
    ColumnInfo[] customColumnInfo = appendColumns(this.columns, customColumns);

    HashMap colIndex = indexColumnsByName(customColumnInfo);

    for (int i = 0; i < pr.length; i++) {
      SpInfo p = pr[i];

      // The row is built before the type filters run; a filtered-out SpInfo simply discards it.
      Vector row = new Vector(customColumnInfo.length);
      row.setSize(customColumnInfo.length);

      // A null filter passes every procedure; otherwise the comparison ignores case, so a filter
      // "x" keeps a type "X".
      if ((PrType != null) && (!StringUtils3.equalsIgnoreCase(PrType, p.getProcedureType()))) {
        continue;
      }

      if ((StrPrType != null) && (!StringUtils3.equalsIgnoreCase(StrPrType, p.getExtraInfo("StoredProcedureType")))) {
        continue;
      }

      row.set(COL_CATALOG, p.getCatalogName());
      row.set(COL_SCHEMA, p.getSchemaName());
      row.set(COL_PROCEDURE_NAME, p.getProcedureName());
      row.set(COL_DESCRIPTION, p.getDescription());
      row.set(COL_PROCEDURE_TYPE, p.getProcedureType());

      String specificName = p.getSpecificName();

      // Falls back to the procedure name, so this slot is null only when both names are null.
      if (specificName != null) {
        row.set(COL_SPECIFIC_NAME, specificName);
      } else {
        row.set(COL_SPECIFIC_NAME, p.getProcedureName());
      }

      String strCDataProvided = p.getExtraInfo("IsCDataProvided");
      // Stored as the string "true" or "false"; a missing value becomes "false" through the
      // default.
      strCDataProvided = "" + StringUtils3.parseBoolean(strCDataProvided, false);
      row.set(COL_IS_CDATA_PROVIDED, strCDataProvided);

      row.set(COL_STORED_PROCEDURE_TYPE, p.getExtraInfo("StoredProcedureType"));

      fillExtraValues(customColumns, row, p);

      rows.add(new ItemAdapter(new RowKey("", new AttributeMap(false, colIndex, row, null)), true));
    }

    return rows;
  }
}
