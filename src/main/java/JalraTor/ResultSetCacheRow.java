package JalraTor;

import java.sql.Types;

class ResultSetCacheRow {

  // row of cache items
  private Object[] values;
  
  // flag per slot that determines if the given value was assigned or not
  // 0-not assigned, 1-assigned
  private byte[] assigned;
  
  // ref to the holder of the value converter
  private MessageRegistry accessorHolder;
  
  // marker of an assigned slot
  private static final byte ASSIGNED = 0x01;

  
  /**
   * The values array is kept, not copied, and every slot starts as unassigned.
   */
  public ResultSetCacheRow(MessageRegistry accessor, Object[] values) {
    this.accessorHolder = accessor;
    this.values = values;
    this.assigned = new byte[values.length];
  }
  
  /**
   * Determines if the given index has been assigned
   * @param idx
   * @return
   */
  public boolean isAssigned(int idx) {
    if(idx > -1 && idx < assigned.length) {
      return assigned[idx] == ASSIGNED;
    }
    
    return false;
  }

  /**
   * Gets the values from the row of values
   * @return
   */
  public Object[] getValues() {
    return values;
  }

  /**
   * Gets the value of the given type, -99 returns the raw value
   * @param index
   * @param type
   * @return
   */
  public Object getValue(int index, int type) throws Exception {
    // The index is zero-based here, even though the error message says the range starts at 1.
    if(index > -1 && index < assigned.length) {
      Object value = values[index];
      // A null value, or the type -99, returns the stored object without conversion.
      if(value != null && type != -99) {
        ObjectConverter a = accessorHolder.getStore();
        
        switch(type) {
          case Types.DATE:
            return a.getValueAsRSBDateTime(value, null); 
          case Types.VARCHAR: 
            return a.getValueAsString(value, null);
          case Types.BOOLEAN:
            return a.getValueAsBoolean(value, false);
          case Types.TINYINT:
            return a.getValueAsByte(value, (byte)0);
          case Types.SMALLINT:
            return a.getValueAsShort(value, (short)0);
          case Types.INTEGER:
            return a.getValueAsInt(value, 0);
          case Types.BIGINT:
            return a.getValueAsLong(value, (long)0);
          case Types.FLOAT:
            return a.getValueAsFloat(value, (float)0);
          case Types.DOUBLE:
            return a.getValueAsDouble(value, 0.0);
          // Any SQL type not listed returns the stored object unconverted.
          default:
            return value;
        }
      }
      else {
        return value;
      }
    }
    
    throw new ConnectorException(ResultSetCacheRow.class.getSimpleName(), ErrorFactory4.format("Index out of range: The index must be between 1 and {0}.", index));
  }
  
  /**
   * Sets the value on the cache row at the given index
   * @param index
   * @param value
   */
  public void setValue(int index, Object value) {
    // An index outside the row is ignored silently, without an error.
    if(-1 < index && index < values.length) {
      values[index] = value;
      assigned[index] = ASSIGNED;
    }
  }
}
