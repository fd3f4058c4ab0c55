/*
 * Converts a LocalDateTime value into the form its column's JDBC type needs. VARCHAR and CHAR
 * columns get its ISO string. TIMESTAMP columns get either the value itself or a converted
 * timestamp, depending on passThrough. Any other column type raises an exception.
 */
package JalraTor;

import java.time.LocalDateTime;

class LocalDateTimeCaster implements Invocable{

	private boolean passThrough;
	private int columnType;
	
	public LocalDateTimeCaster(boolean passThrough, int columnType){
		this.passThrough = passThrough;
		this.columnType = columnType;
	}
	
	@Override
	public Object invoke(Object value, WriteOptions settings) throws Exception{
		// A null value returns null for every column type.
		if(value == null) return null;

		if(columnType == java.sql.Types.VARCHAR || columnType == java.sql.Types.CHAR){
			return ((java.time.LocalDateTime)value).toString();
		} else if(columnType == java.sql.Types.TIMESTAMP){
			if(this.passThrough){
				return value;
			}
			else{
				return ColumnUtils.toTimestamp((LocalDateTime)value, settings.tempDir);
			}
		}
		
		throw new ConnectorException("LocalDateTimeValueCast", "The column type() is not the same as the object type(" + value.getClass().getName() + ")");
	}
}
