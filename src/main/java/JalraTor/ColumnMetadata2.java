package JalraTor;

import cdata.sql.ColumnInfo;

import java.util.List;

/**
 * A column described for the connection-string metadata: its name, its kind, its column info and,
 * for an enumeration, the values it may take.
 */
public interface ColumnMetadata2 {
    String getName();

    ConnectionStringParser.ColumnType getType();

    ColumnInfo getColumnInfo();

    List<String> getEnumValues();

    void setName(String name);

    void setType(ConnectionStringParser.ColumnType type);

    void setColumnInfo(ColumnInfo columnInfo);

    void setEnumValues(List<String> enumValues);
}
