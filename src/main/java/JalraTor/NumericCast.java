/*
 * Converts a non-null value, through ObjectConverter, to the Java numeric type that matches the
 * SQL type fixed at construction. Null passes through as null.
 */
package JalraTor;

import java.sql.Types;

class NumericCast implements Invocable{

  private ObjectConverter valueConverter = new ObjectConverter();
  private int sqlType;

  public NumericCast(int sqlType){
    this.sqlType = sqlType;
  }

  @Override
  public Object invoke(Object value, WriteOptions connectionSettings) throws Exception {
    if(value == null){
      return null;
    }
    // Each case passes a zero of its target type as the second argument, except DECIMAL and
    // NUMERIC, which pass null.
    switch(sqlType){
      case Types.BIGINT:
        return valueConverter.getValueAsLong(value, (long)0);
      case Types.TINYINT:
        return valueConverter.getValueAsByte(value, (byte)0);
      case Types.DECIMAL:
      case Types.NUMERIC:
        return valueConverter.getValueAsDecimal(value, null);
      case Types.DOUBLE:
        return valueConverter.getValueAsDouble(value, 0.0);
      case Types.FLOAT:
        return valueConverter.getValueAsFloat(value, (float)0.0);
      case Types.INTEGER:
        return valueConverter.getValueAsInt(value, 0);
      case Types.SMALLINT:
        return valueConverter.getValueAsShort(value, (short)0);
    }
    // Any other SQL type, such as Types.VARCHAR, reaches this exception. connectionSettings is
    // never read.
    throw new ConnectorException("NumericValueCast", "The column type() is not the same as the object type(" + value.getClass().getName() + ")");
  }


}
