/*
 * Turns a JDBC type code plus an optional column size, precision and scale into a ResultDataType,
 * with -1 meaning a part was not given. A shared instance built with a null context holds template
 * types. Instances built from a connection context instead read limits and defaults from its
 * properties and start with null type fields. createType and createSizedType switch on the type
 * code: with no parts given, fixed-size types get the shared template; otherwise parts are filled,
 * checked and clamped, and the instance's cached type is returned if it matches, else a new one.
 * createType throws when a needed part is missing, while createSizedType fills it from defaults.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.ResultDataType;

/**
 * Subclasses must implement getDefaultPrecision, getDefaultScale and clampSize. The first two are
 * also called from this constructor when the shared instance builds its templates, so they run
 * before any subclass constructor body and must not depend on subclass instance state.
 */
public abstract class DataTypeResolver
{

  /**
   * On the shared instance these hold the templates. On a per-connection instance each starts null
   * and is set by the first createType or createSizedType call that reaches its caching step; it
   * is then handed back whenever a later request has the same sizes, and is never reassigned. CHAR
   * and VARCHAR have two each: the short field serves key columns and the long one the rest.
   */
  private ResultDataType binaryType, bigIntType, bitType, dateType, decimalType, integerType, longCharType, numericType, shortCharType, shortVarcharType, smallIntType, tinyIntType, varcharType, timeType, timestampType, floatType, doubleType, extendedType5000, extendedType5001, extendedType5002, extendedType5003;
  /**
   * Set by the constructor when ignoretypes names UUID or uniqueidentifier; only the 66647 case of
   * createType reads it.
   */
  private boolean uuidIgnored = false;

  // Loading the class builds the shared templates, which every resolver reads.
  protected static DataTypeResolver defaultInstance = DataTypeResolvers.DEFAULT;

  /**
   * Connection-level sizes and limits, where -1 means unset or unlimited. They are filled only
   * when a context is given, so on the shared instance they all stay at 0.
   */
  protected int defaultBinarySize;
  protected int defaultColumnSize;
  protected int defaultDecimalDisplaySize;
  protected int defaultDecimalPrecision;
  protected int defaultDecimalScale;
  protected int defaultTimestampScale;
  /**
   * Lowest value the precision clamp in the NUMERIC and DECIMAL cases will cut a scale down to; a
   * scale already at or below it is left alone.
   */
  protected int minimumDecimalScale;

  protected int booleanColumnSize;

  protected int dateColumnSize;

  protected int datetimeColumnSize;

  /**
   * maxBinarySize and maxColumnSize cap BINARY and CHAR/VARCHAR sizes. maxPrecision caps FLOAT,
   * DOUBLE, NUMERIC and DECIMAL precision, and through getPrecisionLimit it is also the DECIMAL
   * scale limit.
   */
  protected int maxBinarySize;
  protected int maxColumnSize;
  protected int maxPrecision;

  protected int timeColumnSize;
  /**
   * Largest size for a key CHAR or VARCHAR column; getDefaultMaxKeySize turns -1 into 255.
   */
  protected int maxKeyColumnSize;

  /**
   * With a context, reads every limit from connection properties and leaves the type fields null
   * so that they fill lazily. With a null context, builds the shared templates and reads nothing.
   */
  protected DataTypeResolver(ConnectionContext context)
  {
    if (context != null)
    {
      maxColumnSize = readIntProperty(context, "MaximumColumnSize");
      // A MaximumColumnSize of 0 is treated the same as unset, meaning no cap rather than a
      // zero-length cap.
      if (maxColumnSize == 0)
        maxColumnSize = -1;
      defaultColumnSize = readIntProperty(context, "defaultcolumnsize");
      // Keeps the default no larger than the cap: MaximumColumnSize=500 with
      // defaultcolumnsize=1000 leaves defaultColumnSize at 500.
      if (maxColumnSize != -1 && maxColumnSize < defaultColumnSize)
        defaultColumnSize = maxColumnSize;

      // Unlike maxColumnSize, a maxbinarysize of 0 is not mapped to -1, so it stays a cap of 0.
      maxBinarySize = readIntProperty(context, "maxbinarysize");
      defaultBinarySize = readIntProperty(context, "defaultbinarysize");
      // Same clamp for binary: maxbinarysize=1000 with defaultbinarysize=4000 gives a default of
      // 1000.
      if (maxBinarySize != -1 && maxBinarySize < defaultBinarySize)
        defaultBinarySize = maxBinarySize;

      defaultDecimalPrecision = readIntProperty(context, "defaultdecimalprecision");
      defaultDecimalScale = readIntProperty(context, "defaultdecimalscale");
      // These two fall back to 6 and 38 when the property yields no number, where the other
      // properties fall back to -1. A value whose parsing throws still yields -1 here.
      minimumDecimalScale = readIntProperty(context, "minimumdecimalscale", 6);
      defaultDecimalDisplaySize = readIntProperty(context, "defaultdecimaldisplaysize");
      maxPrecision = readIntProperty(context, "maxprecision", 38);
      defaultTimestampScale = readIntProperty(context, "defaulttimestampscale");
      datetimeColumnSize = readIntProperty(context, "datetimecolumnsize");
      dateColumnSize = readIntProperty(context, "datecolumnsize");
      timeColumnSize = readIntProperty(context, "timecolumnsize");
      booleanColumnSize = readIntProperty(context, "booleancolumnsize");
      maxKeyColumnSize = readIntProperty(context, "MaxKeyColumnSize");
      // When the connection property is unset, the MaxKeyColumnSize option from DbOptions is read
      // through the context, again with -1 as its fallback.
      if (maxKeyColumnSize == -1)
        maxKeyColumnSize = context.getIntOption(DbOptions.MaxKeyColumnSize, -1);
      
      // A comma-separated list of type names; only UUID and uniqueidentifier, matched without
      // regard to case, have an effect here.
      String ignoreTypes = context.getConnectionProperty("ignoretypes");
      if (!StringUtils3.isEmpty(ignoreTypes))
      {
        String[] split = StringUtils3.split(ignoreTypes, ',');
        for (int i = 0; i < split.length; i++)
        {
          if (StringUtils3.equalsIgnoreCase(split[i], "UUID") || StringUtils3.equalsIgnoreCase(split[i], "uniqueidentifier"))
          {
            uuidIgnored = true;
            // The return only ends the scan after the first match, since nothing else in the
            // constructor follows the loop.
            return;
          }
        }
      }
    }
    else
    {
      // Shared default instance: build the template types
      tinyIntType = new ResultDataType(java.sql.Types.TINYINT, 1, getDefaultPrecision(java.sql.Types.TINYINT), 0);
      // Template widths repeat the values getDefaultColumnSize returns for the same types (TINYINT
      // 1, SMALLINT 2, INTEGER 4, BIGINT 8), while precisions come from the subclass.
      smallIntType = new ResultDataType(java.sql.Types.SMALLINT, 2, getDefaultPrecision(java.sql.Types.SMALLINT), 0);
      integerType = new ResultDataType(java.sql.Types.INTEGER, 4, getDefaultPrecision(java.sql.Types.INTEGER), 0);
      bigIntType = new ResultDataType(java.sql.Types.BIGINT, 8, getDefaultPrecision(java.sql.Types.BIGINT), 0);
      floatType = new ResultDataType(java.sql.Types.FLOAT, 4, getDefaultPrecision(java.sql.Types.FLOAT), 0);
      doubleType = new ResultDataType(java.sql.Types.DOUBLE, 8, getDefaultPrecision(java.sql.Types.DOUBLE), 0);
      // The DECIMAL and NUMERIC templates take both precision and scale from the subclass
      // defaults; their width of 17 is the same one getDefaultColumnSize gives them.
      decimalType = new ResultDataType(java.sql.Types.DECIMAL, 17, getDefaultPrecision(java.sql.Types.DECIMAL), getDefaultScale(java.sql.Types.DECIMAL));
      numericType = new ResultDataType(java.sql.Types.NUMERIC, 17, getDefaultPrecision(java.sql.Types.NUMERIC), getDefaultScale(java.sql.Types.NUMERIC));
      bitType = new ResultDataType(java.sql.Types.BOOLEAN, 1, getDefaultPrecision(java.sql.Types.BOOLEAN), 0);
      // The TIME and TIMESTAMP templates carry a scale but a precision of 0, and the DATE template
      // has neither.
      timeType = new ResultDataType(java.sql.Types.TIME, 5, 0, getDefaultScale(java.sql.Types.TIME));
      dateType = new ResultDataType(java.sql.Types.DATE, 3, 0, 0);
      timestampType = new ResultDataType(java.sql.Types.TIMESTAMP, 8, 0, getDefaultScale(java.sql.Types.TIMESTAMP));
      // Long and short string templates: 2000 is used for non-key CHAR and VARCHAR columns without
      // a size, and 255 for key columns when no key limit is set.
      varcharType = new ResultDataType(java.sql.Types.VARCHAR, 2000, 0, 0);
      longCharType = new ResultDataType(java.sql.Types.CHAR, 2000, 0, 0);
      shortVarcharType = new ResultDataType(java.sql.Types.VARCHAR, 255, 0, 0);
      shortCharType = new ResultDataType(java.sql.Types.CHAR, 255, 0, 0);

      // BINARY template width of 2000; a per-connection instance cuts it down by maxbinarysize
      // when a createType request carries no size.
      binaryType = new ResultDataType(java.sql.Types.BINARY, 2000, 0, 0);

      // The four extended codes are built like the integer types, with scale 0 and widths 2, 4, 8
      // and 17 matching their getDefaultColumnSize entries.
      extendedType5000 = new ResultDataType(5000, 2, getDefaultPrecision(5000), 0);

      extendedType5001 = new ResultDataType(5001, 4, getDefaultPrecision(5001), 0);

      extendedType5002 = new ResultDataType(5002, 8, getDefaultPrecision(5002), 0);

      extendedType5003 = new ResultDataType(5003, 17, getDefaultPrecision(5003), 0);
    }
  }

  /**
   * Same as the five-argument form with isKeyColumn false, so CHAR and VARCHAR get non-key sizing.
   */
  public ResultDataType createTypeFromObjects(int type, Object columnSize, Object precision, Object scale) throws Exception
  {
    return createTypeFromObjects(type, columnSize, precision, scale, false);
  }

  /**
   * Each part may be null, an Integer, Short, Byte or String. Null becomes -1, which createType
   * treats as not given; strings go through StringUtils3.parseInt with a -1 fallback; any other
   * type throws before createType runs.
   */
  public ResultDataType createTypeFromObjects(int type, Object columnSize, Object precision, Object scale, boolean isKeyColumn) throws Exception
  {
    int column = toInteger(columnSize);
    int prec = toInteger(precision);
    int sc = toInteger(scale);
    return createType(type, column, prec, sc, isKeyColumn);
  }

  public ResultDataType createType(int type, int columnSize, int precision, int scale) throws Exception
  {
    return createType(type, columnSize, precision, scale, false);
  }

  /**
   * Maps a type code and its parts to a ResultDataType, where -1 marks a missing part. Each case
   * decides which parts the type needs. A missing required part throws through the check helpers,
   * other missing parts get defaults, and some parts are clamped by the connection limits before
   * the result is matched against the instance's cached type.
   */
  public ResultDataType createType(int type, int columnSize, int precision, int scale, boolean isKeyColumn) throws Exception
  {
    switch (type)
    {
      case 5000:

        // With neither size nor precision given, the shared template is returned as is, even on a
        // per-connection instance. The cases for 5001 to 5003, TINYINT, BIGINT, SMALLINT and
        // INTEGER repeat this exact sequence.
        if (columnSize == -1 && precision == -1)
          return DataTypeResolver.defaultInstance.extendedType5000;
        // Past the shortcut a precision is required. A call giving only a column size throws,
        // while a call giving only a precision gets the default width, which is 2 for this code.
        checkPrecision(precision, type);
        if (columnSize == -1)
          columnSize = getDefaultColumnSize(type);
        // The first sized request for this code on this instance becomes the cached type, and a
        // later request with the same size and precision gets that same object back.
        if (extendedType5000 == null)
          extendedType5000 = new ResultDataType(type, columnSize, precision, 0);
        // Scale is not compared because these types are always built with scale 0 here; the
        // caller's scale argument is ignored.
        if (extendedType5000.ColumnSize == columnSize && extendedType5000.Precision == precision)
          return extendedType5000;
        return new ResultDataType(type, columnSize, precision, 0);                
      case 5001:

        if (columnSize == -1 && precision == -1)
          return DataTypeResolver.defaultInstance.extendedType5001;
        checkPrecision(precision, type);
        if (columnSize == -1)
          columnSize = getDefaultColumnSize(type);
        if (extendedType5001 == null)
          extendedType5001 = new ResultDataType(type, columnSize, precision, 0);
        if (extendedType5001.ColumnSize == columnSize && extendedType5001.Precision == precision)
          return extendedType5001;
        return new ResultDataType(type, columnSize, precision, 0);                
      case 5002:

        if (columnSize == -1 && precision == -1)
          return DataTypeResolver.defaultInstance.extendedType5002;
        checkPrecision(precision, type);
        if (columnSize == -1)
          columnSize = getDefaultColumnSize(type);
        if (extendedType5002 == null)
          extendedType5002 = new ResultDataType(type, columnSize, precision, 0);
        if (extendedType5002.ColumnSize == columnSize && extendedType5002.Precision == precision)
          return extendedType5002;
        return new ResultDataType(type, columnSize, precision, 0);        
        
      case 5003:

        if (columnSize == -1 && precision == -1)
          return DataTypeResolver.defaultInstance.extendedType5003;
        checkPrecision(precision, type);
        if (columnSize == -1)
          columnSize = getDefaultColumnSize(type);
        if (extendedType5003 == null)
          extendedType5003 = new ResultDataType(type, columnSize, precision, 0);
        if (extendedType5003.ColumnSize == columnSize && extendedType5003.Precision == precision)
          return extendedType5003;
        return new ResultDataType(type, columnSize, precision, 0);        

      // TINYINT follows the same pattern as the extended codes: the template when unsized,
      // precision required otherwise, and the width defaulting to 1.
      case java.sql.Types.TINYINT:

        if (columnSize == -1 && precision == -1)
          return DataTypeResolver.defaultInstance.tinyIntType;
        checkPrecision(precision, type);
        if (columnSize == -1)
          columnSize = getDefaultColumnSize(type);
        if (tinyIntType == null)
          tinyIntType = new ResultDataType(type, columnSize, precision, 0);
        if (tinyIntType.ColumnSize == columnSize && tinyIntType.Precision == precision)
          return tinyIntType;
        return new ResultDataType(type, columnSize, precision, 0);
      // BIGINT follows the same pattern, with a default width of 8.
      case java.sql.Types.BIGINT:

        if (columnSize == -1 && precision == -1)
          return DataTypeResolver.defaultInstance.bigIntType;
        checkPrecision(precision, type);
        if (columnSize == -1)
          columnSize = getDefaultColumnSize(type);
        if (bigIntType == null)
          bigIntType = new ResultDataType(type, columnSize, precision, 0);
        if (bigIntType.ColumnSize == columnSize && bigIntType.Precision == precision)
          return bigIntType;
        return new ResultDataType(type, columnSize, precision, 0);
      case java.sql.Types.BOOLEAN:

        // BOOLEAN reverses the integer rule: past the template shortcut the column size is
        // required, and it is the precision that gets filled from getDefaultPrecision.
        if (columnSize == -1 && precision == -1)
          return DataTypeResolver.defaultInstance.bitType;
        checkColumnSize(columnSize, type);
        if (precision == -1)
          precision = getDefaultPrecision(type);
        if (bitType == null)
          bitType = new ResultDataType(type, columnSize, precision, 0);
        if (bitType.ColumnSize == columnSize && bitType.Precision == precision)
          return bitType;
        return new ResultDataType(type, columnSize, precision, 0);
      case java.sql.Types.BINARY:

        // Without a size, BINARY never throws. It uses defaultbinarysize capped by maxbinarysize,
        // or else the 2000-wide template capped the same way.
        if (columnSize == -1)
        {
          if (defaultBinarySize != -1)
          {
            int size = defaultBinarySize;
            if (maxBinarySize != -1 && size > maxBinarySize)
              size = maxBinarySize;
            return new ResultDataType(type, size, 0, 0);
          }
          else
          {
            // Example: maxbinarysize=1000 with no defaultbinarysize gives a new BINARY of 1000,
            // since the template's 2000 exceeds the cap. With no cap, the template itself is
            // returned.
            if (maxBinarySize != -1 && DataTypeResolver.defaultInstance.binaryType.ColumnSize > maxBinarySize)
              return new ResultDataType(type, maxBinarySize, 0, 0);
            else
              return DataTypeResolver.defaultInstance.binaryType;
          }
        }
        else
        {
          checkColumnSize(columnSize, type);
          // A given size above maxbinarysize is cut down to it before the cache check, so
          // BINARY(5000) with a cap of 1000 is cached or matched as BINARY(1000).
          if (maxBinarySize != -1 && maxBinarySize < columnSize)
            columnSize = maxBinarySize;
          if (binaryType == null)
            binaryType = new ResultDataType(type, columnSize, 0, 0);
          if (binaryType.ColumnSize == columnSize)
            return binaryType;
          return new ResultDataType(type, columnSize, 0, 0);
        }
      case java.sql.Types.DATE:

        // Once any part is given, DATE needs a column size and its scale defaults from the
        // subclass; precision is never used and stays 0.
        if (columnSize == -1 && scale == -1)
          return DataTypeResolver.defaultInstance.dateType;
        checkColumnSize(columnSize, type);
        if (scale == -1)
          scale = getDefaultScale(type);
        if (dateType == null)
          dateType = new ResultDataType(type, columnSize, 0, scale);
        if (dateType.ColumnSize == columnSize && dateType.Scale == scale)
          return dateType;
        return new ResultDataType(type, columnSize, 0, scale);
      case java.sql.Types.TIME:

        if (columnSize == -1 && scale == -1)
          return DataTypeResolver.defaultInstance.timeType;
        // Once any part is given, TIME needs a scale, while the width defaults to 5.
        checkScale(scale, type);
        if (columnSize == -1)
          columnSize = getDefaultColumnSize(type);
        if (timeType == null)
          timeType = new ResultDataType(type, columnSize, 0, scale);
        if (timeType.ColumnSize == columnSize && timeType.Scale == scale)
          return timeType;
        return new ResultDataType(type, columnSize, 0, scale);

      case java.sql.Types.TIMESTAMP:

        // With no size and no scale, a configured defaulttimestampscale replaces the template's
        // scale. A value of 3 gives TIMESTAMP with the template width 8 and scale 3, which then
        // goes through the normal checks and caching instead of returning the template.
        if (columnSize == -1 && scale == -1)
        {
          ResultDataType tt = DataTypeResolver.defaultInstance.timestampType;
          if (defaultTimestampScale > -1)
          {
            columnSize = tt.ColumnSize;
            scale = defaultTimestampScale;
          }
          else
          {
            return DataTypeResolver.defaultInstance.timestampType;
          }
        }
        // Reached either with both parts set by the branch above or with the caller's parts; a
        // given column size without a scale throws here.
        checkScale(scale, type);
        if (columnSize == -1)
          columnSize = getDefaultColumnSize(type);
        if (timestampType == null)
          timestampType = new ResultDataType(type, columnSize, 0, scale);
        if (timestampType.ColumnSize == columnSize && timestampType.Scale == scale)
          return timestampType;
        return new ResultDataType(type, columnSize, 0, scale);
      case java.sql.Types.SMALLINT:

        // SMALLINT follows the same pattern, with a default width of 2.
        if (columnSize == -1 && precision == -1)
          return DataTypeResolver.defaultInstance.smallIntType;
        checkPrecision(precision, type);
        if (columnSize == -1)
          columnSize = getDefaultColumnSize(type);
        if (smallIntType == null)
          smallIntType = new ResultDataType(type, columnSize, precision, 0);
        if (smallIntType.ColumnSize == columnSize && smallIntType.Precision == precision)
          return smallIntType;
        return new ResultDataType(type, columnSize, precision, 0);

      case java.sql.Types.INTEGER:

        if (columnSize == -1 && precision == -1)
          return DataTypeResolver.defaultInstance.integerType;
        checkPrecision(precision, type);

        if (columnSize == -1)
          columnSize = getDefaultColumnSize(type);
        // Example: a first INTEGER request of (10, 10) caches INTEGER(10, 10). A later request
        // with size -1 and precision 10 becomes (4, 10), fails the match and gets a new object,
        // while the cache stays (10, 10).
        if (integerType == null)
          integerType = new ResultDataType(type, columnSize, precision, 0);
        if (integerType.ColumnSize == columnSize && integerType.Precision == precision)
          return integerType;
        return new ResultDataType(type, columnSize, precision, 0);
      case java.sql.Types.FLOAT:

        if (columnSize == -1 && precision == -1)
        {
          ResultDataType t = DataTypeResolver.defaultInstance.floatType;
          // With no parts given, the template is returned only if its precision is within
          // maxprecision. Otherwise its width is kept, the precision is cut to maxPrecision, and
          // the request continues as a sized one.
          if (maxPrecision != -1 && t.Precision > maxPrecision)
          {
            columnSize = t.ColumnSize;
            precision = maxPrecision;
          }
          else
          {
            return t;
          }
        }
        // Given only a column size, FLOAT throws here; given only a precision, the width defaults
        // to 4.
        checkPrecision(precision, type);

        if (columnSize == -1)
          columnSize = getDefaultColumnSize(type);
        // The cap also applies to caller precisions: FLOAT with precision 53 and maxprecision 38
        // becomes precision 38 before the cache check.
        if (maxPrecision != -1 && precision > maxPrecision)
          precision = maxPrecision;
        if (floatType == null)
          floatType = new ResultDataType(type, columnSize, precision, 0);
        if (floatType.ColumnSize == columnSize && floatType.Precision == precision)
          return floatType;
        return new ResultDataType(type, columnSize, precision, 0);
      case java.sql.Types.DOUBLE:

        // DOUBLE repeats the FLOAT logic with the DOUBLE template and a default width of 8.
        if (columnSize == -1 && precision == -1)
        {
          ResultDataType t = DataTypeResolver.defaultInstance.doubleType;
          if (maxPrecision != -1 && t.Precision > maxPrecision)
          {
            columnSize = t.ColumnSize;
            precision = maxPrecision;
          }
          else
          {
            return t;
          }
        }
        checkPrecision(precision, type);

        if (columnSize == -1)
          columnSize = getDefaultColumnSize(type);
        if (maxPrecision != -1 && precision > maxPrecision)
          precision = maxPrecision;
        if (doubleType == null)
          doubleType = new ResultDataType(type, columnSize, precision, 0);
        if (doubleType.ColumnSize == columnSize && doubleType.Precision == precision)
          return doubleType;
        return new ResultDataType(type, columnSize, precision, 0);

      case java.sql.Types.NUMERIC:

        // With no parts given, the template is returned unless the connection settings differ from
        // it. A differing defaultdecimalprecision or defaultdecimalscale, or a template precision
        // above maxprecision, sets that part and sends the request through the sized path.
        if (columnSize == -1 && precision == -1 && scale == -1)
        {
          ResultDataType t = DataTypeResolver.defaultInstance.numericType;
          // Example: if the template's precision were 18 and defaultdecimalprecision were 20,
          // precision becomes 20. Scale stays -1 unless defaultdecimalscale also differs, and is
          // then filled from getDefaultScale below.
          if (defaultDecimalPrecision > -1 && t.Precision != defaultDecimalPrecision)
            precision = defaultDecimalPrecision;
          if (defaultDecimalScale > -1 && t.Scale != defaultDecimalScale)
            scale = defaultDecimalScale;
          // This tests the template's precision rather than the one just chosen, so a
          // defaultdecimalprecision above maxprecision passes through here and is cut by the clamp
          // below.
          if (maxPrecision != -1 && t.Precision > maxPrecision)
            precision = maxPrecision;
          // Any part set above means the template no longer fits, so each part still at -1 is
          // filled from the defaults; if nothing was set, the template is returned.
          if (!(columnSize == -1 && precision == -1 && scale == -1))
          {
            if (columnSize == -1)
              columnSize = getDefaultColumnSize(type);
            if (precision == -1)
              precision = getDefaultPrecision(type);
            if (scale == -1)
              scale = getDefaultScale(type);
          }
          else
          {
            return t;
          }
        }
        // Caller-given requests must carry both precision and scale and throw otherwise; a missing
        // column size alone is filled with 17.
        checkPrecisionAndScale(precision, scale, type);
        if (columnSize == -1)
          columnSize = getDefaultColumnSize(type);
        // Cuts precision to maxPrecision and lowers the scale by the same excess, but never below
        // minimumDecimalScale, and only if the scale was above it. With limits 38 and 6: (40, 10)
        // becomes (38, 8); (50, 10) becomes (38, 6), since 10 minus 12 is raised to 6; and (50, 4)
        // becomes (38, 4).
        if (maxPrecision != -1 && precision > maxPrecision)
        {
          int diff = precision - maxPrecision;
          precision = maxPrecision;
          if (scale > minimumDecimalScale)
          {
            scale = scale - diff;
            if (scale < minimumDecimalScale)
              scale = minimumDecimalScale;
          }
        }
        // For NUMERIC the scale limit is the subclass default precision, not maxPrecision, so a
        // scale larger than that default is cut down to it.
        if (scale > getPrecisionLimit(type))
          scale = getPrecisionLimit(type);
        if (numericType == null)
          numericType = new ResultDataType(type, columnSize, precision, scale);
        if (numericType.ColumnSize == columnSize && numericType.Precision == precision && numericType.Scale == scale)
          return numericType;
        return new ResultDataType(type, columnSize, precision, scale);

      // DECIMAL repeats the NUMERIC logic with its own template and cache; the only difference is
      // that getPrecisionLimit gives maxPrecision as the scale limit.
      case java.sql.Types.DECIMAL:

        if (columnSize == -1 && precision == -1 && scale == -1)
        {
          ResultDataType t = DataTypeResolver.defaultInstance.decimalType;
          if (defaultDecimalPrecision > -1 && t.Precision != defaultDecimalPrecision)
            precision = defaultDecimalPrecision;
          if (defaultDecimalScale > -1 && t.Scale != defaultDecimalScale)
            scale = defaultDecimalScale;
          if (maxPrecision != -1 && t.Precision > maxPrecision)
            precision = maxPrecision;
          if (!(columnSize == -1 && precision == -1 && scale == -1))
          {
            if (columnSize == -1)
              columnSize = getDefaultColumnSize(type);
            if (precision == -1)
              precision = getDefaultPrecision(type);
            if (scale == -1)
              scale = getDefaultScale(type);
          }
          else
          {
            return t;
          }
        }
        checkPrecisionAndScale(precision, scale, type);
        if (columnSize == -1)
          columnSize = getDefaultColumnSize(type);
        if (maxPrecision != -1 && precision > maxPrecision)
        {
          int diff = precision - maxPrecision;
          precision = maxPrecision;
          if (scale > minimumDecimalScale)
          {
            scale = scale - diff;
            if (scale < minimumDecimalScale)
              scale = minimumDecimalScale;
          }
        }
        // Example: with maxprecision 38, a request of precision 38 and scale 40 skips the clamp
        // above because the precision is not over the cap, and its scale is then cut to 38 here.
        if (scale > getPrecisionLimit(type))
          scale = getPrecisionLimit(type);
        if (decimalType == null)
          decimalType = new ResultDataType(type, columnSize, precision, scale);
        if (decimalType.ColumnSize == columnSize && decimalType.Precision == precision && decimalType.Scale == scale)
          return decimalType;
        return new ResultDataType(type, columnSize, precision, scale);
      case java.sql.Types.CHAR:
      {
        // The key limit is MaxKeyColumnSize, or 255 when that is unset; the no-default branch
        // below recomputes it with maxColumnSize applied.
        int maxKeySize = getDefaultMaxKeySize();
        if (columnSize == -1)
        {
          // With no size but a defaultcolumnsize, the result is that default capped by
          // MaximumColumnSize, and for a key column also by the key limit. Apart from the shared
          // template below, these results are built new on each call and are not cached.
          if (defaultColumnSize != -1)
          {
            int size = defaultColumnSize;
            if (maxColumnSize != -1 && size > maxColumnSize)
              size = maxColumnSize;
            if (isKeyColumn)
            {
              if (size > maxKeySize)
              {
                // Example: defaultcolumnsize=4000 for a key column with no key limit set. Since
                // 4000 exceeds 255 and the short CHAR template is 255 wide, that template is
                // returned; with MaxKeyColumnSize=100, a new CHAR(100) is returned instead.
                if (DataTypeResolver.defaultInstance.shortCharType.ColumnSize == maxKeySize)
                  return DataTypeResolver.defaultInstance.shortCharType;
                else
                  return new ResultDataType(type, maxKeySize, 0, 0);
              }
              else
                return new ResultDataType(type, size, 0, 0);
            }
            else
              return new ResultDataType(type, size, 0, 0);
          }
          else
          {

            // Without any default, a key column gets the key limit capped by MaximumColumnSize.
            // The 255 fallback is read from the short VARCHAR template, which has the same width
            // as the short CHAR one.
            if (isKeyColumn)
            {
              if (maxKeyColumnSize == -1)
                maxKeySize = DataTypeResolver.defaultInstance.shortVarcharType.ColumnSize;
              else
                maxKeySize = maxKeyColumnSize;
              if (maxColumnSize != -1 && maxKeySize > maxColumnSize)
                maxKeySize = maxColumnSize;
              if (maxKeySize == DataTypeResolver.defaultInstance.shortCharType.ColumnSize)
                return DataTypeResolver.defaultInstance.shortCharType;
              else
                return new ResultDataType(type, maxKeySize, 0, 0);
            }
            else
            {
              // Non-key columns without a size get the 2000-wide CHAR template, or a new CHAR of
              // MaximumColumnSize when that cap is smaller: MaximumColumnSize=500 gives CHAR(500).
              if (maxColumnSize != -1 && DataTypeResolver.defaultInstance.longCharType.ColumnSize > maxColumnSize)
                return new ResultDataType(type, maxColumnSize, 0, 0);
              else
                return DataTypeResolver.defaultInstance.longCharType;
            }
          }
        }
        checkColumnSize(columnSize, type);
        // Given sizes are cut to MaximumColumnSize first and then, for key columns, to the key
        // limit: a key CHAR(1000) with no limits set becomes CHAR(255).
        if (maxColumnSize != -1 && maxColumnSize < columnSize)
          columnSize = maxColumnSize;
        if (isKeyColumn)
        {
          if (columnSize > maxKeySize)
            columnSize = maxKeySize;
          // Key and non-key columns use separate cache fields, so the first key CHAR and the first
          // non-key CHAR are each remembered on their own.
          if (shortCharType == null)
            shortCharType = new ResultDataType(type, columnSize, 0, 0);
          if (shortCharType.ColumnSize == columnSize)
            return shortCharType;
          return new ResultDataType(type, columnSize, 0, 0);
        }
        if (longCharType == null)
          longCharType = new ResultDataType(type, columnSize, 0, 0);
        if (longCharType.ColumnSize == columnSize)
          return longCharType;
        return new ResultDataType(type, columnSize, 0, 0);
      }
      // VARCHAR repeats the CHAR logic step for step, using the short and long VARCHAR templates
      // and caches.
      case java.sql.Types.VARCHAR:
      {
        int maxKeySize = getDefaultMaxKeySize();
        if (columnSize == -1)
        {
          if (defaultColumnSize != -1)
          {
            int size = defaultColumnSize;
            if (maxColumnSize != -1 && size > maxColumnSize)
              size = maxColumnSize;
            if (isKeyColumn)
            {
              if (size > maxKeySize)
              {
                if (DataTypeResolver.defaultInstance.shortVarcharType.ColumnSize == maxKeySize)
                  return DataTypeResolver.defaultInstance.shortVarcharType;
                else
                  return new ResultDataType(type, maxKeySize, 0, 0);
              }
              else
                return new ResultDataType(type, size, 0, 0);
            }
            else
              return new ResultDataType(type, size, 0, 0);
          }
          else
          {

            if (isKeyColumn)
            {
              if (maxKeyColumnSize == -1)
                maxKeySize = DataTypeResolver.defaultInstance.shortVarcharType.ColumnSize;
              else
                maxKeySize = maxKeyColumnSize;
              if (maxColumnSize != -1 && maxKeySize > maxColumnSize)
                maxKeySize = maxColumnSize;
              if (maxKeySize == DataTypeResolver.defaultInstance.shortVarcharType.ColumnSize)
                return DataTypeResolver.defaultInstance.shortVarcharType;
              else
                return new ResultDataType(type, maxKeySize, 0, 0);
            }
            else
            {
              if (maxColumnSize != -1 && DataTypeResolver.defaultInstance.varcharType.ColumnSize > maxColumnSize)
                return new ResultDataType(type, maxColumnSize, 0, 0);
              else
                return DataTypeResolver.defaultInstance.varcharType;
            }
          }
        }
        checkColumnSize(columnSize, type);
        if (maxColumnSize != -1 && maxColumnSize < columnSize)
          columnSize = maxColumnSize;

        // Example: a key VARCHAR(300) with MaximumColumnSize=200 becomes 200 after the first cap
        // and then passes the key limit of 255 unchanged.
        if (isKeyColumn)
        {
          if (columnSize > maxKeySize)
            columnSize = maxKeySize;
          if (shortVarcharType == null)
            shortVarcharType = new ResultDataType(type, columnSize, 0, 0);
          if (shortVarcharType.ColumnSize == columnSize)
            return shortVarcharType;
          return new ResultDataType(type, columnSize, 0, 0);
        }
        // A non-key VARCHAR is cached on this instance's varcharType, which is separate from the
        // shared 2000-wide template even when the widths agree.
        if (varcharType == null)
          varcharType = new ResultDataType(type, columnSize, 0, 0);
        if (varcharType.ColumnSize == columnSize)
          return varcharType;
        return new ResultDataType(type, columnSize, 0, 0);
      }
      case 66647:

        // UUID type: reported as VARCHAR(32) when listed in ignoretypes
        if (uuidIgnored)
          return new ResultDataType(java.sql.Types.VARCHAR, 32, 0, 0);
        
        // When the type is not ignored, each missing part is filled from the defaults, and a new
        // type is built on every call with no caching or limits.
        if (columnSize == -1)
        {
          columnSize = getDefaultColumnSize(type);
        }
        if (precision == -1)
        {
          precision = getDefaultPrecision(type);
        }
        if (scale == -1)
        {
          scale = getDefaultScale(type);
        }
        return new ResultDataType(type, columnSize, precision, scale);
      // Any other code gets the same filling: the width defaults to 2000 and precision and scale
      // come from the subclass, with no checks, limits or caching.
      default:
        if (columnSize == -1)
        {
          columnSize = getDefaultColumnSize(type);
        }
        if (precision == -1)
        {
          precision = getDefaultPrecision(type);
        }
        if (scale == -1)
        {
          scale = getDefaultScale(type);
        }
        return new ResultDataType(type, columnSize, precision, scale);
    }
  }

  /**
   * Same mapping as createType, with parts given as objects through toInteger, but missing parts
   * are filled from the defaults instead of going through the check helpers. The cached type
   * fields are shared with createType, so a type cached by one method can be returned by the
   * other.
   */
  public ResultDataType createSizedType(int type, Object columnSize, Object precision, Object scale, boolean isKey) throws Exception
  {
    int column = toInteger(columnSize);
    int prec = toInteger(precision);
    int sc = toInteger(scale);

    switch (type)
    {
      case 5000:

        // For the extended codes and the integer types, the template shortcut is the same as in
        // createType. Past it, a missing precision is filled from getDefaultPrecision and a
        // missing width from getDefaultColumnSize.
        if (column == -1 && prec == -1)
          return DataTypeResolver.defaultInstance.extendedType5000;
        if (prec == -1)
          prec = getDefaultPrecision(type);
        if (column == -1)
          column = getDefaultColumnSize(type);
        if (extendedType5000 == null)
          extendedType5000 = new ResultDataType(type, column, prec, 0);
        if (extendedType5000.ColumnSize == column && extendedType5000.Precision == prec)
          return extendedType5000;
        return new ResultDataType(type, column, prec, 0);
      case 5001:

        if (column == -1 && prec == -1)
          return DataTypeResolver.defaultInstance.extendedType5001;
        if (prec == -1)
          prec = getDefaultPrecision(type);
        if (column == -1)
          column = getDefaultColumnSize(type);
        if (extendedType5001 == null)
          extendedType5001 = new ResultDataType(type, column, prec, 0);
        if (extendedType5001.ColumnSize == column && extendedType5001.Precision == prec)
          return extendedType5001;
        return new ResultDataType(type, column, prec, 0);
      case 5002:

        if (column == -1 && prec == -1)
          return DataTypeResolver.defaultInstance.extendedType5002;
        if (prec == -1)
          prec = getDefaultPrecision(type);
        if (column == -1)
          column = getDefaultColumnSize(type);
        if (extendedType5002 == null)
          extendedType5002 = new ResultDataType(type, column, prec, 0);
        if (extendedType5002.ColumnSize == column && extendedType5002.Precision == prec)
          return extendedType5002;
        return new ResultDataType(type, column, prec, 0);
      case 5003:

        if (column == -1 && prec == -1)
          return DataTypeResolver.defaultInstance.extendedType5003;
        if (prec == -1)
          prec = getDefaultPrecision(type);
        if (column == -1)
          column = getDefaultColumnSize(type);
        if (extendedType5003 == null)
          extendedType5003 = new ResultDataType(type, column, prec, 0);
        if (extendedType5003.ColumnSize == column && extendedType5003.Precision == prec)
          return extendedType5003;
        return new ResultDataType(type, column, prec, 0);
      case java.sql.Types.TINYINT:

        if (column == -1 && prec == -1)
          return DataTypeResolver.defaultInstance.tinyIntType;
        if (prec == -1)
          prec = getDefaultPrecision(type);
        if (column == -1)
          column = getDefaultColumnSize(type);
        if (tinyIntType == null)
          tinyIntType = new ResultDataType(type, column, prec, 0);
        if (tinyIntType.ColumnSize == column && tinyIntType.Precision == prec)
          return tinyIntType;
        return new ResultDataType(type, column, prec, 0);

      case java.sql.Types.BIGINT:

        if (column == -1 && prec == -1)
          return DataTypeResolver.defaultInstance.bigIntType;
        if (prec == -1)
          prec = getDefaultPrecision(type);
        if (column == -1)
          column = getDefaultColumnSize(type);
        if (bigIntType == null)
          bigIntType = new ResultDataType(type, column, prec, 0);
        if (bigIntType.ColumnSize == column && bigIntType.Precision == prec)
          return bigIntType;
        return new ResultDataType(type, column, prec, 0);
      case java.sql.Types.BOOLEAN:

        // BOOLEAN fills both parts here, with the width defaulting to 1.
        if (column == -1 && prec == -1)
          return DataTypeResolver.defaultInstance.bitType;
        if (column == -1)
          column = getDefaultColumnSize(type);
        if (prec == -1)
          prec = getDefaultPrecision(type);
        if (bitType == null)
          bitType = new ResultDataType(type, column, prec, 0);
        if (bitType.ColumnSize == column && bitType.Precision == prec)
          return bitType;
        return new ResultDataType(type, column, prec, 0);
      case java.sql.Types.BINARY:

        // Without a size, BINARY returns the template directly; unlike createType,
        // defaultbinarysize and maxbinarysize are not applied on either path here.
        if (column == -1)
          return DataTypeResolver.defaultInstance.binaryType;
        if (column == -1)
          column = getDefaultColumnSize(type);
        if (binaryType == null)
          binaryType = new ResultDataType(type, column, 0, 0);
        if (binaryType.ColumnSize == column)
          return binaryType;
        return new ResultDataType(type, column, 0, 0);
      case java.sql.Types.DATE:

        // DATE fills a missing width with 3 and a missing scale from the subclass.
        if (column == -1 && sc == -1)
          return DataTypeResolver.defaultInstance.dateType;
        if (column == -1)
          column = getDefaultColumnSize(type);
        if (sc == -1)
          sc = getDefaultScale(type);
        if (dateType == null)
          dateType = new ResultDataType(type, column, 0, sc);
        if (dateType.ColumnSize == column && dateType.Scale == sc)
          return dateType;
        return new ResultDataType(type, column, 0, sc);
      case java.sql.Types.TIME:

        // TIME fills a missing scale from the subclass and a missing width with 5.
        if (column == -1 && sc == -1)
          return DataTypeResolver.defaultInstance.timeType;
        if (sc == -1)
          sc = getDefaultScale(type);
        if (column == -1)
          column = getDefaultColumnSize(type);
        if (timeType == null)
          timeType = new ResultDataType(type, column, 0, sc);
        if (timeType.ColumnSize == column && timeType.Scale == sc)
          return timeType;
        return new ResultDataType(type, column, 0, sc);

      case java.sql.Types.TIMESTAMP:

        // Same defaulttimestampscale handling as createType; after it, a lone column size gets its
        // scale from getDefaultScale instead of throwing.
        if (column == -1 && sc == -1)
        {
          ResultDataType tt = DataTypeResolver.defaultInstance.timestampType;
          if (defaultTimestampScale > -1)
          {
            column = tt.ColumnSize;
            sc = defaultTimestampScale;
          }
          else
          {
            return DataTypeResolver.defaultInstance.timestampType;
          }
        }
        if (sc == -1)
          sc = getDefaultScale(type);
        if (column == -1)
          column = getDefaultColumnSize(type);
        if (timestampType == null)
          timestampType = new ResultDataType(type, column, 0, sc);
        if (timestampType.ColumnSize == column && timestampType.Scale == sc)
          return timestampType;
        return new ResultDataType(type, column, 0, sc);
      case java.sql.Types.SMALLINT:

        if (column == -1 && prec == -1)
          return DataTypeResolver.defaultInstance.smallIntType;
        if (prec == -1)
          prec = getDefaultPrecision(type);

        if (column == -1)
          column = getDefaultColumnSize(type);
        if (smallIntType == null)
          smallIntType = new ResultDataType(type, column, prec, 0);
        if (smallIntType.ColumnSize == column && smallIntType.Precision == prec)
          return smallIntType;
        return new ResultDataType(type, column, prec, 0);

      case java.sql.Types.INTEGER:

        if (column == -1 && prec == -1)
          return DataTypeResolver.defaultInstance.integerType;
        if (prec == -1)
          prec = getDefaultPrecision(type);

        if (column == -1)
          column = getDefaultColumnSize(type);
        if (integerType == null)
          integerType = new ResultDataType(type, column, prec, 0);
        if (integerType.ColumnSize == column && integerType.Precision == prec)
          return integerType;
        return new ResultDataType(type, column, prec, 0);
      case java.sql.Types.FLOAT:

        if (column == -1 && prec == -1)
        {
          ResultDataType t = DataTypeResolver.defaultInstance.floatType;
          // FLOAT and DOUBLE keep the maxprecision logic from createType. A missing precision is
          // taken from getDefaultPrecision before the cap, so a default above maxprecision is
          // still brought down to it.
          if (maxPrecision != -1 && t.Precision > this.maxPrecision)
          {
            column = t.ColumnSize;
            prec = this.maxPrecision;
          }
          else
          {
            return t;
          }
        }
        if (prec == -1)
          prec = getDefaultPrecision(type);

        if (column == -1)
          column = getDefaultColumnSize(type);
        if (maxPrecision != -1 && prec > this.maxPrecision)
          prec = this.maxPrecision;
        if (floatType == null)
          floatType = new ResultDataType(type, column, prec, 0);
        if (floatType.ColumnSize == column && floatType.Precision == prec)
          return floatType;
        return new ResultDataType(type, column, prec, 0);

      case java.sql.Types.DOUBLE:

        if (column == -1 && prec == -1)
        {
          ResultDataType t = DataTypeResolver.defaultInstance.doubleType;
          if (maxPrecision != -1 && t.Precision > this.maxPrecision)
          {
            column = t.ColumnSize;
            prec = this.maxPrecision;
          }
          else
          {
            return t;
          }
        }
        if (prec == -1)
          prec = getDefaultPrecision(type);

        if (column == -1)
          column = getDefaultColumnSize(type);
        if (maxPrecision != -1 && prec > this.maxPrecision)
          prec = this.maxPrecision;
        if (doubleType == null)
          doubleType = new ResultDataType(type, column, prec, 0);
        if (doubleType.ColumnSize == column && doubleType.Precision == prec)
          return doubleType;
        return new ResultDataType(type, column, prec, 0);

      case java.sql.Types.NUMERIC:

        // The unsized NUMERIC and DECIMAL paths match createType, except that when a setting
        // changed a part, the remaining -1 parts are filled by the lines below rather than inside
        // this block.
        if (column == -1 && prec == -1 && sc == -1)
        {
          ResultDataType t = DataTypeResolver.defaultInstance.numericType;
          if (defaultDecimalPrecision > -1 && t.Precision != defaultDecimalPrecision)
            prec = defaultDecimalPrecision;
          if (defaultDecimalScale > -1 && t.Scale != defaultDecimalScale)
            sc = defaultDecimalScale;
          if (this.maxPrecision != -1 && t.Precision > this.maxPrecision)
            prec = this.maxPrecision;
          if (column == -1 && prec == -1 && sc == -1)
            return t;
        }
        if (prec == -1)
          prec = getDefaultPrecision(type);
        if (sc == -1)
          sc = getDefaultScale(type);
        if (column == -1)
          column = getDefaultColumnSize(type);
        // Same precision and scale clamp as createType: with limits 38 and 6, (45, 12) becomes
        // (38, 6), since 12 minus the excess of 7 is 5, which is raised to 6.
        if (this.maxPrecision != -1 && prec > this.maxPrecision)
        {
          int diff = prec - this.maxPrecision;
          prec = this.maxPrecision;
          if (sc > minimumDecimalScale)
          {
            sc = sc - diff;
            if (sc < minimumDecimalScale)
              sc = minimumDecimalScale;
          }
        }
        if (sc > getPrecisionLimit(type))
          sc = getPrecisionLimit(type);
        if (numericType == null)
          numericType = new ResultDataType(type, column, prec, sc);
        if (numericType.ColumnSize == column && numericType.Precision == prec && numericType.Scale == sc)
          return numericType;
        return new ResultDataType(type, column, prec, sc);

      case java.sql.Types.DECIMAL:

        if (column == -1 && prec == -1 && sc == -1)
        {
          ResultDataType t = DataTypeResolver.defaultInstance.decimalType;
          if (defaultDecimalPrecision > -1 && t.Precision != defaultDecimalPrecision)
            prec = defaultDecimalPrecision;
          if (defaultDecimalScale > -1 && t.Scale != defaultDecimalScale)
            sc = defaultDecimalScale;
          if (this.maxPrecision != -1 && t.Precision > this.maxPrecision)
            prec = this.maxPrecision;
          if (column == -1 && prec == -1 && sc == -1)
            return t;
        }
        if (prec == -1)
          prec = getDefaultPrecision(type);
        if (sc == -1)
          sc = getDefaultScale(type);
        if (column == -1)
          column = getDefaultColumnSize(type);
        if (this.maxPrecision != -1 && prec > this.maxPrecision)
        {
          int diff = prec - this.maxPrecision;
          prec = this.maxPrecision;
          if (sc > minimumDecimalScale)
          {
            sc = sc - diff;
            if (sc < minimumDecimalScale)
              sc = minimumDecimalScale;
          }
        }
        if (sc > getPrecisionLimit(type))
          sc = getPrecisionLimit(type);
        if (decimalType == null)
          decimalType = new ResultDataType(type, column, prec, sc);
        if (decimalType.ColumnSize == column && decimalType.Precision == prec && decimalType.Scale == sc)
          return decimalType;
        return new ResultDataType(type, column, prec, sc);

      // CHAR and VARCHAR match createType, except that a given size is not checked; the
      // MaximumColumnSize and key caps still apply.
      case java.sql.Types.CHAR:
      {
        int maxKeySize = getDefaultMaxKeySize();
        if (column == -1)
        {
          if (defaultColumnSize != -1)
          {
            int size = defaultColumnSize;
            if (maxColumnSize != -1 && size > maxColumnSize)
              size = maxColumnSize;
            if (isKey)
            {
              if (size > maxKeySize)
              {
                if (DataTypeResolver.defaultInstance.shortCharType.ColumnSize == maxKeySize)
                  return DataTypeResolver.defaultInstance.shortCharType;
                else
                  return new ResultDataType(type, maxKeySize, 0, 0);
              }
              else
                return new ResultDataType(type, size, 0, 0);
            }
            else
              return new ResultDataType(type, size, 0, 0);
          }
          else
          {

            if (isKey)
            {
              if (maxKeyColumnSize == -1)
                maxKeySize = DataTypeResolver.defaultInstance.shortVarcharType.ColumnSize;
              else
                maxKeySize = maxKeyColumnSize;
              if (maxColumnSize != -1 && maxKeySize > maxColumnSize)
                maxKeySize = maxColumnSize;
              if (maxKeySize == DataTypeResolver.defaultInstance.shortCharType.ColumnSize)
                return DataTypeResolver.defaultInstance.shortCharType;
              else
                return new ResultDataType(type, maxKeySize, 0, 0);
            }
            else
            {
              if (maxColumnSize != -1 && DataTypeResolver.defaultInstance.longCharType.ColumnSize > maxColumnSize)
                return new ResultDataType(type, maxColumnSize, 0, 0);
              else
                return DataTypeResolver.defaultInstance.longCharType;
            }
          }
        }
        if (column == -1)
          column = getDefaultColumnSize(type);
        if (maxColumnSize != -1 && maxColumnSize < column)
          column = maxColumnSize;
        if (isKey)
        {
          if (column > maxKeySize)
            column = maxKeySize;
          if (shortCharType == null)
            shortCharType = new ResultDataType(type, column, 0, 0);
          if (shortCharType.ColumnSize == column)
            return shortCharType;
          return new ResultDataType(type, column, 0, 0);
        }
        else
        {
          if (longCharType == null)
            longCharType = new ResultDataType(type, column, 0, 0);
          if (longCharType.ColumnSize == column)
            return longCharType;
          return new ResultDataType(type, column, 0, 0);
        }
      }
      case java.sql.Types.VARCHAR:
      {
        int maxKeySize = getDefaultMaxKeySize();
        if (column == -1)
        {
          if (defaultColumnSize != -1)
          {
            int size = defaultColumnSize;
            if (maxColumnSize != -1 && size > maxColumnSize)
              size = maxColumnSize;
            if (isKey)
            {
              if (size > maxKeySize)
              {
                if (DataTypeResolver.defaultInstance.shortVarcharType.ColumnSize == maxKeySize)
                  return DataTypeResolver.defaultInstance.shortVarcharType;
                else
                  return new ResultDataType(type, maxKeySize, 0, 0);
              }
              else
                return new ResultDataType(type, size, 0, 0);
            }
            else
              return new ResultDataType(type, size, 0, 0);
          }
          else
          {

            if (isKey)
            {
              if (maxKeyColumnSize == -1)
                maxKeySize = DataTypeResolver.defaultInstance.shortVarcharType.ColumnSize;
              else
                maxKeySize = maxKeyColumnSize;
              if (maxColumnSize != -1 && maxKeySize > maxColumnSize)
                maxKeySize = maxColumnSize;
              if (maxKeySize == DataTypeResolver.defaultInstance.shortVarcharType.ColumnSize)
                return DataTypeResolver.defaultInstance.shortVarcharType;
              else
                return new ResultDataType(type, maxKeySize, 0, 0);
            }
            else
            {
              if (maxColumnSize != -1 && DataTypeResolver.defaultInstance.varcharType.ColumnSize > maxColumnSize)
                return new ResultDataType(type, maxColumnSize, 0, 0);
              else
                return DataTypeResolver.defaultInstance.varcharType;
            }
          }
        }
        if (column == -1)
          column = getDefaultColumnSize(type);
        if (maxColumnSize != -1 && maxColumnSize < column)
          column = maxColumnSize;
        if (isKey)
        {
          if (column > maxKeySize)
            column = maxKeySize;
          if (shortVarcharType == null)
            shortVarcharType = new ResultDataType(type, column, 0, 0);
          if (shortVarcharType.ColumnSize == column)
            return shortVarcharType;
          return new ResultDataType(type, column, 0, 0);
        }
        else
        {
          if (varcharType == null)
            varcharType = new ResultDataType(type, column, 0, 0);
          if (varcharType.ColumnSize == column)
            return varcharType;
          return new ResultDataType(type, column, 0, 0);
        }
      }
      // Any other code, including 66647, falls here, so the ignoretypes UUID mapping is not
      // applied by this method.
      default:
        if (column == -1)
        {
          column = getDefaultColumnSize(type);
        }
        if (prec == -1)
        {
          prec = getDefaultPrecision(type);
        }
        if (sc == -1)
        {
          sc = getDefaultScale(type);
        }
        return new ResultDataType(type, column, prec, sc);
    }
  }

  public abstract int clampSize(int size, int defaultSize, boolean key);

  /**
   * Upper bound for a scale in the NUMERIC and DECIMAL clamp: maxPrecision for DECIMAL, and the
   * subclass default precision for every other code.
   */
  public int getPrecisionLimit(int type)
  {
    switch (type)
    {
      case java.sql.Types.DECIMAL:
        return maxPrecision;
      default:
        return getDefaultPrecision(type);
    }
  }

  /**
   * Reads the width from the shared templates, never from this instance's caches or limits, so
   * MaximumColumnSize and maxbinarysize have no effect here. CHAR has no case and, like any
   * unknown code, gets 2000.
   */
  public int getColumnSize(int type)
  {
    switch (type)
    {
      case 5000:
        return DataTypeResolver.defaultInstance.extendedType5000.ColumnSize;
      case 5001:
        return DataTypeResolver.defaultInstance.extendedType5001.ColumnSize;
      case 5002:
        return DataTypeResolver.defaultInstance.extendedType5002.ColumnSize;
      case 5003:
        return DataTypeResolver.defaultInstance.extendedType5003.ColumnSize;
      case java.sql.Types.TINYINT:
        return DataTypeResolver.defaultInstance.tinyIntType.ColumnSize;
      case java.sql.Types.BIGINT:
        return DataTypeResolver.defaultInstance.bigIntType.ColumnSize;
      case java.sql.Types.BOOLEAN:
        return DataTypeResolver.defaultInstance.bitType.ColumnSize;
      case java.sql.Types.BINARY:
        return DataTypeResolver.defaultInstance.binaryType.ColumnSize;
      case java.sql.Types.DATE:
        return DataTypeResolver.defaultInstance.dateType.ColumnSize;
      case java.sql.Types.TIME:
        return DataTypeResolver.defaultInstance.timeType.ColumnSize;
      case java.sql.Types.TIMESTAMP:
        return DataTypeResolver.defaultInstance.timestampType.ColumnSize;
      case java.sql.Types.SMALLINT:
        return DataTypeResolver.defaultInstance.smallIntType.ColumnSize;
      case java.sql.Types.INTEGER:
        return DataTypeResolver.defaultInstance.integerType.ColumnSize;
      case java.sql.Types.FLOAT:
        return DataTypeResolver.defaultInstance.floatType.ColumnSize;
      case java.sql.Types.DOUBLE:
        return DataTypeResolver.defaultInstance.doubleType.ColumnSize;
      case java.sql.Types.NUMERIC:
        return DataTypeResolver.defaultInstance.numericType.ColumnSize;
      case java.sql.Types.DECIMAL:
        return DataTypeResolver.defaultInstance.decimalType.ColumnSize;
      case java.sql.Types.VARCHAR:
        return DataTypeResolver.defaultInstance.varcharType.ColumnSize;
      default:
        return 2000;
    }
  }

  /**
   * Precision from the shared templates; codes without a case, such as CHAR and 66647, give 0.
   */
  public int getPrecision(int type)
  {
    switch (type)
    {
      case 5000:
        return DataTypeResolver.defaultInstance.extendedType5000.Precision;
      case 5001:
        return DataTypeResolver.defaultInstance.extendedType5001.Precision;
      case 5002:
        return DataTypeResolver.defaultInstance.extendedType5002.Precision;
      case 5003:
        return DataTypeResolver.defaultInstance.extendedType5003.Precision;
      case java.sql.Types.TINYINT:
        return DataTypeResolver.defaultInstance.tinyIntType.Precision;
      case java.sql.Types.BIGINT:
        return DataTypeResolver.defaultInstance.bigIntType.Precision;
      case java.sql.Types.BOOLEAN:
        return DataTypeResolver.defaultInstance.bitType.Precision;
      case java.sql.Types.BINARY:
        return DataTypeResolver.defaultInstance.binaryType.Precision;
      case java.sql.Types.DATE:
        return DataTypeResolver.defaultInstance.dateType.Precision;
      case java.sql.Types.TIME:
        return DataTypeResolver.defaultInstance.timeType.Precision;
      case java.sql.Types.TIMESTAMP:
        return DataTypeResolver.defaultInstance.timestampType.Precision;
      case java.sql.Types.SMALLINT:
        return DataTypeResolver.defaultInstance.smallIntType.Precision;
      case java.sql.Types.INTEGER:
        return DataTypeResolver.defaultInstance.integerType.Precision;
      case java.sql.Types.FLOAT:
        return DataTypeResolver.defaultInstance.floatType.Precision;
      case java.sql.Types.DOUBLE:
        return DataTypeResolver.defaultInstance.doubleType.Precision;
      case java.sql.Types.NUMERIC:
        return DataTypeResolver.defaultInstance.numericType.Precision;
      case java.sql.Types.DECIMAL:
        return DataTypeResolver.defaultInstance.decimalType.Precision;
      case java.sql.Types.VARCHAR:
        return DataTypeResolver.defaultInstance.varcharType.Precision;
      default:
        return 0;
    }
  }

  /**
   * Scale from the shared templates, with 0 for codes without a case.
   */
  public int getScale(int type)
  {
    switch (type)
    {
      case 5000:
        return DataTypeResolver.defaultInstance.extendedType5000.Scale;      
      case 5001:
        return DataTypeResolver.defaultInstance.extendedType5001.Scale;
      case 5002:
        return DataTypeResolver.defaultInstance.extendedType5002.Scale;
      case 5003:
        return DataTypeResolver.defaultInstance.extendedType5003.Scale;
      case java.sql.Types.TINYINT:
        return DataTypeResolver.defaultInstance.tinyIntType.Scale;
      case java.sql.Types.BIGINT:
        return DataTypeResolver.defaultInstance.bigIntType.Scale;
      case java.sql.Types.BOOLEAN:
        return DataTypeResolver.defaultInstance.bitType.Scale;
      case java.sql.Types.BINARY:
        return DataTypeResolver.defaultInstance.binaryType.Scale;
      case java.sql.Types.DATE:
        return DataTypeResolver.defaultInstance.dateType.Scale;
      case java.sql.Types.TIME:
        return DataTypeResolver.defaultInstance.timeType.Scale;
      case java.sql.Types.TIMESTAMP:
        return DataTypeResolver.defaultInstance.timestampType.Scale;
      case java.sql.Types.SMALLINT:
        return DataTypeResolver.defaultInstance.smallIntType.Scale;
      case java.sql.Types.INTEGER:
        return DataTypeResolver.defaultInstance.integerType.Scale;
      case java.sql.Types.FLOAT:
        return DataTypeResolver.defaultInstance.floatType.Scale;
      case java.sql.Types.DOUBLE:
        return DataTypeResolver.defaultInstance.doubleType.Scale;
      case java.sql.Types.NUMERIC:
        return DataTypeResolver.defaultInstance.numericType.Scale;
      case java.sql.Types.DECIMAL:
        return DataTypeResolver.defaultInstance.decimalType.Scale;
      case java.sql.Types.VARCHAR:
        return DataTypeResolver.defaultInstance.varcharType.Scale;
      default:
        return 0;
    }
  }

  /**
   * Fixed widths per type, used wherever a request leaves the column size at -1. Every code not
   * listed, including CHAR, VARCHAR and BINARY, gets 2000.
   */
  protected int getDefaultColumnSize(int type)
  {
    switch (type)
    {
      case java.sql.Types.BOOLEAN:
      case java.sql.Types.TINYINT:
        return 1;
      case java.sql.Types.SMALLINT:
      case 5000:
        return 2;
      case java.sql.Types.FLOAT:
      case java.sql.Types.INTEGER:
      case 5001:
        return 4;
      case java.sql.Types.BIGINT:
      case java.sql.Types.DOUBLE:
      case 5002:
        return 8;
      case java.sql.Types.DATE:
        return 3;
      case java.sql.Types.TIME:
        return 5;
      case java.sql.Types.TIMESTAMP:
        return 8;
      case java.sql.Types.NUMERIC:
      case java.sql.Types.DECIMAL:
      case 5003:
        return 17;
      default:
        return 2000;
    }
  }

  /**
   * The display size of a column of the type and size; a key column's size is first held to the
   * key size limit.
   */
  public int getDisplaySize(int type, int columnSize, boolean isKeyColumn)
  {
    // Example: with no MaxKeyColumnSize set, a key VARCHAR of 1000 is measured as 255.
    if (isKeyColumn && columnSize > getDefaultMaxKeySize())
      columnSize = getDefaultMaxKeySize();
    return JdbcTypes.getDisplaySize(type, columnSize);
  }

  /**
   * 255 is the key size when both MaxKeyColumnSize and the DbOptions fallback are unset.
   */
  protected int getDefaultMaxKeySize()
  {
    return (maxKeyColumnSize == -1) ? 255 : maxKeyColumnSize;
  }

  /**
   * Default precision for a type code. It is used when a request omits precision, when building
   * the templates, and as the NUMERIC scale limit.
   */
  protected abstract int getDefaultPrecision(int type);

  /**
   * Default scale for a type code; it fills a missing scale and sets the scale of the DECIMAL,
   * NUMERIC, TIME and TIMESTAMP templates.
   */
  protected abstract int getDefaultScale(int type);

  /**
   * Null becomes -1 so callers can pass a missing value straight through. Strings are parsed with
   * -1 as the fallback, and any exception while parsing is rethrown as a connector error.
   */
  private static int toInteger(Object o) throws Exception
  {
    if (o == null)
      return -1;
    if (o instanceof Integer)
      return ((Integer)o).intValue();
    if (o instanceof String)
    {
      try
      {
        return StringUtils3.parseInt((String)o, -1);
      }
      catch (Exception ex)
      {
        throw ErrorFactory4.createError("DataTypeDescriptor", "The input columnSize, precison or scale can't be convert to Integer value.", ex);
      }
    }
    // Short and Byte widen exactly to int; types such as Long or BigDecimal are not accepted and
    // reach the throw below.
    if (o instanceof Short)
      return ((Short)o).intValue();
    if (o instanceof Byte)
      return ((Byte)o).intValue();
    throw ErrorFactory4.createError("DataTypeDescriptor", "The input columnSize, precison or scale can't be convert to Integer value.");
  }

  /**
   * Throws when a required column size is -1, naming the type through TypeNames.getTypeName.
   */
  private static void checkColumnSize(int size, int type) throws ConnectorException
  {
    if (size == -1)
      throw ErrorFactory4.createError("", "The provider doesn't specify the columnsize value for type \'{0}\'", new Object[]
        {
        TypeNames.getTypeName(type)
      });
  }

  /**
   * Same rule for a missing precision.
   */
  private static void checkPrecision(int precision, int type) throws ConnectorException
  {
    if (precision == -1)
      throw ErrorFactory4.createError("", "The provider doesn't specify the precision value for type \'{0}\'", new Object[]
        {
        TypeNames.getTypeName(type)
      });
  }

  /**
   * Same rule for a missing scale.
   */
  private static void checkScale(int scale, int type) throws ConnectorException
  {
    if (scale == -1)
      throw ErrorFactory4.createError("", "The provider doesn't specify the scale value for type \'{0}\'", new Object[]
        {
        TypeNames.getTypeName(type)
      });
  }

  /**
   * NUMERIC and DECIMAL need both parts. Precision is checked first, so a request missing both
   * reports the missing precision.
   */
  private static void checkPrecisionAndScale(int precision, int scale, int type) throws ConnectorException
  {
    if (precision == -1)
      throw ErrorFactory4.createError("", "The provider doesn't specify the precision value for type \'{0}\'", new Object[]
        {
        TypeNames.getTypeName(type)
      });
    if (scale == -1)
      throw ErrorFactory4.createError("", "The provider doesn't specify the scale value for type \'{0}\'", new Object[]
        {
        TypeNames.getTypeName(type)
      });
  }

  /**
   * An absent property, or one whose parsing throws, yields -1, the unset marker that every limit
   * test in this class checks for.
   */
  private int readIntProperty(ConnectionContext context, String name)
  {
    String prop = context.getConnectionProperty(name);
    try
    {
      return StringUtils3.parseInt(prop, -1);
    }
    catch (Exception ex)
    {
      return -1;
    }
  }

  /**
   * The fallback is defaultValue only when parseInt returns it; a parse that throws still returns
   * -1, not defaultValue.
   */
  private int readIntProperty(ConnectionContext context, String name, int defaultValue)
  {
    String prop = context.getConnectionProperty(name);
    try
    {
      return StringUtils3.parseInt(prop, defaultValue);
    }
    catch (Exception ex)
    {
      return -1;
    }
  }

}
