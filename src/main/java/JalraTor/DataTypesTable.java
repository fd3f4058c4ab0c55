/*
 * Names the result columns of the system data types table and builds an in-memory result set for
 * it. The string constants name columns, and TYPE_SPECS pairs ten of them with a java.sql.Types
 * code. createResultSet turns such a spec array plus row data into a ListResultSet whose column
 * metadata is marked as system data types.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class DataTypesTable {
  public static final String TABLE_NAME             = "sys_datatypes";

  public static final String TYPE_NAME              = "TypeName";
  public static final String PROVIDER_DB_TYPE       = "ProviderDbType";
  public static final String COLUMN_SIZE            = "ColumnSize";
  public static final String CREATE_FORMAT          = "CreateFormat";
  public static final String CREATE_PARAMETERS      = "CreateParameters";
  public static final String DATA_TYPE              = "DataType";
  public static final String IS_AUTO_INCREMENTABLE  = "IsAutoIncrementable";
  public static final String IS_BEST_MATCH          = "IsBestMatch";
  public static final String IS_CASE_SENSITIVE      = "IsCaseSensitive";
  public static final String IS_CONCURRENCY_TYPE    = "IsConcurrencyType";
  public static final String IS_FIXED_LENGTH        = "IsFixedLength";
  public static final String IS_FIXED_PRECISION_SCALE = "IsFixedPrecisionScale";
  public static final String IS_LITERAL_SUPPORTED   = "IsLiteralSupported";
  public static final String IS_LONG                = "IsLong";
  public static final String IS_NULLABLE            = "IsNullable";
  public static final String IS_SEARCHABLE          = "IsSearchable";
  public static final String IS_SEARCHABLE_WITH_LIKE = "IsSearchableWithLike";
  public static final String IS_UNSIGNED            = "IsUnsigned";
  public static final String LITERAL_PREFIX         = "LiteralPrefix";
  public static final String LITERAL_SUFFIX         = "LiteralSuffix";
  public static final String MAXIMUM_SCALE          = "MaximumScale";
  public static final String MINIMUM_SCALE          = "MinimumScale";

  public static final String LENGTH                 = "length";
  public static final String MAX_LENGTH             = "max length";
  public static final String PRECISION              = "precision";
  public static final String SCALE                  = "scale";

  /**
   * Ten entries, in the order createResultSet creates their columns; several constants above, such
   * as IsLong and IsUnsigned, have no entry here and so get no column.
   */
  public static final DataTypeSpec[] TYPE_SPECS = new DataTypeSpec[] {
      new DataTypeSpec(TYPE_NAME,255,Types.VARCHAR), new DataTypeSpec(PROVIDER_DB_TYPE,255,Types.INTEGER),
      new DataTypeSpec(COLUMN_SIZE,255,Types.INTEGER), new DataTypeSpec(CREATE_FORMAT,255,Types.VARCHAR),
      new DataTypeSpec(CREATE_PARAMETERS,255,Types.VARCHAR), new DataTypeSpec(DATA_TYPE,255,Types.VARCHAR),
      new DataTypeSpec(IS_FIXED_LENGTH,255,Types.BOOLEAN),
      new DataTypeSpec(IS_FIXED_PRECISION_SCALE,255,Types.BOOLEAN),
      new DataTypeSpec(MAXIMUM_SCALE,255,Types.INTEGER), new DataTypeSpec(MINIMUM_SCALE,255,Types.INTEGER)
  };

  /**
   * specs and data must both be non-null. Each element of data must be a Vector holding one row,
   * and its toArray result goes to addRow as-is, in the Vector's element order, with no check
   * against the number of specs.
   */
  public static IResultSet createResultSet(DataTypeSpec[] specs, Vector data, DataTypeConverter converter) {
    MetaInfo[] infos = new MetaInfo[specs.length];
    for (int i=0; i<specs.length; i++) {
      // Each column carries two traits: the marker SystemDataType and the lower-case name of its
      // java.sql.Types code from JdbcDataAccess.getTypeNameLower.
      List traits = new ArrayList();
      traits.add("SystemDataType");
      traits.add(JdbcDataAccess.getTypeNameLower(specs[i].type));
      // Only the spec's name, given in two argument positions, and its type vary between columns;
      // every other constructor argument is the same fixed value for all of them.
      infos[i] =  new MetaInfo(
        -1, "", "", "", "", specs[i].name,
        specs[i].name, specs[i].type, 0, 2000, 0, 0, false, false, false, true, true, false, false,
        null, null, traits);
    }

    // The converter is handed to the result set unchanged; this method never calls it.
    ListResultSet resultSet = new ListResultSet(infos, converter);
    for (Iterator iter=data.iterator(); iter.hasNext();) {
      Vector typeSpecs = (Vector)iter.next();
      resultSet.addRow(typeSpecs.toArray());
    }

    return resultSet;
  }
}
