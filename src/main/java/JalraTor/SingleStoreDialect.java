/*
 * SingleStore variant of the MySQL type mapper. It names the SingleStore driver class, creates
 * fresh instances of itself, and builds upserts in the INSERT ... SELECT ... ON DUPLICATE KEY
 * UPDATE form.
 */
package JalraTor;

import java.util.List;

class SingleStoreDialect extends MySqlTypeMapper
{
    public static final String DRIVER_CLASS_NAME7 = "cdata.jdbc.singlestore.SingleStoreDriver";

    @Override
    public String getDriverClassName() {
        return DRIVER_CLASS_NAME7;
    }

    @Override
    protected DriverLoader createInstance() {
        return new SingleStoreDialect();
    }

	@Override
	public String buildMergeStatement(String sourceTableName, String targetTableName, List<String> columnNames, int[] primaryKeyIndexes) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
		// Every column that is not a key is updated from the incoming row
		for (int i = 0; i < columnNames.size(); i++) {
            String columnName = columnNames.get(i);
            boolean isPrimaryKey = false;
            // Each column is checked against primaryKeyIndexes by a linear scan; indexes that
            // match no column have no effect.
            for (int k : primaryKeyIndexes) {
                if (i == k) {
                    isPrimaryKey = true;
                    break;
                }
            }
            if (!isPrimaryKey) {
                if (stringBuilder.length() > 0)
                    stringBuilder.append(",");
                stringBuilder.append(quoteIdentifier(columnName)).append("=").append("VALUES(").append(quoteIdentifier(columnName)).append(")");
            }
        }
        // With columns [id, name, age] and keys [0], the tail reads
        // name=VALUES(name),age=VALUES(age), each name passed through quoteIdentifier; rows are
        // selected from targetTableName, aliased B, and inserted into sourceTableName, whose names
        // are used unquoted.
        return "INSERT INTO " + sourceTableName + " SELECT * FROM " + targetTableName + " AS B ON DUPLICATE KEY UPDATE " + stringBuilder.toString();
    }
}
