/*
 * Every IDataMetadata call is answered by the wrapped ConnectionContext. Table and view lists are
 * converted to arrays, and the default catalog and schema come from the context's own names.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

/**
 * Exposes the metadata of a connection context as IDataMetadata.
 */
public class DataMetadataAdapter implements IDataMetadata {
	/**
	 * Set once in the constructor and read by every method, so a null context fails on the first
	 * call.
	 */
	private final ConnectionContext database;

	public DataMetadataAdapter(ConnectionContext database) {
		this.database = database;
	}

	@Override
	public ColumnInfo[] getColumnMetadata(String catalog, String schema, String tableName) throws Exception {
		return database.getColumns(catalog, schema, tableName);
	}

	@Override
	public SpParameterInfo[] getProcedureParameterMetadata(String catalog, String schema, String procedureName) throws Exception {
		// Requests input, output and input-output parameters only; the return value and result
		// columns are left out of the returned array.
		ProcedureMetadataOptions settings = new ProcedureMetadataOptions();
		settings.includeReturnValue = false;
		settings.includeInput = true;
		settings.includeOutput = true;
		settings.includeInputOutput = true;
		settings.includeResultColumns = false;
		return this.database.getProcedureParameters(catalog, schema, procedureName, settings);
	}

	@Override
	public TableInfo[] getTableMetadata(String catalog, String schema, String pattern) throws Exception {
		// The false flag is passed unchanged to getTables, and the same form is used for views
		// below.
		return this.database.getTables(catalog, schema, pattern, false).toArray();
	}

	@Override
	public TableInfo[] getViewMetadata(String catalog, String schema, String pattern) throws Exception {
		return this.database.getViews(catalog, schema, pattern, false).toArray();
	}

	@Override
	public String getDefaultCatalog() {
		return database.getCatalogName();
	}

	@Override
	public String getDefaultSchema() {
		return database.getSchemaName();
	}
}
