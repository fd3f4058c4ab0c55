/*
 * Receives values by ordinal position, or raw bytes by column name.
 */
package JalraTor;

public interface ValueSink {
	void setValueAt( int ordinalIndex, String value );
	void setBytes(String columnName, byte[] data);
}
