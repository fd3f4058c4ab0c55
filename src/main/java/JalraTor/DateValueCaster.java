/*
 * Formats a java.sql.Date or DateTimeValue as a date string, using a pattern from the write
 * options or yyyy-MM-dd when none is given.
 */
package JalraTor;

import java.sql.Date;

class DateValueCaster implements Invocable {
    @Override
    public Object invoke(final Object value, final WriteOptions writeOptions) throws Exception {
        if (value == null) {
            return null;
        }
        String formatDateString = "yyyy-MM-dd";
        // The pattern comes from writeOptions.userName, and a null or empty value keeps the
        // default.
        if (!StringUtils3.isNullOrEmpty(writeOptions.userName)) {
            formatDateString = writeOptions.userName;
        }
        if (value instanceof Date) {
            final DateTimeValue dt = new DateTimeValue((Date)value);
            return dt.format(formatDateString, writeOptions.debug);
        }
        if (value instanceof DateTimeValue) {
            return ((DateTimeValue)value).format(formatDateString, writeOptions.debug);
        }
        // Any other non-null type is rejected with an exception.
        throw new ConnectorException("DateValueCast", "The column type() is not the same as the object type(" + value.getClass().getName() + ")");
    }
}
