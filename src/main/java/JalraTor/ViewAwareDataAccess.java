/*
 * Wraps a data access and layers locally defined views over it. The views come from the registered
 * ViewHandlers and appear under one default catalog and one user schema. Metadata calls merge
 * these local entries with the wrapped access held in next. executeQuery runs selects that the
 * view filters rewrite, sends create, alter and drop of local views to every handler, and hands
 * all other statements to the wrapped access.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SqlAlterViewStatement;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCreateViewStatement;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlParser;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewAwareDataAccess extends ProxyIDataAccess {

    private ExtendedDataConnection connection;
    private List<ViewHandler> viewHandlers;
    private String userSchemaName;
    /**
     * This is read once from the connection options; when set, getColumns and getTables normalize
     * names before matching and reporting.
     */
    private boolean supportsMetaQueryFilter;

    public ViewAwareDataAccess(ExtendedDataConnection connection, IDataAccess writer) {
        super(connection, writer);
        this.connection = connection;
        this.viewHandlers = new ArrayList<ViewHandler>();
        supportsMetaQueryFilter = connection.getBooleanOption(DbOptions.SupportMetaQueryFilter, false);
    }

    public void addViewHandler(ViewHandler viewHandler) {
        // The handler gets the user schema name before it is stored; that name is cached after its
        // first lookup, so all handlers share it.
        viewHandler.setSchemaName(getUserSchemaName());
        this.viewHandlers.add(viewHandler);
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        CatalogInfoList catalogInfoList = null;

        // Catalogs from the wrapped access come first; the default catalog is appended only when
        // some handler has views and no catalog of that name is listed yet.
        if (next != null)
            catalogInfoList = new CatalogInfoList(next.getCatalogs());
        if (catalogInfoList == null)
            catalogInfoList = new CatalogInfoList();

        for (CatalogInfo catalogInfo : getLocalCatalogs()) {
            if (catalogInfoList.indexOfCatalog(catalogInfo.getCatalogName()) == -1) {
                catalogInfoList.add(catalogInfo);
            }
        }

        return catalogInfoList.getCatalogs();
    }

    @Override
    public SchemaInfo[] getSchemas(String catalogName) throws Exception {
        SchemaInfoList schemaInfoList = null;

        if (next != null)
            schemaInfoList = new SchemaInfoList(next.getSchemas(catalogName));
        // Without a wrapped access, only the local schema, if any, is returned. The local schema
        // is merged only for a null or default catalog, compared case-insensitively, and is
        // skipped when a schema with the same catalog and name is already present.
        if (schemaInfoList != null) {
            String defaultCatalogName = getDefaultCatalogName();

            if (catalogName == null || StringUtils3.equalsIgnoreCase(catalogName, defaultCatalogName)) {
                for (SchemaInfo schemaInfo : getLocalSchemas()) {
                    if (schemaInfoList.findSchemaIndex(schemaInfo.getCatalogName(), schemaInfo.getSchemaName()) == -1) {
                        schemaInfoList.add(schemaInfo);
                    }
                }
            }
            return schemaInfoList.getSchemas();
        }
        return getLocalSchemas();
    }

    @Override
    public ColumnInfo[] getColumns(String catalogName, String schemaName, String tableName, String columnName) throws Exception {
        String defaultCatalogName = getDefaultCatalogName();
        String userSchemaName = getUserSchemaName();

        // With filtering on, the schema pattern is normalized first. Only when it then names the
        // user schema in the default catalog are schema and table replaced by their normalized
        // forms; other requests pass through unchanged.
        if (supportsMetaQueryFilter) {
            String filteredSchemaName = StringUtils3.normalizePattern(schemaName);
            if ((catalogName == null|| StringUtils3.equalsIgnoreCase(catalogName, defaultCatalogName)) && StringUtils3.equalsIgnoreCase(filteredSchemaName, userSchemaName)) {
                schemaName = filteredSchemaName;
                tableName = StringUtils3.normalizePattern(tableName);
            }
        }

        List<ColumnInfo> listColumnInfos = new ArrayList<ColumnInfo>();

        // Local view columns are gathered only for a null or default catalog and a null or user
        // schema. columnName is not applied here; it reaches only the wrapped access.
        if ((catalogName == null || StringUtils3.equalsIgnoreCase(catalogName, defaultCatalogName)) && (schemaName == null || StringUtils3.equalsIgnoreCase(schemaName, userSchemaName))) {
            if (!StringUtils3.isNullOrEmpty(tableName)) {
                ColumnInfo[] viewColumnInfos = null;
                // The first handler whose view list contains the table wins, and its own spelling
                // of the view name is used to fetch the columns.
                for (ViewHandler viewHandler : viewHandlers) {
                    String[] viewNames = viewHandler.getObjectNames("VIEWS");
                    int index = StringUtils3.indexOf(viewNames, tableName);
                    if (index >= 0) {
                        viewColumnInfos = viewHandler.getViewColumns(defaultCatalogName, userSchemaName, viewNames[index]);
                        break;
                    }
                }
                if (viewColumnInfos != null) {
                    // A named schema with a matching view returns only that view's columns; with a
                    // null schema they are kept and the wrapped access's columns are appended
                    // below.
                    if (schemaName != null)
                        return viewColumnInfos;
                    listColumnInfos.addAll(Arrays.asList(viewColumnInfos));
                }
            } else {
                // With no table name, every view of every handler contributes its columns.
                for (ViewHandler viewHandler : viewHandlers) {
                    String[] viewNames = viewHandler.getObjectNames("VIEWS");
                    for (String viewName : viewNames) {
                        listColumnInfos.addAll(Arrays.asList(viewHandler.getViewColumns(defaultCatalogName, userSchemaName, viewName)));
                    }
                }
            }
        }

        // Without the wrapped access, only the local view columns, if any, are returned.
        if (next == null)
            return listColumnInfos.toArray(new ColumnInfo[listColumnInfos.size()]);
        // With no local columns, the wrapped result is returned as it is.
        if (listColumnInfos.size() == 0)
            return next.getColumns(catalogName, schemaName, tableName, columnName);

        listColumnInfos.addAll(Arrays.asList(next.getColumns(catalogName, schemaName, tableName, columnName)));
        return listColumnInfos.toArray(new ColumnInfo[listColumnInfos.size()]);
    }

    @Override
    public TableInfo[] getTables(String catalog, String schema, String tableName, String[] tableType) throws Exception {
        TableInfoList tableInfoList = new TableInfoList();
        String defaultCatalogName = getDefaultCatalogName();
        String userSchemaName = getUserSchemaName();

        // Views are listed only when the type filter is null or includes "VIEW" and the catalog
        // and schema are null or the local ones.
        if ((tableType == null || StringUtils3.contains(tableType, "VIEW")) && (catalog == null || StringUtils3.equalsIgnoreCase(catalog, defaultCatalogName))
                && (schema == null || StringUtils3.equalsIgnoreCase(schema, userSchemaName)) && viewHandlers != null) {
            for (int i = 0; i < viewHandlers.size(); i ++) {
                String[] viewNames = viewHandlers.get(i).getObjectNames("VIEWS");
                boolean filterMeta = supportsMetaQueryFilter;
                if (filterMeta) {
                    // With filtering on, the catalog and schema names are normalized here, and
                    // these normalized values are also the ones compared in the check below.
                    defaultCatalogName = StringUtils3.normalizeName(defaultCatalogName);
                    userSchemaName = StringUtils3.normalizeName(userSchemaName);
                }

                for (String viewName : viewNames) {
                    // The table name is matched by case-insensitive equality, not as a pattern; a
                    // null name lists every view.
                    if (tableName == null || StringUtils3.equalsIgnoreCase(tableName, viewName)) {
                        String viewNameC = viewName;
                        if (filterMeta) {
                            viewNameC = StringUtils3.normalizeName(viewNameC);
                        }
                        TableInfo tableInfo = new TableInfo(defaultCatalogName, userSchemaName, viewNameC,
                                "VIEW", null, null, false, null);
                        tableInfoList.add(tableInfo);
                    }
                }
            }
        }

        // The wrapped access is queried unless both catalog and schema equal the local names.
        if ((!StringUtils3.equalsIgnoreCase(catalog, defaultCatalogName) || !StringUtils3.equalsIgnoreCase(schema, userSchemaName)) && next != null) {
            tableInfoList.addAll(next.getTables(catalog,schema,tableName,tableType));
        }

        return tableInfoList.toArray();
    }

    @Override
    public SpInfo[] getProcedures(String catalogName, String schemaName, String procedureName) throws Exception {
        if (next != null) {
            String defaultCatalogName = getDefaultCatalogName();
            String userSchemaName = getUserSchemaName();
            // The local schema has no procedures, so a request naming both the default catalog and
            // the user schema gets an empty array; so does any request when there is no wrapped
            // access.
            if (!StringUtils3.equalsIgnoreCase(catalogName, defaultCatalogName) || !StringUtils3.equalsIgnoreCase(schemaName, userSchemaName))
                return next.getProcedures(catalogName, schemaName, procedureName);
        }
        return new SpInfo[0];
    }

    @Override
    public SpInfo[] getFunctions(String catalogName, String schemaName, String functionName) throws Exception {
        if (next != null) {
            String defaultCatalogName = getDefaultCatalogName();
            String userSchemaName = getUserSchemaName();
            // Functions follow the same rule as procedures.
            if (!StringUtils3.equalsIgnoreCase(catalogName, defaultCatalogName) || !StringUtils3.equalsIgnoreCase(schemaName, userSchemaName))
                return next.getFunctions(catalogName, schemaName, functionName);
        }
        return new SpInfo[0];
    }

    @Override
    public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int maxRows) throws Exception {
        SQLQuery query = statement.getQuery();
        SqlParser sqlParser = query.getQuery();
        // Only selects for which applyFilters returns true are handled here. The parsed select is
        // rebuilt into SQL for the connection's dialect, reparsed, and run by a new
        // SqlSelectHandler, which must be prepared before execute; other selects fall through to
        // the wrapped access.
        if (sqlParser.getSelect() != null) {
            FilterSqlModifier filterStatement = new FilterSqlModifier(false, false);
            if (filterStatement.applyFilters(viewHandlers, query.getQuery())) {
                SqlSelectHandler sqlSelect = new SqlSelectHandler();
                sqlSelect.setConnection(connection.getConnectionContext());
                SqlBuilder sqlBuilder = SqlBuilder.createBuilder(connection.getConnectionContext().getDialect());
                sqlSelect.setParser(SqlParser.Parse(sqlBuilder.build(sqlParser.getSelect())));
                sqlSelect.setResultSetType(1);
                sqlSelect.setExecutionMode(1);
                sqlSelect.prepare();
                return sqlSelect.execute(parameters);
            }
        } else if (sqlParser.getCreateView() != null) {
            SqlCreateViewStatement createViewStatement = sqlParser.getCreateView();
            // Only local views are handled here. A column list is rejected before any handler is
            // touched; after that, each handler creates the view.
            if (createViewStatement.isLocalView()) {
                if (createViewStatement.getColumns() != null && createViewStatement.getColumns().size() > 0)
                    throw ErrorFactory4.newError("CustomizedSchemaDataContext", "The user defined view does not support create view with columns.");

                for (ViewHandler viewHandler : viewHandlers) {
                    viewHandler.createView(createViewStatement.getTable().getName(),createViewStatement.getViewQuery());
                }

                // Return an empty result.
                return new ResultSetBuilder2(connection, null).limitRows(0).getResultSet();
            }
        } else if (sqlParser.getAlterView() != null) {
            SqlAlterViewStatement alterViewStatement = sqlParser.getAlterView();
            // Alter follows the create rules: a column list is rejected, then every handler alters
            // the view.
            if (alterViewStatement.isLocalView()) {
                if (alterViewStatement.getColumns() != null && alterViewStatement.getColumns().size() > 0)
                    throw ErrorFactory4.newError("CustomizedSchemaDataContext", "The user defined view does not support alter view with columns.");

                for (ViewHandler viewHandler : viewHandlers) {
                    viewHandler.alterView(alterViewStatement.getTable().getName(), alterViewStatement.getViewQuery());
                }

                // Return an empty result.
                return new ResultSetBuilder2(connection, null).limitRows(0).getResultSet();
            }
        } else if (sqlParser.getDrop() != null) {
            SqlDropStatement dropStatement = sqlParser.getDrop();
            // Drop is handled only when its target type is "LOCAL VIEW", compared
            // case-insensitively; each handler then drops the named view and an empty result is
            // returned.
            if (StringUtils3.equalsIgnoreCase(dropStatement.dropTargetType(), "LOCAL VIEW")) {
                if (dropStatement.getColumns() != null && dropStatement.getColumns().size() > 0)
                    throw ErrorFactory4.newError("CustomizedSchemaDataContext", "The user defined view does not support drop view with columns.");

                for (ViewHandler viewHandler : viewHandlers) {
                    viewHandler.dropView(dropStatement.getTable().getName());
                }

                // Return an empty result.
                return new ResultSetBuilder2(connection, null).limitRows(0).getResultSet();
            }
        }

        // Statements not claimed above, including create and alter of views that are not local, go
        // to the proxy's default handling.
        return super.executeQuery(statement, parameters, maxRows);
    }

    public CatalogInfo[] getLocalCatalogs() {
        // There is at most one local catalog: the default one, reported only while some handler
        // has views.
        if (hasLocalViews()) {
            return new CatalogInfo[]{new CatalogInfo(getDefaultCatalogName(), null)};
        }
        return new CatalogInfo[0];
    }

    public SchemaInfo[] getLocalSchemas() {
        if (hasLocalViews()) {
            return new SchemaInfo[]{new SchemaInfo(getDefaultCatalogName(), getUserSchemaName(), null)};
        }
        return new SchemaInfo[0];
    }

    /**
     * Returns true as soon as any handler reports views, and false when there are no handlers.
     */
    public boolean hasLocalViews() {
        for (ViewHandler viewHandler : viewHandlers) {
            if (viewHandler.hasViews()) {
                return true;
            }
        }
        return false;
    }


    private String getUserSchemaName() {
        // The name is looked up only while the field is null or empty. The property, or the fixed
        // fallback when the property is empty, is then kept for all later calls.
        if (StringUtils3.isNullOrEmpty(userSchemaName)) {
            userSchemaName = connection.getConnectionProperty("UserViewsSchemaName");
            if (StringUtils3.isNullOrEmpty(userSchemaName))
                userSchemaName = "UserViews";
        }
        return userSchemaName;
    }

    private String getDefaultCatalogName() {
        // Unlike the schema name, the catalog name is read from the connection property on every
        // call, with a fixed fallback when the property is empty.
        String catalogName = connection.getConnectionProperty("CustomizedDefaultCatalogName");
        if (!StringUtils3.isNullOrEmpty(catalogName))
            return catalogName;
        return "Acme";
    }
}
