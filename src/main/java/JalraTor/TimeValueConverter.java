/*
 * Formats a time value as a string. settings.userName is the pattern when it is not empty;
 * otherwise the pattern is HH:mm:ss.fff.
 */
package JalraTor;

import java.sql.Time;

/**
 * Converts a time value to its string form.
 *
 */
class TimeValueConverter implements Invocable {

    @Override
    public Object invoke(Object value, WriteOptions settings) throws Exception {
        
        // A null value returns before settings is read.
        if(null == value)
            return null;
        
        String timeFormat = "HH:mm:ss.fff";
        if(!StringUtils3.isNullOrEmpty(settings.userName))
            timeFormat =  settings.userName;
        
        // Time and DateTimeValue are formatted with the pattern, TimeValue2 uses its own toString
        // and ignores the pattern, and any other type throws.
        if(value instanceof Time) {
            DateTimeValue dtv = new DateTimeValue((Time)value);
            return dtv.format(timeFormat, settings.debug);
        }
        else if(value instanceof DateTimeValue){
            return ((DateTimeValue)value).format(timeFormat, settings.debug);   
        }
        else if(value instanceof TimeValue2){
            return value.toString();   
        }
        else {
            throw new ConnectorException("TimeValueCast", "The column type() is not the same as the object type(" + value.getClass().getName() + ")");
        }
    }
}
