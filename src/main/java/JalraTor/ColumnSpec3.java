/*
 * Holds fixed descriptions of result-set columns (position, java.sql.Types code, size, name,
 * label) in static arrays, each array covering a run of consecutive positions. Every entry uses
 * the same string for its column name and its label. VARCHAR entries carry size 255, and numeric
 * ones carry 0.
 */
package JalraTor;

import java.sql.Types;

/**
 * Specification of a column in a metadata result set.
 * Contains information about column position, type, size, and naming.
 */
public class ColumnSpec3
{
   /**
    * This is the column's index within the result set the array describes; the same name can sit
    * at different places, such as COLUMN_DEF at 13 here but at 14 in PROCEDURE_COLUMNS_FIELDS.
    */
   public int position;
   public int sqlType;
   public int size;
   public String columnName;
   public String label;

   public ColumnSpec3(int aPosition, int aSqlType, int aSize, String aColumnName,
               String aLabel)
   {
      position = aPosition;
      sqlType = aSqlType;
      size = aSize;
      columnName = aColumnName;
      label = aLabel;
   }

   /**
    * Covers positions 13 through 24 with no gaps, twelve entries.
    */
   public static final ColumnSpec3 GET_COLUMNS_FIELDS[] =
   {
      new ColumnSpec3(13,Types.VARCHAR,255,"COLUMN_DEF","COLUMN_DEF"),
      new ColumnSpec3(14,Types.SMALLINT,0,"SQL_DATA_TYPE","SQL_DATA_TYPE"),
      new ColumnSpec3(15,Types.SMALLINT,0,"SQL_DATETIME_SUB","SQL_DATETIME_SUB"),
      new ColumnSpec3(16,Types.INTEGER,0,"CHAR_OCTET_LENGTH","CHAR_OCTET_LENGTH"),
      new ColumnSpec3(17,Types.INTEGER,0,"ORDINAL_POSITION","ORDINAL_POSITION"),
      new ColumnSpec3(18,Types.VARCHAR,255,"IS_NULLABLE","IS_NULLABLE"),
      new ColumnSpec3(19,Types.VARCHAR,255,"SCOPE_CATALOG","SCOPE_CATALOG"),
      new ColumnSpec3(20,Types.VARCHAR,255,"SCOPE_SCHEMA","SCOPE_SCHEMA"),
      new ColumnSpec3(21,Types.VARCHAR,255,"SCOPE_TABLE","SCOPE_TABLE"),
      new ColumnSpec3(22,Types.SMALLINT,0,"SOURCE_DATA_TYPE","SOURCE_DATA_TYPE"),
      new ColumnSpec3(23,Types.VARCHAR,255,"IS_AUTOINCREMENT","IS_AUTOINCREMENT"),
      new ColumnSpec3(24,Types.VARCHAR,255,"IS_GENERATEDCOLUMN","IS_GENERATEDCOLUMN")
   };

   /**
    * Repeats the last six entries of GET_COLUMNS_FIELDS, positions 19 through 24, with identical
    * types and sizes.
    */
   public static final ColumnSpec3 GET_COLUMNS_SCOPE_FIELDS[] =
   {
      new ColumnSpec3(19,Types.VARCHAR,255,"SCOPE_CATALOG","SCOPE_CATALOG"),
      new ColumnSpec3(20,Types.VARCHAR,255,"SCOPE_SCHEMA","SCOPE_SCHEMA"),
      new ColumnSpec3(21,Types.VARCHAR,255,"SCOPE_TABLE","SCOPE_TABLE"),
      new ColumnSpec3(22,Types.SMALLINT,0,"SOURCE_DATA_TYPE","SOURCE_DATA_TYPE"),
      new ColumnSpec3(23,Types.VARCHAR,255,"IS_AUTOINCREMENT","IS_AUTOINCREMENT"),
      new ColumnSpec3(24,Types.VARCHAR,255,"IS_GENERATEDCOLUMN","IS_GENERATEDCOLUMN")
   };

   /**
    * Covers positions 14 through 20, ending in SPECIFIC_NAME.
    */
   public static final ColumnSpec3 PROCEDURE_COLUMNS_FIELDS[] =
   {
      new ColumnSpec3(14,Types.VARCHAR,255,"COLUMN_DEF","COLUMN_DEF"),
      new ColumnSpec3(15,Types.SMALLINT,0,"SQL_DATA_TYPE","SQL_DATA_TYPE"),
      new ColumnSpec3(16,Types.SMALLINT,0,"SQL_DATETIME_SUB","SQL_DATETIME_SUB"),
      new ColumnSpec3(17,Types.INTEGER,0,"CHAR_OCTET_LENGTH","CHAR_OCTET_LENGTH"),
      new ColumnSpec3(18,Types.INTEGER,0,"ORDINAL_POSITION","ORDINAL_POSITION"),
      new ColumnSpec3(19,Types.VARCHAR,255,"IS_NULLABLE","IS_NULLABLE"),
      new ColumnSpec3(20,Types.VARCHAR,255,"SPECIFIC_NAME","SPECIFIC_NAME")
   };

   /**
    * This single entry is the same as the final entry of PROCEDURE_COLUMNS_FIELDS, position 20.
    */
   public static final ColumnSpec3 PROCEDURE_SPECIFIC_ONLY[] =
   {
      new ColumnSpec3(20,Types.VARCHAR,255,"SPECIFIC_NAME","SPECIFIC_NAME")
   };

   /**
    * This array and ROUTINE_SPECIFIC_ONLY hold the same single entry, SPECIFIC_NAME at position 9.
    */
   public static final ColumnSpec3 FUNCTION_SPECIFIC_ONLY[] =
   {
      new ColumnSpec3(9,Types.VARCHAR,255,"SPECIFIC_NAME","SPECIFIC_NAME")
   };

   public static final ColumnSpec3 ROUTINE_SPECIFIC_ONLY[] =
   {
      new ColumnSpec3(9,Types.VARCHAR,255,"SPECIFIC_NAME","SPECIFIC_NAME")
   };

   /**
    * Covers positions 6 through 10; SUPER_TYPE_FIELDS holds the same five entries.
    */
   public static final ColumnSpec3 SUPER_TABLE_FIELDS[] =
   {
      new ColumnSpec3(6,Types.VARCHAR,255,"TYPE_CAT","TYPE_CAT"),
      new ColumnSpec3(7,Types.VARCHAR,255,"TYPE_SCHEM","TYPE_SCHEM"),
      new ColumnSpec3(8,Types.VARCHAR,255,"TYPE_NAME","TYPE_NAME"),
      new ColumnSpec3(9,Types.VARCHAR,255,"SELF_REFERENCING_COL_NAME","SELF_REFERENCING_COL_NAME"),
      new ColumnSpec3(10,Types.VARCHAR,255,"REF_GENERATION","REF_GENERATION")
   };

   public static final ColumnSpec3 SUPER_TYPE_FIELDS[] =
   {
      new ColumnSpec3(6,Types.VARCHAR,255,"TYPE_CAT","TYPE_CAT"),
      new ColumnSpec3(7,Types.VARCHAR,255,"TYPE_SCHEM","TYPE_SCHEM"),
      new ColumnSpec3(8,Types.VARCHAR,255,"TYPE_NAME","TYPE_NAME"),
      new ColumnSpec3(9,Types.VARCHAR,255,"SELF_REFERENCING_COL_NAME","SELF_REFERENCING_COL_NAME"),
      new ColumnSpec3(10,Types.VARCHAR,255,"REF_GENERATION","REF_GENERATION")
   };

   /**
    * Covers positions 16 through 19: three SMALLINT columns and one INTEGER column.
    */
   public static final ColumnSpec3 TYPE_INFO_EXTRA_FIELDS[] =
   {
      new ColumnSpec3(16,Types.SMALLINT,0,"SQL_DATA_TYPE","SQL_DATA_TYPE"),
      new ColumnSpec3(17,Types.SMALLINT,0,"SQL_DATETIME_SUB","SQL_DATETIME_SUB"),
      new ColumnSpec3(18,Types.INTEGER,0,"NUM_PREC_RADIX","NUM_PREC_RADIX"),
      new ColumnSpec3(19,Types.SMALLINT,0,"INTERVAL_PRECISION","INTERVAL_PRECISION")
   };

   /**
    * This is null rather than an empty array, so reading its length throws NullPointerException.
    */
   public static final ColumnSpec3 NO_FIELDS[] = null;
}
