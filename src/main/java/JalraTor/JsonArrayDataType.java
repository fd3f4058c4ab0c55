/*
 * Converts a column value between a Java list and JSON array text. format writes each element,
 * comma-separated inside brackets, using the date, time and timestamp patterns set by the
 * constructor when turning values into strings. parse feeds the text to a streaming reader and
 * gathers each element's text in a JsonElementCollector. It then converts every element through
 * the data type extension or the type handler. initialize must run before parse, because it
 * creates the reader.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataTypeExtension;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

class JsonArrayDataType extends ArrayValueHandler
{
   private static final String DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";
   private static final String DATE_PATTERN = "yyyy-MM-dd";
   private static final String TIME_PATTERN = "HH:mm:ss";
   /**
    * Null until initialize runs; one reader serves every parse call, and each call attaches its
    * own collector.
    */
   private JsonReader jsonParser;

   protected JsonArrayDataType(ColumnInfo columnInfo, AbstractColumnBinder columnBinder, DataTypeConverter typeConverter, IDataTypeExtension extension)
   {
      super(columnInfo, columnBinder, typeConverter, extension);
      converter.setDateTimeStringFormat(DATETIME_PATTERN);
      converter.setDateStringFormat(DATE_PATTERN);
      converter.setTimeStringFormat(TIME_PATTERN);
   }

   @Override
   public void initialize() throws Exception
   {
      jsonParser = new ConnectionConfig();
      jsonParser.setBuildDom(false);
      jsonParser.setOption("CacheContent=false");
      jsonParser.setOption("FireEventsOnBrackets=false");
      jsonParser.setOption("StringProcessingOptions=3");
   }

   @Override
   public String format(List<Object> value) throws Exception
   {
      StringBuilder builder = new StringBuilder();
      builder.append("[");
      // The column's data type decides quoting, not each element's class, so all elements of one
      // list are written the same way.
      int dataType = getColumnInfo().getDataType();

      // An empty list gives []; for an integer column, elements 1, null and 3 give [1,null,3].
      for (int i = 0; i < value.size(); i++)
      {
         Object element = value.get(i);
         if (i > 0)
            builder.append(",");

         // null, booleans and numbers must not be quoted
         if (element == null)
            builder.append("null");
         else if (dataType == Types.BOOLEAN)
            builder.append(CriteriaUtil.escape(converter.convertToString(element), Types.BOOLEAN, "word"));
         else if (dataType != Types.INTEGER && dataType != Types.DECIMAL && dataType != Types.DOUBLE && dataType != Types.TINYINT && dataType != Types.FLOAT && dataType != Types.SMALLINT && dataType != Types.NUMERIC && dataType != Types.BIGINT)
            StringUtils3.appendEscaped(converter.convertToString(element), true, builder);
         else
            StringUtils3.appendEscaped(converter.convertToString(element), false, builder);
      }
      builder.append("]");
      return builder.toString();
   }

   @Override
   public List<Object> parse(String s) throws Exception
   {
      try
      {
         // A fresh collector per call keeps values and errors from an earlier parse out of this
         // one.
         JsonElementCollector collector = new JsonElementCollector();
         jsonParser.beginParse();
         jsonParser.setHandler(collector);
         jsonParser.write(s.toCharArray(), 0, s.length());
         jsonParser.endParse();
         // Errors from setLevelText are only stored while parsing and are thrown here, after the
         // whole text has been read.
         Exception e = collector.getError();
         if (e != null)
            throw e;
         return convertElements(collector.getValues());
      }
      catch (Exception e)
      {
         // Every failure, including a reader left null when initialize has not run, is wrapped
         // with this message and keeps its cause.
         throw new Exception("Build array elements failed", e);
      }
   }

   private List<Object> convertElements(List<String> values) throws Exception
   {
      List<Object> result = new ArrayList(values.size());

      for (int i = 0; i < values.size(); ++i)
         result.add(convertElement(values.get(i)));

      return result;
   }

   private Object convertElement(String value) throws Exception
   {
      // An extension that says it can convert to the column's type takes precedence; otherwise the
      // type handler evaluates the text using the column's type and scale.
      return dataTypeExtension != null && dataTypeExtension.canConvertTo(columnInfo, columnInfo.getDataType()) ? dataTypeExtension.convertTo(value, columnInfo, columnInfo.getDataType()) : typeHandler.evaluate(value, columnInfo.getDataType(), columnInfo.getScale());
   }

   // Collects the text of each array element reported by the parser.
   class JsonElementCollector implements ExtendedSink
   {
      /**
       * Element texts, in the order the reader closes them.
       */
      private final List<String> values = new ArrayList();
      /**
       * Text of the element being read, cleared between elements.
       */
      private final StringBuilder buffer = new StringBuilder(100);
      /**
       * Last error reported through setLevelText; null while none has been reported.
       */
      private Exception error;

      public JsonElementCollector()
      {
      }

      public Exception getError()
      {
         return error;
      }

      public List<String> getValues()
      {
         return values;
      }

      @Override
      public void reset()
      {
      }

      @Override
      public void flush()
      {
      }

      @Override
      public void writeError(String s)
      {
      }

      @Override
      public void writeWarning(String s)
      {
      }

      @Override
      public void writeDebug(String s)
      {
         // Any text other than json clears the buffer, dropping text appended since the last
         // element.
         if (!StringUtils3.equalsIgnoreCase("json", s))
            buffer.setLength(0);
      }

      @Override
      public void appendLine(String s)
      {
         // Any text other than json closes an element and stores the buffer, so an element without
         // text adds an empty string.
         if (!StringUtils3.equalsIgnoreCase("json", s))
         {
            String value = buffer.toString();
            values.add(value);
            buffer.setLength(0);
         }
      }

      @Override
      public void appendText(String s)
      {
         buffer.append(s);
      }

      @Override
      public void setLevelText(int level, String text)
      {
         // Only the latest error is kept, and the level is ignored.
         error = new Exception(text);
      }
   }
}
