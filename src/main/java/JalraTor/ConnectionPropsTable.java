/*
 * Serves the sys_connection_props virtual table, which lists the properties that BaseDriverInfo
 * reports for a platform. queryRows takes the platform and IsSessionProperty filters from the
 * statement, with jdbc as the fallback platform, then steps through the property info cursor with
 * next() and getValue. When the session filter is true, it emits only session properties, using
 * fixed descriptive text and the current connection value. Otherwise it emits the non-hidden
 * properties, masks secret and external-token values, and applies any Visible filter. Each row is
 * a Vector laid out by the column order from initialize(), then wrapped into AttributeMap, RowKey
 * and ItemAdapter.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Virtual table for connection properties.
 */
class ConnectionPropsTable extends AbstractMetaTable {
    public ConnectionPropsTable() throws Exception {
        super("sys_connection_props");
    }

    @Override
    public void initialize() throws Exception {
        // The array positions match the index constants at the end of the class, and queryRows
        // fills rows by the same positions, so adding or reordering a column means changing all
        // three places.
        this.columns = new ColumnInfo[19];
        this.columns[0] = createVarcharColumn(0, "Name", 255);
        this.columns[1] = createVarcharColumn(1, "ShortDescription", 2000);
        this.columns[2] = createVarcharColumn(2, "Type", 255);
        this.columns[3] = createVarcharColumn(3, "Values", 2000);
        this.columns[4] = createVarcharColumn(4, "Default", 2000);
        this.columns[5] = createVarcharColumn(5, "Category", 255);
        this.columns[6] = this.createBooleanColumn(6, "Required");
        this.columns[7] = createVarcharColumn(7, "Value", 2000);
        this.columns[8] = createVarcharColumn(8, "IsSessionProperty", 255);
        this.columns[9] = createVarcharColumn(9, "Sensitivity", 255);
        this.columns[10] = createVarcharColumn(10, "PropertyName", 255);
        this.columns[11] = createIntegerColumn(11, "Ordinal");
        this.columns[12] = createIntegerColumn(12, "CatOrdinal");
        this.columns[13] = createVarcharColumn(13, "Hierarchy", 255);
        this.columns[14] = this.createBooleanColumn(14, "Visible");
        this.columns[15] = createVarcharColumn(15, "ETC", 2000);
        // Created as a pseudo column: queryRows reads platform only as a filter value and never
        // sets index 16 in a row it builds, so that slot stays null.
        this.columns[16] = createPseudoVarcharColumn(16, "platform", 20);
        this.columns[17] = createVarcharColumn(17, "alias", 2000);
        this.columns[18] = this.createBooleanColumn(18, "usercredential");
        // Called last, once every column slot has been filled.
        super.initialize();
    }

    @Override
    public List<ResultRow> queryRows(IDataAccess access, SqlQueryStatement statement, QueryParameterCollection parameters) throws Exception {
        // The access object must be a ConnectionWrapper whose connection is a ConnectionContext;
        // any other type fails here with ClassCastException.
        ConnectionContext connection = (ConnectionContext) ((ConnectionWrapper)access).getConnection();
        List rows = new ArrayList();
        ColumnInfo[] infos = this.appendColumns(this.columns, null);
        HashMap columnMap = indexColumnsByName(infos);
        String platform = getFilterValue(statement, "platform", parameters);
        // An empty platform filter falls back to jdbc, so a query with no platform condition lists
        // the jdbc property set.
        platform = StringUtils.defaultIfEmpty(platform, "jdbc");
        // false is passed as the fallback, so a missing IsSessionProperty filter takes the
        // full-listing branch below.
        boolean sessionOnly = StringUtils3.toBoolean(getFilterValue(statement, "IsSessionProperty", parameters), false);
        if (sessionOnly) {
            BaseDriverInfo properties = BaseDriverInfo.getPropertyInfo(platform);
            // A platform with no property info gives an empty result instead of an error.
            if (properties == null) {
                return new ArrayList();
            }

            while(properties.next()) {
                // Position 13 of the property info is the session flag; the other branch copies
                // the same value into the IsSessionProperty column.
                boolean isSession = StringUtils3.toBoolean(properties.getValue(13), false);
                if (isSession) {
                    String name = properties.getValue(0);
                    String value = connection.getConnectionProperty(name);
                    // setSize pads the vector with nulls so that set() can address every one of
                    // the infos.length positions; index 16 is never set.
                    Vector row = new Vector(infos.length);
                    row.setSize(infos.length);
                    row.set(0, name);
                    // Session rows carry fixed metadata (type String, not required, not visible).
                    // Only the name and the current value come from the property info and the
                    // connection.
                    row.set(1, "This is a session property, used to save information about this connection.");
                    row.set(2, "String");
                    row.set(3, "");
                    row.set(4, "");
                    row.set(5, "");
                    row.set(6, "false");
                    row.set(7, value);
                    row.set(8, "true");
                    row.set(9, null);
                    row.set(10, name);
                    row.set(11, null);
                    row.set(12, null);
                    row.set(13, null);
                    row.set(14, "false");
                    row.set(15, null);
                    row.set(17, "");
                    row.set(18, "false");
                    AttributeMap rowData = new AttributeMap(false, columnMap, row, null);
                    RowKey rowKey = new RowKey("", rowData);
                    ItemAdapter entry = new ItemAdapter(rowKey, true);
                    rows.add(entry);
                }
            }
        } else {
            // Collects every Visible filter value, so Visible IN ('true','false') keeps both
            // kinds; null means no Visible condition was given.
            String[] visibleFilter = getAllFilterValues(statement, "Visible", parameters);
            BaseDriverInfo properties = BaseDriverInfo.getPropertyInfo(platform);
            if (properties == null) {
                return new ArrayList();
            }

            // On the apiserver platform, RTK is exempt from both the hidden-property skip and the
            // Visible filter; other platforms have no exemptions.
            String[] alwaysShown = null;
            if (StringUtils3.equalsIgnoreCase("apiserver", platform)) {
                alwaysShown = new String[]{"RTK"};
            }

            while(properties.next()) {
                String name = properties.getValue(0);
                boolean isSession = StringUtils3.toBoolean(properties.getValue(13), false);
                String value = null;
                // Hidden properties are dropped before any value is read, unless they are named in
                // alwaysShown.
                if (connection.isHiddenProperty(name) && (alwaysShown == null || StringUtils3.indexOf(alwaysShown, name) == -1)) {
                    continue;
                }

                // Session values are shown as stored. Password and sensitive properties get a
                // fixed mask. Any other value is masked only when the connection reports it as an
                // external token.
                if (isSession) {
                    value = connection.getConnectionProperty(name);
                } else if (connection.isPasswordProperty(name) || connection.isSensitiveProperty(name)) {
                    value = "*****";
                } else {
                    value = connection.getConnectionProperty(name);
                    if (connection.isExternalTokenValue(name, value)) {
                        value = "externalToken://*****";
                    }
                }

                // Visibility is compared as the text true or false; for example, a filter of
                // ['false'] on a visible property gives indexOf -1, so the row is skipped unless
                // the name is exempt.
                if (visibleFilter != null && StringUtils3.indexOf(visibleFilter, properties.isVisible() ? "true" : "false") == -1 && (alwaysShown == null || StringUtils3.indexOf(alwaysShown, name) == -1)) {
                    continue;
                }

                Vector row = new Vector(infos.length);
                row.setSize(infos.length);
                // The property info positions do not follow the column order: column 0 Name takes
                // getValue(1), while column 10 PropertyName takes getValue(0), the name used for
                // hidden, session and masking checks.
                row.set(0, properties.getValue(1));
                row.set(1, properties.getValue(5));
                row.set(2, properties.getValue(2));
                row.set(3, properties.getValue(4));
                row.set(4, properties.getValue(3));
                row.set(5, properties.getValue(7));
                row.set(6, properties.getValue(6));
                row.set(7, value);
                row.set(8, properties.getValue(13));
                row.set(9, properties.getValue(9));
                row.set(10, name);
                String ordinal = properties.getValue(10);
                // Empty ordinals become null, so the integer columns never receive an empty
                // string.
                row.set(11, StringUtils3.isNullOrEmpty(ordinal) ? null : ordinal);
                String catOrdinal = properties.getValue(11);
                row.set(12, StringUtils3.isNullOrEmpty(catOrdinal) ? null : catOrdinal);
                row.set(13, properties.getValue(12));
                row.set(14, properties.getValue(8));
                row.set(15, properties.getValue(14));
                row.set(17, properties.getValue(15));
                row.set(18, properties.getValue(18));
                AttributeMap rowData = new AttributeMap(false, columnMap, row, null);
                RowKey rowKey = new RowKey("", rowData);
                ItemAdapter entry = new ItemAdapter(rowKey, true);
                rows.add(entry);
            }
        }

        return rows;
    }

    /**
     * Column positions used by initialize and queryRows; they must stay in step with the columns
     * array.
     */
    public static final int nameIndex = 0;
    public static final int shortDescIndex = 1;
    public static final int typeIndex = 2;
    public static final int valuesIndex = 3;
    public static final int defaultIndex = 4;
    public static final int categoryIndex = 5;
    public static final int requiredIndex = 6;
    public static final int valueIndex = 7;
    public static final int sessionPropIndex = 8;
    public static final int sensitivityIndex = 9;
    public static final int propertyNameIndex = 10;
    public static final int ordinalIndex = 11;
    public static final int catOrdinalIndex = 12;
    public static final int hierarchyIndex = 13;
    public static final int visibleIndex = 14;
    public static final int etcIndex = 15;
    public static final int platformIndex = 16;
    public static final int aliasIndex = 17;
    public static final int userCredentialIndex = 18;
}
