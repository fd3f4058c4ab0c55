/*
 * Base for objects that turn a list of array element values into one string and back, with
 * subclasses supplying initialize, format and parse. The static create method reads the array
 * value format option and describes the element type as a MetaInfo built from the column. It gives
 * that element a column converter and, for the JSON format, returns an initialized
 * JsonArrayDataType.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataTypeExtension;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;

import java.util.Hashtable;
import java.util.List;

/**
 * 负责格式化和分析数组值的基类.
 */
public abstract class ArrayValueHandler {
    /**
     * For handlers made by create, this is the element description rather than the original
     * column.
     */
    protected final ColumnInfo columnInfo;
    protected final AbstractColumnBinder typeHandler;
    protected final IDataTypeExtension dataTypeExtension;
    protected final DataTypeConverter converter;

    protected ArrayValueHandler(ColumnInfo columnInfo, AbstractColumnBinder typeHandler, DataTypeConverter converter, IDataTypeExtension extension) {
        this.columnInfo = columnInfo;
        this.typeHandler = typeHandler;
        this.converter = converter;
        this.dataTypeExtension = extension;
    }

    public abstract void initialize() throws Exception;

    public static ArrayValueHandler create(ExtendedDataConnection properties, ColumnInfo columnInfo) throws Exception {
        String arrayFormat = properties.getStringOption(DbOptions.ArrayValueFormat, (String)null);
        // With the option unset, no handler is made and null is returned.
        if (arrayFormat == null) {
            return null;
        } else {
            List na = InfoUtilities.cloneExtraInfo(columnInfo);
            String typeName = columnInfo.getExtraInfo("ArrayValueTypeName");
            // When the column names an element type, that name is set as SystemDataType in the
            // element's extra info.
            if (!StringUtils3.isNullOrEmpty(typeName)) {
                Hashtable pairs = new Hashtable<>();
                pairs.put("SystemDataType", typeName);
                na = InfoUtilities.createExtraInfo(na, pairs);
            }

            IDataTypeExtension extension = (IDataTypeExtension)properties.getByClass(IDataTypeExtension.class);
            // The element's type code comes from the column's ArrayValueType extra info and
            // replaces the column's own type in the MetaInfo below.
            int jt = StringUtils3.parseInt(columnInfo.getExtraInfo("ArrayValueType"));
            MetaInfo info = new MetaInfo(
                columnInfo.getOrdinal(),
                columnInfo.getCatalogName(),
                columnInfo.getSchemaName(),
                columnInfo.getTableName(),
                columnInfo.getTableAlias(),
                columnInfo.getColumnName(),
                columnInfo.getColumnAlias(),
                jt,
                columnInfo.getBinaryDataType(),
                columnInfo.getColumnSize(),
                columnInfo.getPrecision(),
                columnInfo.getScale(),
                columnInfo.getIsDbGenerated(),
                columnInfo.getIsOwnedByDB(),
                columnInfo.getIsHidden(),
                columnInfo.getIsNullable(),
                columnInfo.getIsReadonly(),
                columnInfo.getIsKey(),
                columnInfo.getIsAutoIncrement(),
                columnInfo.getDescription(),
                columnInfo.getReference(),
                na
            );
            AbstractColumnBinder typeHandler = null;
            // 91, 92 and 93 are the java.sql.Types codes for DATE, TIME and TIMESTAMP; these go
            // through ColumnConverter, as all other types do.
            switch (jt) {
                case 91:
                case 92:
                case 93:
                    typeHandler = ColumnConverter.create(properties, info);
                    break;
                default:
                    typeHandler = ColumnConverter.create(properties, info);
            }

            // The format is compared ignoring case, and JSON is the only one handled. Any other
            // value throws with the value in the message, and initialize runs before the handler
            // is returned.
            if (StringUtils3.equalsIgnoreCase("JSON", arrayFormat)) {
                JsonArrayDataType jsonAt = new JsonArrayDataType(info, typeHandler, properties.getServerConverter(), extension);
                jsonAt.initialize();
                return jsonAt;
            } else {
                throw new Exception("The Array Value Format '" + arrayFormat + "' is unsupported.");
            }
        }
    }

    public abstract String format(List<Object> source) throws Exception;

    public abstract List<Object> parse(String source) throws Exception;

    public ColumnInfo getColumnInfo() {
        return this.columnInfo;
    }
}
