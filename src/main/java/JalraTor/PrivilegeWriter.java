/*
 * Extends BlobSink with setters for column flags, indexed row values, schema-, table- and
 * column-qualified text or bytes, and key-value pairs that are set, appended or given binary data.
 */
package JalraTor;

public interface PrivilegeWriter extends BlobSink
{
    void setColumnFlags(String qualifier, String displayName, boolean[] flags);
    void setRowValue(int index, String value);
    void setQualifiedValue(String schema, String table, String column, String value);
    void setQualifiedBinary(String schema, String table, String column, byte[] data);
    void setPair(String key, String value);
    void appendPair(String key, String value);
    void setBinary(String key, byte[] data);
}
