/*
 * Builds a result set that describes which columns belong to an index, across every catalog entry.
 * For each entry it gathers table names and asks the entry for each table's columns. Key columns
 * and columns with a reference become rows; all other columns are dropped. The rows are collected
 * in one list and wrapped with the inherited nullValue and columns.
 */
package JalraTor;

import cdata.sql.SqlParser;
import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlTokenizer;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.List;

final class ColumnMetaResultSet extends ColumnMetaDataBase {

	public ColumnMetaResultSet(CatalogList catalogs, MetaInfo[] parts) throws Exception {
		super(catalogs, parts);
	}

	@Override
	public IResultSet getResultSet() throws Exception {
		List result = new ArrayList();
		List tables = new ArrayList();

		for (CatalogEntry temp : getCatalogList().entries) {
			// A non-empty schemaName is used directly as the only table to look up, so the entry's
			// table listing is skipped.
			if (schemaName != null && schemaName.length() > 0)
				tables.add(schemaName);
			else {
				TableInfo[] tableInfos = new TableInfo[0];
				
				try {
					tableInfos = temp.value.getTables(null, null, null);
				} catch (Exception e) {
					if (this.rowHandler != null)
						this.rowHandler.log(0, queryText, StringUtils3.getMessage(e));
				}
				for (TableInfo tableInfo : tableInfos)
					tables.add(tableInfo.getTableName());
			}

			for (String table : (List<String>)tables) {
				ColumnInfo[] columnInfos = temp.value.getColumns(null, null, table);

				// Counts every column of the table from 0, not just keys, so a key column in third
				// place gets sequence "2".
				int keySequence = 0;

				for (ColumnInfo column : columnInfos) {
					ResultRow info = createColumnRow(temp, column, keySequence++);

					if (info != null)
						result.add(info);
				}
			}

			// Cleared for each entry so one entry's tables are not queried against the next entry.
			tables.clear();
		}

		return new ListResultSet2(nullValue, result, columns);
	}

	private ResultRow createColumnRow(CatalogEntry temp, ColumnInfo column, int keySequence) throws ConnectorException {
		ResultRow info = RowBufferFactory.create();

		info.setAttribute("TABLE_CATALOG", "def");
		info.setAttribute("TABLE_SCHEMA", temp.name);
		info.setAttribute("TABLE_NAME", column.getTableName());
		info.setAttribute("COLUMN_NAME", column.getColumnName());
		info.setAttribute("INDEX_SCHEMA", temp.name);

		String reference = column.getReference();
		boolean bRef = !StringUtils3.isBlank(reference);
		
		// The key check comes first, so a key column that also has a reference is reported only as
		// PRIMARY.
		if (column.getIsKey()) {
			info.setAttribute("SEQ_IN_INDEX", "" + keySequence);
			info.setAttribute("ORDINAL_POSITION", "" + keySequence);
			info.setAttribute("KEY_SEQ", "" + keySequence);
			info.setAttribute("INDEX_NAME", "PRIMARY");

			return info;
		}

		if (bRef) {
			SqlGeneralColumn sr;

			try {
				// The reference is parsed as a SQL column; for example, column "a" referencing a
				// column named "b" gets the index name "a_b". Parse failures become a
				// ConnectorException.
				sr = SqlParser.parseColumn(new SqlTokenizer(reference), null);
			} catch (Exception e) {
				throw new ConnectorException("Daemon", ExceptionText.describe(e), e);
			}

			info.setAttribute("INDEX_NAME", column.getColumnName() + "_" + sr.getColumnName());
			info.setAttribute("SEQ_IN_INDEX", "1");

			return info;
		}

		// Null tells getResultSet to skip this column.
		return null;
	}
}
