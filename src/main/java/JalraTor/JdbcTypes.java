/*
 * Supplies fixed result-set layouts for JDBC catalog listings, plus the rules that turn a SQL type
 * code and optional size and scale text into a column size, a display size and decimal digits.
 * Each layout is a public static ColumnDescriptor array built from a column name, a width and a
 * java.sql.Types code. resolveSizes chains the size helpers: a given size goes through
 * getSizeAdjusted, a missing one through getDefaultColumnSize and getSizeFor, and a missing scale
 * through getDefaultDecimalDigits. getSqlTypeName and getTypeName resolve type names and fall back
 * to a fixed table. toArrayColumnInfo uses both paths to rebuild a column marked as an array into
 * an ARRAY-typed MetaInfo.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataTypeExtension;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;

import java.sql.Types;
import java.util.Hashtable;
import java.util.List;

/**
 * All members are static. The descriptor fields are public and not final, so every user of the
 * class shares the same arrays, and a change made through one reference is seen by all.
 */
public class JdbcTypes {

   /**
    * Table listing layout whose names follow the leading result columns of
    * DatabaseMetaData.getTables, each typed 12 (Types.VARCHAR).
    */
   public static ColumnDescriptor[] tableColumnDescriptors = {
	   new ColumnDescriptor("TABLE_CAT"  , 255,12),
	   new ColumnDescriptor("TABLE_SCHEM", 255,12), 
	   new ColumnDescriptor("TABLE_NAME" , 512,12), 
	   new ColumnDescriptor("TABLE_TYPE" , 255,12),
	   new ColumnDescriptor("REMARKS"    , 512,12) };

   /**
    * Twenty-four entries in the column order of DatabaseMetaData.getColumns. The third argument 12
    * is Types.VARCHAR and 4 is Types.INTEGER, while SOURCE_DATA_TYPE uses 5 (Types.SMALLINT).
    */
   public static ColumnDescriptor[] columnDescriptors = {
	   new ColumnDescriptor("TABLE_CAT"         , 255,12),
	   new ColumnDescriptor("TABLE_SCHEM"       , 255,12),
	   new ColumnDescriptor("TABLE_NAME"        , 512,12),
	   new ColumnDescriptor("COLUMN_NAME"       , 512,12),
	   new ColumnDescriptor("DATA_TYPE"         , 12,4),
	   new ColumnDescriptor("TYPE_NAME"         , 32 ,12),
	   new ColumnDescriptor("COLUMN_SIZE"       , 12,4),
	   new ColumnDescriptor("BUFFER_LENGTH"     , 12, 4),
	   new ColumnDescriptor("DECIMAL_DIGITS"    , 12, 4),
	   new ColumnDescriptor("NUM_PREC_RADIX"    , 12, 4),
	   new ColumnDescriptor("NULLABLE"          , 12, 4),
	   new ColumnDescriptor("REMARKS"           , 512,12),
	   new ColumnDescriptor("COLUMN_DEF"        , 512,12),
	   new ColumnDescriptor("SQL_DATA_TYPE"     , 12,4),
	   new ColumnDescriptor("SQL_DATETIME_SUB"  , 12, 4),
	   new ColumnDescriptor("CHAR_OCTET_LENGTH" , 12, 4),
	   new ColumnDescriptor("ORDINAL_POSITION"  , 12,4),
	   new ColumnDescriptor("IS_NULLABLE"       , 12,12),
	   new ColumnDescriptor("SCOPE_CATALOG"     , 255,12),
	   new ColumnDescriptor("SCOPE_SCHEMA"      , 255,12),
	   new ColumnDescriptor("SCOPE_TABLE"       , 255,12),
	   new ColumnDescriptor("SOURCE_DATA_TYPE"  , 5, 5),
	   new ColumnDescriptor("IS_AUTOINCREMENT"  , 255,12),
	   new ColumnDescriptor("IS_GENERATEDCOLUMN", 255,12) };

   /**
    * Eight text columns in the order of DatabaseMetaData.getColumnPrivileges; IS_GRANTABLE is
    * sized 3, which fits YES.
    */
   public static ColumnDescriptor[] colPrivDescriptors = {
	   new ColumnDescriptor("TABLE_CAT" , 255,12),
	   new ColumnDescriptor("TABLE_SCHEM", 255,12),
	   new ColumnDescriptor("TABLE_NAME", 255,12),
	   new ColumnDescriptor("COLUMN_NAME", 255,12),
	   new ColumnDescriptor("GRANTOR", 255, 12),
	   new ColumnDescriptor("GRANTEE", 255, 12),
	   new ColumnDescriptor("PRIVILEGE", 64, 12),
	   new ColumnDescriptor("IS_GRANTABLE", 3, 12) };

   /**
    * Twenty-one entries shaped like DatabaseMetaData.getAttributes. Here IS_NULLABLE and the scope
    * columns carry code 1 (Types.CHAR) rather than 12.
    */
   public static ColumnDescriptor[] AttributeDescriptors = { 
	   new ColumnDescriptor("TYPE_CAT"         , 255,12),
	   new ColumnDescriptor("TYPE_SCHEM"       , 255, 12),
	   new ColumnDescriptor("TYPE_NAME"        , 32, 12),
	   new ColumnDescriptor("ATTR_NAME"        , 32,12),
	   new ColumnDescriptor("DATA_TYPE"        , 32,4),
	   new ColumnDescriptor("R_TYPE_NAME"      , 32 , 12),
	   new ColumnDescriptor("ATTR_SIZE"        , 32 ,4),
	   new ColumnDescriptor("DECIMAL_DIGITS"   , 32, 4),
	   new ColumnDescriptor("NUM_PREC_RADIX"   , 32, 4),
	   new ColumnDescriptor("NULLABLE"          , 32,4),
	   new ColumnDescriptor("REMARKS"           , 32,12),
	   new ColumnDescriptor("ATTR_DEF"          , 32,12),
	   new ColumnDescriptor("SQL_DATA_TYPE"     , 32,4),
	   new ColumnDescriptor("SQL_DATETIME_SUB"  , 32,4),
	   new ColumnDescriptor("CHAR_OCTET_LENGTH" , 32,4),
	   new ColumnDescriptor("ORDINAL_POSITION"  , 32,4),
	   new ColumnDescriptor("IS_NULLABLE"       , 32,1),
	   new ColumnDescriptor("SCOPE_CATALOG"     , 255,1),
	   new ColumnDescriptor("SCOPE_SCHEMA"       ,255,1), 
	   new ColumnDescriptor("SCOPE_TABLE"        ,255,1), 
	   new ColumnDescriptor("SOURCE_DATA_TYPE"   ,5,5)};

   /**
    * Eight entries in DatabaseMetaData.getBestRowIdentifier order; SCOPE, DECIMAL_DIGITS and
    * PSEUDO_COLUMN are typed 5 (Types.SMALLINT).
    */
   public static ColumnDescriptor[] bestRowIdentifierDescriptors = {
	   new ColumnDescriptor("SCOPE", 5 ,5),
	   new ColumnDescriptor("COLUMN_NAME", 255 ,12) , 
	   new ColumnDescriptor("DATA_TYPE", 32, 4),
	   new ColumnDescriptor("TYPE_NAME", 32, 12),
	   new ColumnDescriptor("COLUMN_SIZE", 10, 4),
	   new ColumnDescriptor("BUFFER_LENGTH", 10, 4),
	   new ColumnDescriptor("DECIMAL_DIGITS", 5, 5),
	   new ColumnDescriptor("PSEUDO_COLUMN", 5, 5) };
     

   /**
    * Single-column layout holding only the catalog name, as DatabaseMetaData.getCatalogs returns
    * it.
    */
   public static ColumnDescriptor[] catalogDescriptors = {
	   new ColumnDescriptor("TABLE_CAT", 255,12) };
   
   /**
    * Four columns, each typed -1 (Types.LONGVARCHAR) and given width 255.
    */
   public static ColumnDescriptor[] createParamDescriptors = {
	   new ColumnDescriptor("NAME", 255, -1),
	   new ColumnDescriptor("MAX_LEN", 255,-1), 
	   new ColumnDescriptor("DEFAULT", 255, -1),
	   new ColumnDescriptor("DESCRIPTION", 255,-1)};


/**************************************************************************/
// GetExportedKeys resultset structure
/**************************************************************************/


   public static ColumnDescriptor[] exportedKeysColumnDescriptors = {
   new ColumnDescriptor("PKTABLE_CAT", 255, 12), 
   new ColumnDescriptor("PKTABLE_SCHEM", 255, 12), 
   new ColumnDescriptor("PKTABLE_NAME", 255, 12), 
   new ColumnDescriptor("PKCOLUMN_NAME", 255, 12), 
   new ColumnDescriptor("FKTABLE_CAT", 255, 12), 
   new ColumnDescriptor("FKTABLE_SCHEM", 255, 12), 
   new ColumnDescriptor("FKTABLE_NAME", 255, 12), 
   new ColumnDescriptor("FKCOLUMN_NAME", 255, 12), 
   new ColumnDescriptor("KEY_SEQ", 5, 5), 
   new ColumnDescriptor("UPDATE_RULE", 5, 5), 
   new ColumnDescriptor("DELETE_RULE", 5, 5), 
   new ColumnDescriptor("FK_NAME", 255, 12), 
   new ColumnDescriptor("PK_NAME", 255, 12), 
   new ColumnDescriptor("DEFERRABILITY", 5,5) }; 


 /**************************************************************************/
 // GetCrossReference resultset structure
 /**************************************************************************/

   public static ColumnDescriptor[] crossReferenceColumnDescriptors = {
   new ColumnDescriptor("PKTABLE_CAT", 255, 12), 
   new ColumnDescriptor("PKTABLE_SCHEM", 255, 12), 
   new ColumnDescriptor("PKTABLE_NAME", 255, 12), 
   new ColumnDescriptor("PKCOLUMN_NAME", 512, 12), 
   new ColumnDescriptor("FKTABLE_CAT", 512, 12), 
   new ColumnDescriptor("FKTABLE_SCHEM", 512, 12), 
   new ColumnDescriptor("FKTABLE_NAME", 512, 12), 
   new ColumnDescriptor("FKCOLUMN_NAME", 512, 12), 
   new ColumnDescriptor("KEY_SEQ", 5, 5), 
   new ColumnDescriptor("UPDATE_RULE", 5, 5), 
   new ColumnDescriptor("DELETE_RULE", 5, 5), 
   new ColumnDescriptor("FK_NAME", 32, 12), 
   new ColumnDescriptor("PK_NAME", 32, 12), 
   new ColumnDescriptor("DEFERRABILITY", 5, 5)};

 /**************************************************************************/
 // GetIndexInfo resultset structure
 /**************************************************************************/

   public static ColumnDescriptor[] indexInfoColumnDescriptors = {
   new ColumnDescriptor("TABLE_CAT", 255, 12), 
   new ColumnDescriptor("TABLE_SCHEM", 255, 12), 
   new ColumnDescriptor("TABLE_NAME", 255, 12), 
   new ColumnDescriptor("NON_UNIQUE", 255, Types.BOOLEAN), 
   new ColumnDescriptor("INDEX_QUALIFIER", 255, 12), 
   new ColumnDescriptor("INDEX_NAME", 255, 12), 
   new ColumnDescriptor("TYPE", 5, 5), // 0 statistic, 1 clustered, 2 hashed, 3 other
   new ColumnDescriptor("ORDINAL_POSITION", 5, 5), 
   new ColumnDescriptor("COLUMN_NAME", 255, 12), 
   new ColumnDescriptor("ASC_OR_DESC", 5, 12), 
   new ColumnDescriptor("CARDINALITY", 12, 4), 
   new ColumnDescriptor("PAGES", 32, 4), 
   new ColumnDescriptor("FILTER_CONDITION", 255, 12) };

/**************************************************************************/
      // GetTableTypes resultset structure
/**************************************************************************/

   public static ColumnDescriptor[] tableTypesColumnDescriptors = {
      new ColumnDescriptor("TABLE_TYPE", 5, 12) };

 /**************************************************************************/
   // GetSchemata resultset structure
 /**************************************************************************/

   public static ColumnDescriptor[] schemaColumnDescriptors = {
      new ColumnDescriptor("TABLE_SCHEM", 255, 12),
      new ColumnDescriptor("TABLE_CATALOG", 255, 12) };

 /**************************************************************************/
   // GetPrimaryKeys resultset structure
 /**************************************************************************/

   public static ColumnDescriptor[] primaryKeyColumnDescriptors = {
   new ColumnDescriptor("TABLE_CAT", 255, 12), 
   new ColumnDescriptor("TABLE_SCHEM", 255, 12), 
   new ColumnDescriptor("TABLE_NAME", 255, 12), 
   new ColumnDescriptor("COLUMN_NAME", 512, 12), 
   new ColumnDescriptor("KEY_SEQ", 5, 5), 
   new ColumnDescriptor("PK_NAME", 32, 12) };

 /**************************************************************************/
 // GetImportedKeys resultset structure
 /**************************************************************************/

   public static ColumnDescriptor[] importedKeysColumnDescriptors = {
   new ColumnDescriptor("PKTABLE_CAT", 255, 12), 
   new ColumnDescriptor("PKTABLE_SCHEM", 255, 12), 
   new ColumnDescriptor("PKTABLE_NAME", 255, 12), 
   new ColumnDescriptor("PKCOLUMN_NAME", 512, 12), 
   new ColumnDescriptor("FKTABLE_CAT", 512, 12), 
   new ColumnDescriptor("FKTABLE_SCHEM", 512, 12), 
   new ColumnDescriptor("FKTABLE_NAME", 512, 12), 
   new ColumnDescriptor("FKCOLUMN_NAME", 512, 12), 
   new ColumnDescriptor("KEY_SEQ", 5, 5), 
   new ColumnDescriptor("UPDATE_RULE", 5, 5), 
   new ColumnDescriptor("DELETE_RULE", 5, 5), 
   new ColumnDescriptor("FK_NAME", 32, 12), 
   new ColumnDescriptor("PK_NAME", 32, 12), 
   new ColumnDescriptor("DEFERRABILITY", 5, 5)};

 /**************************************************************************/
 // GetProcedures resultset structure
 /**************************************************************************/
   public static ColumnDescriptor[] procedureColumnDescriptors = {
   new ColumnDescriptor("PROCEDURE_CAT"  , 255, 12), 
   new ColumnDescriptor("PROCEDURE_SCHEM", 255, 12),
   new ColumnDescriptor("PROCEDURE_NAME" , 512, 12), 
   new ColumnDescriptor("reserved1",0 , 12), 
   new ColumnDescriptor("reserved2", 0, 12),
   new ColumnDescriptor("reserved3", 0, 12), 
   new ColumnDescriptor("REMARKS", 512, 12), 
   new ColumnDescriptor("PROCEDURE_TYPE", 5, 5),
   new ColumnDescriptor("SPECIFIC_NAME",512, 12)};

 /**************************************************************************/
   // GetProcedureColumns resultset structure
 /**************************************************************************/

   public static ColumnDescriptor[] procedureColumnsColumnDescriptors = {
   new ColumnDescriptor("PROCEDURE_CAT"   , 255, 12), 
   new ColumnDescriptor("PROCEDURE_SCHEM" , 255, 12), 
   new ColumnDescriptor("PROCEDURE_NAME"  , 512, 12),
   new ColumnDescriptor("COLUMN_NAME"     , 512, 12), 
   new ColumnDescriptor("COLUMN_TYPE"     , 5, 5), 
   // resultset, parameter, return value
   new ColumnDescriptor("DATA_TYPE"       , 12, 4),
   new ColumnDescriptor("TYPE_NAME"       , 32, 12), // data source dependent type name
   new ColumnDescriptor("PRECISION"       , 12,12),
   new ColumnDescriptor("LENGTH"          , 32, 4),
   new ColumnDescriptor("SCALE"           , 5, 5),
   new ColumnDescriptor("RADIX"           , 5, 5), 
   new ColumnDescriptor("NULLABLE"        , 5, 5), 
   new ColumnDescriptor("REMARKS"         , 512, 12), 
   new ColumnDescriptor("COLUMN_DEF"      , 255, 12), 
   new ColumnDescriptor("SQL_DATA_TYPE"    , 12, 4), 
   new ColumnDescriptor("SQL_DATETIME_SUB" , 32, 4),
   new ColumnDescriptor("CHAR_OCTET_LENGTH", 12, 4),
   new ColumnDescriptor("ORDINAL_POSITION" , 12, 4), 
   new ColumnDescriptor("IS_NULLABLE"      , 5, 12) , 
   // YES, empty string=unknown, NO
   new ColumnDescriptor("SPECIFIC_NAME", 255, 12),
   new ColumnDescriptor("SUPPORTS_STREAMS", 3, Types.BOOLEAN) };

 /**************************************************************************/
   // GetFunctionColumns resultset structure
 /**************************************************************************/

   public static ColumnDescriptor[] functionColumnsColumnDescriptors = {
   new ColumnDescriptor("FUNCTION_CAT"   , 255, -1), 
   new ColumnDescriptor("FUNCTION_SCHEM" , 255, -1), 
   new ColumnDescriptor("FUNCTION_NAME"  , 255, -1),
   new ColumnDescriptor("COLUMN_NAME"    , 255, -1), 
   new ColumnDescriptor("COLUMN_TYPE"    , 5, 5), 
   // resultset, parameter, return value
   new ColumnDescriptor("DATA_TYPE"      , 32, 4), 
   new ColumnDescriptor("TYPE_NAME"      , 255, -1), // data source dependent type name
		
   new ColumnDescriptor("PRECISION"      , 255, -1),
   new ColumnDescriptor("LENGTH"         , 255, -1),
   new ColumnDescriptor("SCALE"          , 5, 5),
   new ColumnDescriptor("RADIX"          , 5, 5), 
   new ColumnDescriptor("NULLABLE"       , 5, 5), 
   new ColumnDescriptor("REMARKS"        , 255, -1), 
   new ColumnDescriptor("CHAR_OCTET_LENGTH", 32, 4),
   new ColumnDescriptor("ORDINAL_POSITION" , 32, 4), 
   new ColumnDescriptor("IS_NULLABLE"      , 255, -1),
   new ColumnDescriptor("SPECIFIC_NAME" , 255, -1) };

 /**************************************************************************/
   // GetFunctions resultset structure
 /**************************************************************************/

   public static ColumnDescriptor[] functionColumnDescriptors = {
   new ColumnDescriptor("FUNCTION_CAT"  , 255, -1), 
   new ColumnDescriptor("FUNCTION_SCHEM", 255, -1),
   new ColumnDescriptor("FUNCTION_NAME" , 255, -1), 
   new ColumnDescriptor("REMARKS", 255, -1), 
   new ColumnDescriptor("FUNCTION_TYPE", 5, 5), 
   // unknown, no table, returns table
   new ColumnDescriptor("SPECIFIC_NAME", 255, -1) };

   /**
    * Four text columns in DatabaseMetaData.getSuperTables order.
    */
   public static ColumnDescriptor[] superTablesDescriptors = {
   new ColumnDescriptor("TABLE_CAT", 255, 12), 
   new ColumnDescriptor("TABLE_SCHEM", 255 , 12),
   new ColumnDescriptor("TABLE_NAME" , 255,  12), 
   new ColumnDescriptor("SUPERTABLE_NAME" ,32, 12) };

   /**
    * Six text columns in DatabaseMetaData.getSuperTypes order.
    */
   public static ColumnDescriptor[] superTypesDescriptors = {
   new ColumnDescriptor("TYPE_CAT" , 255,  12), 
   new ColumnDescriptor("TYPE_SCHEM" ,255,  12),
   new ColumnDescriptor("TYPE_NAME"  , 255, 12), 
   new ColumnDescriptor("SUPERTYPE_CAT" , 255,  12),
   new ColumnDescriptor("SUPERTYPE_SCHEM" , 255, 12), 
   new ColumnDescriptor("SUPERTYPE_NAME",32,  12) };

   /**
    * Eighteen entries in DatabaseMetaData.getTypeInfo order. The four flag columns use
    * Types.BOOLEAN with width 3, and the numeric ones use 4 (Types.INTEGER).
    */
   public static ColumnDescriptor[] typeInfoDescriptors = {
   new ColumnDescriptor("TYPE_NAME", 255,  12), 
   new ColumnDescriptor("DATA_TYPE", 12,  4),
   new ColumnDescriptor("PRECISION", 12,  4), 
   new ColumnDescriptor("LITERAL_PREFIX" , 255, 12),
   new ColumnDescriptor("LITERAL_SUFFIX" , 255, 12), 
   new ColumnDescriptor("CREATE_PARAMS" , 255, 12),
   new ColumnDescriptor("NULLABLE"      ,5, 4),
   new ColumnDescriptor("CASE_SENSITIVE" ,3,  Types.BOOLEAN),
   new ColumnDescriptor("SEARCHABLE"    ,5,  4),
   new ColumnDescriptor("UNSIGNED_ATTRIBUTE", 3,  Types.BOOLEAN), 
   new ColumnDescriptor("FIXED_PREC_SCALE", 3, Types.BOOLEAN), 
   new ColumnDescriptor("AUTO_INCREMENT" , 3 , Types.BOOLEAN), 
   new ColumnDescriptor("LOCAL_TYPE_NAME" , 255, 12),
   new ColumnDescriptor("MINIMUM_SCALE" , 5,  4), 
   new ColumnDescriptor("MAXIMUM_SCALE" , 5,  4),
   new ColumnDescriptor("SQL_DATA_TYPE" , 12, 4), 
   new ColumnDescriptor("SQL_DATETIME_SUB",12, 4), 
   new ColumnDescriptor("NUM_PREC_RADIX",12, 4) };

 // getUDTs column descriptor
   public static ColumnDescriptor[] udtColumnDescriptors = {
   new ColumnDescriptor("TYPE_CAT" , 255,  12), 
   new ColumnDescriptor("TYPE_SCHEM" ,255,  12),
   new ColumnDescriptor("TYPE_NAME"  , 255, 12), 
   new ColumnDescriptor("CLASS_NAM" , 255,  12),
   new ColumnDescriptor("DATA_TYPE" , 12,  4), 
   new ColumnDescriptor("REMARKS", 255,  12),
   new ColumnDescriptor("BASE_TYPE", 5,  5) };

   /**
    * Eight entries in DatabaseMetaData.getVersionColumns order. COLUMN_NAME and TYPE_NAME use
    * Types.CHAR instead of the 12 used by the other layouts.
    */
   public static ColumnDescriptor[] versionColumnDescriptors = {
   new ColumnDescriptor("SCOPE", 5,  5), 
   new ColumnDescriptor("COLUMN_NAME", 32, Types.CHAR),
   new ColumnDescriptor("DATA_TYPE", 5,  4), 
   new ColumnDescriptor("TYPE_NAME" ,16, Types.CHAR),
   new ColumnDescriptor("COLUMN_SIZE" , 16, 4), 
   new ColumnDescriptor("BUFFER_LENGTH",16,  4),
   new ColumnDescriptor("DECIMAL_DIGITS", 16, 5), 
   new ColumnDescriptor("PSEUDO_COLUMN" , 5,  5)};

   /**
    * Seven text columns, all width 255, for type-level privilege rows.
    */
   public static ColumnDescriptor[] typePrivExtColumnDescriptors = {
   new ColumnDescriptor("TYPE_CAT" , 255,  12), 
   new ColumnDescriptor("TYPE_SCHEM" ,255,  12),
   new ColumnDescriptor("TYPE_NAME"  , 255, 12), 
   new ColumnDescriptor("GRANTOR" ,255,  12),
   new ColumnDescriptor("GRANTEE" , 255, 12), 
   new ColumnDescriptor("PRIVILEGE",255,  12),
   new ColumnDescriptor("IS_GRANTABLE", 255, 12)};

   
   /**
    * Turns a type code and optional size and scale text into {columnSize, displaySize,
    * decimalDigits}. For DECIMAL with both strings empty, getColumnLength gives 38, getDisplaySize
    * gives 38 and the digits are min(38, 6) = 6, so the result is {38, 38, 6}. For TIMESTAMP with
    * both strings empty, the result is {25, 25, 3}.
    */
   public static int[] resolveSizes(int columnSqlType, String sizeString, String decString) throws ConnectorException{
      int columnSize = 0;
      int displaySize = 0;
      int precision = 0;

      // A non-empty size is parsed and then only shifted by getSizeAdjusted, with no range clamp:
      // INTEGER with "11" yields columnSize 11 and displaySize 10.
      if(sizeString != null && sizeString.length() > 0){
         columnSize = StringUtils3.toInt(sizeString);
         displaySize = getSizeAdjusted(columnSqlType, columnSize);
      }
      else{
         // A null or empty size falls back to the type's default width and its clamped display
         // width. INTEGER gets 11 and then 10, because getDisplaySize subtracts one first.
         columnSize = getDefaultColumnSize(columnSqlType);
         displaySize = getSizeFor(columnSqlType, columnSize);
      }

      // The listed integer, character, binary and boolean types report zero decimal digits and
      // ignore decString entirely.
      switch(columnSqlType){
         case Types.BIGINT:
         case Types.LONGVARBINARY:
         case Types.VARBINARY:
         case Types.CHAR:
         case Types.INTEGER:
         case Types.SMALLINT:
         case Types.VARCHAR:
         case Types.BOOLEAN:
            precision = 0;
            break;
         default:
            // Every other type, including DECIMAL, TIME and TIMESTAMP, takes its digits from
            // decString. When decString is null or empty, they come from getDecimalDigits with -1.
            if(decString != null && decString.length() > 0){
               precision = StringUtils3.toInt(decString);
            }
            else{
               precision = getDefaultDecimalDigits(columnSqlType);
            }
            // Digits are capped at the display width: NUMERIC with size "5" and scale "8" gives
            // min(5, 8) = 5.
            precision = Math.min(displaySize, precision);
            break;
      }
      // The order is columnSize, displaySize, digits, and toArrayColumnInfo reads the elements by
      // these indices.
      return new int[] { columnSize, displaySize, precision };
   }

   /**
    * Picks a column length per type. A positive maxLength within the type's limit is kept;
    * otherwise the limit is returned (VARCHAR 2000, INTEGER 11, SMALLINT 6, TINYINT 4, BIGINT 20,
    * DECIMAL 38, DOUBLE 22, FLOAT 13, DATE 10). decLength matters only for TIME and TIMESTAMP.
    * Codes 5000, 5001, 5002 and 5003 share the branches of SMALLINT, INTEGER, BIGINT and DECIMAL
    * respectively.
    */
   public static int getColumnLength(int columnSqlType, int maxLength, int decLength) {
      switch(columnSqlType) {
        case Types.VARCHAR:
          // VARCHAR has no upper limit: any positive maxLength is kept, and zero or a negative
          // value gives 2000.
          if(maxLength > 0) {
            return maxLength;
          }
          else {
            return 2000;
          }
        case Types.INTEGER:
        case 5001:
          // Out-of-range input is replaced by the limit rather than clamped to it: maxLength 15
          // and maxLength 0 both give 11.
          if(maxLength > 0 && maxLength <= 11) {
            return maxLength;
          }
          else {
            return 11;
          }
        case Types.SMALLINT:
        case 5000:
          if(maxLength > 0 && maxLength <= 6) {
            return maxLength;
          }
          else {
            return 6;
          }
        case Types.TINYINT:
          if(maxLength > 0 && maxLength <= 4) {
            return maxLength;
          }
          else {
            return 4;
          }
        case Types.BIGINT:
        case 5002:
          if(maxLength > 0 && maxLength <= 20) {
            return maxLength;
          }
          else {
            return 20;
          }
        case Types.DECIMAL:
        case Types.NUMERIC:
        case 5003:
          // DECIMAL and NUMERIC keep any positive length, even one above 38.
          if(maxLength > 0) {
            return maxLength;
          }
          else {
            return 38;
          }
        case Types.BOOLEAN:
          // BOOLEAN keeps values from 1 to 5 as given, but its fallback is 1, not the upper bound
          // 5.
          if(maxLength > 0 && maxLength <= 5) {
            return maxLength;
          }
          else {
            return 1;
          }
        case Types.DOUBLE:
          if(maxLength > 0 && maxLength <= 22) {
            return maxLength;
          }
          else {
            return 22;
          }
        case Types.FLOAT:
          if(maxLength > 0 && maxLength <= 13) {
            return maxLength;
          }
          else {
            return 13;
          }
        case Types.DATE:
          if(maxLength > 0 && maxLength <= 10) {
            return maxLength;
          }
          else {
            return 10;
          }
        case Types.TIME:
          if(maxLength > 0 && maxLength <= 16) {
            return maxLength;
          }
          else {
            // TIME without a usable maxLength is built as 8 characters, plus a separator and
            // decLength fraction digits when decLength is positive. decLength 3 gives 8 + 3 + 1 =
            // 12. A maxLength over 16, such as 20, also ends up here.
            int myT = 8;
            if(decLength > 0) {
              myT += decLength + 1;
            }
            return myT;
          }
        case Types.TIMESTAMP:
          if(maxLength > 0 && maxLength <= 33) {
            return maxLength;
          }
          else {
            // TIMESTAMP works the same way starting from 25: decLength 6 gives 25 + 6 + 1 = 32,
            // and decLength -1 leaves 25.
            int myT = 25;
            if(decLength > 0) {
              myT += decLength + 1;
            }
            return myT;
          }
        default:
          // Other types accept zero as a length. Only a negative maxLength, such as the -1 from
          // getDefaultColumnSize, becomes 2000.
          if(maxLength >= 0) {
            return maxLength;
          }
          else {
            return 2000;
          }
      }
   }

   /**
    * Maps a type and column size to a display width, keeping sizes within each type's limit and
    * using the limit otherwise. resolveSizes reaches this method through getSizeFor, and only when
    * no size text was given.
    */
   public static int getDisplaySize(int columnSqlType, int columnSize) {

      switch(columnSqlType) {
         case Types.VARCHAR:
            if(columnSize > 0) {
               return columnSize;
            }
            else {
               return 2000;
            }
         case Types.INTEGER:
         case 5001:
            // INTEGER and code 5001 subtract one before the range check. The 11 from
            // getColumnLength becomes 10, while a size of 1 becomes 0 and then falls back to 10.
            columnSize--;
            if(columnSize > 0 && columnSize <= 10) {
               return columnSize;
            }
            else {
               return 10;
            }
         case Types.SMALLINT:
         case 5000:
            // SMALLINT and code 5000 do the same against a limit of 5, so 6 becomes 5.
            columnSize--;
            if(columnSize > 0 && columnSize <= 5) {
               return columnSize;
            }
            else {
               return 5;
            }
         case Types.TINYINT:
            // TINYINT is not decremented, so the default 4 exceeds its limit of 3 and 3 is
            // returned.
            if(columnSize > 0 && columnSize <= 3) {
               return columnSize;
            }
            else {
               return 3;
            }
         case Types.BIGINT:
         case 5002:
            // BIGINT and code 5002 are decremented against a limit of 19, so 20 becomes 19.
            columnSize--;
            if(columnSize > 0 && columnSize <= 19) {
               return columnSize;
            }
            else {
               return 19;
            }
         case Types.DECIMAL:
         case Types.NUMERIC:
         case 5003:
            // DECIMAL, NUMERIC and code 5003 return columnSize exactly as passed, with no default
            // applied.
            if(columnSize > 0) {
               return columnSize;
            }
            else {
               return columnSize;
            }
         case Types.BOOLEAN:
            if(columnSize > 0 && columnSize <= 5) {
               return columnSize;
            }
            else {
               return 1;
            }
         case Types.DOUBLE:
            // DOUBLE and FLOAT are clamped to 15 and 7, below the 22 and 13 that getColumnLength
            // gives them, so their default widths come out as 15 and 7.
            if(columnSize > 0 && columnSize <= 15) {
               return columnSize;
            }
            else {
               return 15;
            }
         case Types.FLOAT:
            if(columnSize > 0 && columnSize <= 7) {
               return columnSize;
            }
            else {
               return 7;
            }
         case Types.DATE:
            if(columnSize > 0 && columnSize <= 10) {
               return columnSize;
            }
            else {
               return 10;
            }
         case Types.TIME:
            // TIME and TIMESTAMP fall back to their upper bounds of 16 and 33, so the default
            // TIMESTAMP size of 25 passes through unchanged.
            if(columnSize > 0 && columnSize <= 16) {
               return columnSize;
            }
            else {
               return 16;
            }
         case Types.TIMESTAMP:
            if(columnSize > 0 && columnSize <= 33) {
               return columnSize;
            }
            else {
               return 33;
            }
         default:
            // Unlisted types keep zero or positive sizes, and negative sizes become 2000.
            if(columnSize >= 0) {
               return columnSize;
            }
            else {
               return 2000;
            }
      }
   }

   /**
    * Chooses decimal digits per type. The result is always 0 for integer, boolean, DATE and codes
    * 5000 to 5003. DECIMAL and NUMERIC keep a non-negative digitSize or else use 6. TIME accepts 0
    * to 7 and TIMESTAMP accepts 0 to 9, both falling back to 3. Other types keep a non-negative
    * value and otherwise use 0.
    */
   public static int getDecimalDigits(int columnSqlType, int digitSize) {

      switch(columnSqlType) {
         case Types.TINYINT:
         case Types.BIGINT:
         case Types.INTEGER:
         case Types.SMALLINT:
         case Types.BOOLEAN:
         case Types.DATE:
         case 5000:
         case 5001:
         case 5002:
         case 5003:
            return 0;
         case Types.DECIMAL:
         case Types.NUMERIC:
            if(digitSize >= 0) {
               return digitSize;
            }
            else {
               return 6;
            }
         case Types.TIME:
            // An out-of-range TIME value such as 9 becomes 3, not the upper bound 7.
            if(digitSize >= 0 && digitSize <= 7) {
               return digitSize;
            }
            else {
               return 3;
            }
         case Types.TIMESTAMP:
            if(digitSize >= 0 && digitSize <= 9) {
               return digitSize;
            }
            else {
               return 3;
            }
         default:
           if(digitSize >= 0) {
             return digitSize;
           }
           else {
             return 0;
           }
      }
   }

   /**
    * Calls getColumnLength with -1 for both lengths, so every type gets its fallback width. TIME
    * and TIMESTAMP get 8 and 25, with no fraction part.
    */
   public static int getDefaultColumnSize(int columnSqlType) {
      return (getColumnLength(columnSqlType, -1, -1));
   }

   /**
    * Gives the same result as getDisplaySize; resolveSizes uses it on the default-size path.
    */
   public static int getSizeFor(int columnSqlType, int columnSize) {
      return (getDisplaySize(columnSqlType, columnSize));
   }

   /**
    * Used when the size came from text. BIGINT, INTEGER and SMALLINT lose one (20 becomes 19) with
    * no range check. Every other type, including TINYINT and codes 5000 to 5002, is returned as
    * is.
    */
   public static int getSizeAdjusted(int sqlType, int columnSize) {
      switch(sqlType) {
         case Types.BIGINT:
         case Types.INTEGER:
         case Types.SMALLINT:
            return --columnSize;
         default:
            return columnSize;
      }
   }

   /**
    * Passes -1 so each type's fallback applies: 6 for DECIMAL and NUMERIC, 3 for TIME and
    * TIMESTAMP, and 0 otherwise.
    */
   public static int getDefaultDecimalDigits(int columnSqlType) {
      return getDecimalDigits(columnSqlType, -1);
   }

   /**
    * Resolves a type name for a column in priority order. A non-empty name from the extension
    * comes first, then the column's own declared name, then a name derived from its numeric type
    * code. The extension may be null, in which case the column alone decides.
    */
   public static String getSqlTypeName(ColumnInfo column, IDataTypeExtension extension)
         throws ConnectorException {
      String typeName;
      // Because of short-circuiting, the assignment inside the condition runs only when extension
      // is non-null, and the else branch reassigns typeName either way.
      if (extension != null && !StringUtils3.isNullOrEmpty((typeName = extension.getDataTypeName(column))))
      {
          return typeName;
      }
      else{
         typeName = column.getDataTypeName();
         // With no declared name, the name is looked up from the column's type code.
         if(StringUtils3.isNullOrEmpty(typeName)){
            try{
               return getTypeName(column.getDataType());
            }
            catch(Exception ex){
               // Any failure from the lookup is rewrapped as a ConnectorException with an empty
               // first argument and the cause's message, keeping the cause attached.
               throw new ConnectorException("", StringUtils3.getMessage(ex), ex);
            }
         }
         else if(TypeNames.isNumeric(typeName)){
            // A declared name that TypeNames.isNumeric accepts is converted to a JDBC type code
            // with TypeNames.getJdbcTypeCode and replaced by the name for that code.
            int sqlType = TypeNames.getJdbcTypeCode(typeName);
            try{
               return getTypeName(sqlType);
            }
            catch(Exception ex){
               throw new ConnectorException("", StringUtils3.getMessage(ex), ex);
            }
         }
         else{
            // Any other declared name is returned unchanged.
            return typeName;
         }
      }
   }

   /**
    * The JdbcTypeNames description wins. A null or empty description falls back to
    * getFallbackTypeName, which answers UNKNOWN for codes it does not list.
    */
   public static String getTypeName(int sqlType) throws ConnectorException {
       String typeName = JdbcTypeNames.getDescription(sqlType);
       if(StringUtils3.isNullOrEmpty(typeName)){
          typeName = getFallbackTypeName(sqlType);
       }
       return typeName;
   }

   /**
    * A fixed name table that returns a constant for every code, so it never actually throws. Some
    * names differ from the constant's name: BOOLEAN maps to BIT, INTEGER to INT, FLOAT to REAL and
    * DOUBLE to FLOAT.
    */
   private static String getFallbackTypeName(int sqlType) throws ConnectorException {
     switch(sqlType) {
       case Types.NULL:
         return "NULL";
       case Types.BOOLEAN:
         return "BIT";
       case Types.BIT:
         return "BIT";
       case Types.TINYINT:
         return "TINYINT";
       case Types.BIGINT:
         return "BIGINT";
       case Types.LONGVARBINARY:
         return "LONGVARBINARY";
       case Types.VARBINARY:
         return "VARBINARY";
       case Types.BINARY:
         return "BINARY";
       case Types.CHAR:
         return "CHAR";
       case Types.VARCHAR:
         return "VARCHAR";
       case Types.NUMERIC:
         return "NUMERIC";
       case Types.DECIMAL:
         return "DECIMAL";
       case Types.INTEGER:
         return "INT";
       case Types.SMALLINT:
         return "SMALLINT";
       case Types.FLOAT:
         return "REAL";
       case Types.REAL:
         return "REAL";
       case Types.DOUBLE:
         return "FLOAT";
       case Types.DATE:
         return "DATE";
       case Types.TIME:
         return "TIME";
       case Types.TIMESTAMP:
         return "TIMESTAMP";
       case Types.NCHAR:
         return "NCHAR";
       case Types.NVARCHAR:
         return "NVARCHAR";
       // Types.OTHER and any unlisted code both answer UNKNOWN.
       case Types.OTHER:
         return "UNKNOWN";
       // Code 66647 is matched by its literal value and answers UUID.
       case 66647:
           return "UUID";
       default:
         return "UNKNOWN";
     }
   }

   // Builds an array-typed column from the column's array extra info;
   // a column that is not marked as an array is returned unchanged.
   public static ColumnInfo toArrayColumnInfo(IDataTypeExtension extension, ColumnInfo column) throws Exception
   {

     // IsArray is read with StringUtils3.toBoolean and a default of false. When that yields false,
     // the same column object is returned, not a copy.
     String isArray = column.getExtraInfo("IsArray");
     if(StringUtils3.toBoolean(isArray, false) == false)
       return column;

     String sqlTypeName = column.getExtraInfo("ArrayValueType");
     // An array column must name its element type in ArrayValueType; without it, the method throws
     // a plain Exception.
     if(StringUtils3.isNullOrEmpty(sqlTypeName)) {
       throw new Exception("The attribute 'ArrayValueType' is missing.");
     }

     // The element type arrives as text and is parsed to a type code, which then drives the size
     // defaults.
     int sqlType = StringUtils3.toInt(sqlTypeName);

     // Element precision and scale come from ArrayValuePrecision and ArrayValueScale. When both
     // are missing, resolveSizes applies the element type's defaults, so an INTEGER element gives
     // {11, 10, 0}.
     int[] sizes = resolveSizes(sqlType, column.getExtraInfo("ArrayValuePrecision"), column.getExtraInfo("ArrayValueScale"));


     // A new column with an array type
     String newTypeName = column.getExtraInfo("ArrayValueTypeName");
     if(StringUtils3.isNullOrEmpty(newTypeName)){
      // Without ArrayValueTypeName, the name is resolved from the column itself by getSqlTypeName,
      // not from the element type code parsed above.
      newTypeName = getSqlTypeName(column, extension);
     }

     // The extra info starts from InfoUtilities.cloneExtraInfo of the column. A SystemDataType
     // entry holding the resolved name is added through createExtraInfo whenever that name is
     // non-empty.
     List l = InfoUtilities.cloneExtraInfo(column);
     if(!StringUtils3.isNullOrEmpty(newTypeName)) {
       Hashtable ht = new Hashtable();
       ht.put("SystemDataType", newTypeName);
       l = InfoUtilities.createExtraInfo(l, ht);
     }

     // The result keeps the column's identity, flags, description and reference. It sets the type
     // to Types.ARRAY with 0 in the next argument, and places columnSize, displaySize and digits
     // from resolveSizes in the three arguments after that.
     return new MetaInfo(
       column.getOrdinal(),
       column.getCatalogName(),
       column.getSchemaName(),
       column.getTableName(),
       column.getTableAlias(),
       column.getColumnName(),
       column.getColumnAlias(),
       Types.ARRAY,
       0,
       sizes[0],
       sizes[1],
       sizes[2],
       column.getIsDbGenerated(),
       column.getIsOwnedByDB(),
       column.getIsHidden(),
       column.getIsNullable(),
       column.getIsReadonly(),
       column.getIsKey(),
       column.getIsAutoIncrement(),
       column.getDescription(),
       column.getReference(),
       l);
   }

}
