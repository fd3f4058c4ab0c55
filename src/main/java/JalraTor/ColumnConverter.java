/*
 * Converts the values of one column between text and typed objects, choosing the route from the
 * column's declared type. create builds an instance from the connection's upper and lower
 * converters and its UseRSBTime option. evaluate then either passes the text straight through or
 * parses it with lower and formats it again with upper.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.UnsignedDataTypes;

class ColumnConverter extends AbstractColumnBinder {
    public static ColumnConverter create(ExtendedDataConnection conn, ColumnInfo colInfo) throws ConnectorException {
        // A null connection is rejected with IllegalArgumentException; colInfo is passed on
        // without a check.
        if (conn == null) {
            throw new IllegalArgumentException("Parameter conn is null");
        }

        DataTypeConverter upper = upperBoundOf(conn);
        DataTypeConverter lower = lowerBoundOf(conn);

        ColumnConverter colFormat = new ColumnConverter();
        colFormat.setEnabled(conn.getBooleanOption(DbOptions.UseRSBTime, false));
        colFormat.setBounds(colInfo, upper, lower);

        return colFormat;
    }

    @Override
    public Object evaluate(String strValue, int dataType, int desiredDataType) throws ConnectorException {
        Object obj;
        if (dataType == 12 || dataType == 1) {
            int revDataType = columnInfo.getDataType();
            // A truthy "IsUnsigned" extra setting swaps the declared type for its unsigned
            // counterpart before the route is chosen.
            String unsigned = StringUtils3.toBoolean(columnInfo.getExtraInfo("IsUnsigned"), false) ? "true" : null;

            if (unsigned != null) {
                revDataType = UnsignedDataTypes.convertToUnsignedDataType(revDataType);
            }

            if (revDataType != -2 && revDataType != -3) {
                if (revDataType == 12 || revDataType == 1) {
                    return strValue;
                } else {
                    int sc = desiredDataType;

                    // A desiredDataType of -1 means the column's own scale is used instead.
                    if (desiredDataType == -1) {
                        sc = columnInfo.getScale();
                    }

                    // The text is parsed into an object by lower and turned back into text by
                    // upper.
                    obj = lower.convertToObject(strValue, revDataType, sc);
                    return upper.convertToString(obj);
                }
            } else {
                return strValue;
            }
        } else {
            // Any incoming type other than 12 or 1 is converted directly by lower, with no round
            // trip.
            return lower.convertToObject(strValue, dataType, desiredDataType);
        }
    } // end evaluate
} // end ColumnConverter
