/*
 * Evaluates the SQL CAST function, converting the first argument into the type named by the second
 * argument. The optional third and fourth arguments give precision and scale. For TIME and
 * TIMESTAMP, the third argument instead sets how many fractional-second digits are kept. prepare
 * builds result-column metadata from the static type arguments, and evaluate does the per-row
 * conversion. Both read the type, precision and scale through the shared static helpers
 * targetType, precision and scale, which getCastArguments also uses for a parsed formula column.
 * TIME results are DateTimeValue or TimeValue2 depending on the connection's UseRSBTime option.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.ICoreTypeConverter;
import cdata.sql.IFunctionArg;
import cdata.sql.MetaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.Types;

public class CastFunction extends BaseFunction  {
  public static final String CAST_NAME = "CAST";
  public CastFunction() {
    this(false);
  }
  /**
   * The flag is only reported back through isServerSideFunction; the no-argument constructor
   * passes false.
   */
  public CastFunction(boolean serverSide) {
    super("CAST",  -99, 2, 255);
    this.serverSide = serverSide;
  }
  private boolean serverSide;

  @Override
  public boolean isServerSideFunction() {
    return serverSide;
  }

  @Override
  public boolean isDeterministic() {
    return true;
  }

  @Override
  public IFunctionArg prepare(IFunctionArg[] args) throws Exception {
    int argCount = args.length;
    Object[] staticArgs = new Object[args.length];
    boolean isKey = false;

    // The result column is marked as a key when the value being cast comes from a key column.
    if (argCount >= 1 && args[0].getDynamicBinding() != null) {
      isKey = args[0].getDynamicBinding().getIsKey();
    }
    // Slots 1 to 3 keep their argument positions so that the same index-based helpers used by
    // evaluate can read them; slot 0 stays null.
    if (argCount >= 2 && args[1].getStaticBinding() != null) {
      staticArgs[1] = args[1].getStaticBinding().getOriginalValue();
    }
    if (argCount >= 3 && args[2].getStaticBinding() != null) {
      staticArgs[2] = args[2].getStaticBinding().getOriginalValue();
    }
    if (argCount >= 4 && args[3].getStaticBinding() != null) {
      staticArgs[3] = args[3].getStaticBinding().getOriginalValue();
    }

    // A negative precision or scale means it was not given and falls back to the type's defaults;
    // for example, CAST(x AS INT) gets the default column size for INTEGER.
    int targetType = targetType(staticArgs);
    int colSize = precision(staticArgs);
    if (colSize < 0)
      colSize = JdbcTypes.getDefaultColumnSize(targetType);

    int scale = scale(staticArgs);
    if (scale < 0)
      scale = JdbcTypes.getDefaultDecimalDigits(targetType);

    int numBytes = JdbcTypes.getSizeFor(targetType, colSize);

    String castName = "CAST";
    MetaInfo metadata = new MetaInfo(
      -1, "", "", "", "", castName, castName,
      targetType, 0, colSize, numBytes, scale,
      false, false, false, true, true, isKey, false,
      null, null, null);

    return new FunctionColumnInfo(metadata, null);
  }

  /**
   * Dispatches on the JDBC type code from targetType. Types without a dedicated branch fall
   * through to a string round trip through the invariant converter at the end.
   */
  @Override
  public Object evaluate(FunctionEvaluationContext evalContext,
    Object[] args) throws Exception {

    ICoreTypeConverter invariantTypeConverter = evalContext.getInvariantTypeConverter();

    // A call with only the value and no type name yields null rather than an error.
    if (args == null || args.length <= 1)
      return null;

    int targetType = targetType(args);
    int scale = scale(args);

    Object value = args[0];
    if (value == null) {
      return null;
    } else if (targetType == Types.DATE) {
      // Anything that is not already a DateTimeValue is formatted as a string and reparsed as a
      // TIMESTAMP, so the cast below assumes that parse yields a DateTimeValue.
      if (!(value instanceof DateTimeValue)) {
        value = invariantTypeConverter.convertToObject(
          invariantTypeConverter.convertToString(value),
          Types.TIMESTAMP, 0);
      }

      DateTimeValue dtv = (DateTimeValue)value;
      return DataTypeConverter.newDate(dtv.getYear(), dtv.getMonth(), dtv.getDay());

    } else if (targetType == Types.TIME) {
      // UseRSBTime, defaulting to false, makes convertToScale return TimeValue2 instead of a
      // DateTimeValue holding a time.
      boolean useRsbTime = getBooleanOption(evalContext.getConnection(), DbOptions.UseRSBTime, false);
      if(value instanceof TimeValue2 || value instanceof DateTimeValue) {
        value = convertToScale(value, scale, useRsbTime);
      } else {
        var stringValue = invariantTypeConverter.convertToString(value);
        try {
          value = evalContext.getClientConverter().getValueAsObject(stringValue, Types.TIME, scale, null);
          value = convertToScale(value, scale, useRsbTime);
        } catch (Exception e) {
          // When the client converter cannot read the text as a time, it is parsed as a full
          // timestamp and only the time-of-day part is kept.
          value = convertToScale((DateTimeValue)invariantTypeConverter.convertToObject(stringValue, Types.TIMESTAMP, scale), scale, useRsbTime);
        }
      }
      return value;
    } else if (targetType == Types.TIMESTAMP) {
      int precision = -1;
      boolean timeInit = false;
      if (value instanceof DateTimeValue) {
        if (((DateTimeValue)value).getKind()==2)// time
        {
          // A time-only DateTimeValue is moved onto 1900-01-01 so it becomes a full timestamp.
          value = new DateTimeValue(1900, 1, 1, ((DateTimeValue)value).getHour(), ((DateTimeValue)value).getMinute(), ((DateTimeValue)value).getSecond(), ((DateTimeValue)value).getMillisecond());
        }
      } else if(value instanceof TimeValue2) {
        TimeValue2 tmw2 = (TimeValue2) value;
        value = new DateTimeValue(1900, 1, 1, tmw2.getHour(), tmw2.getMinute(), tmw2.getSecond(), tmw2.getMillisecond());
      } else {
        // a string that parses as a bare time is placed on 1900-01-01
        if (value instanceof String) {
          try {
            // The parse result is discarded; success only marks the text as a bare time, and any
            // parse failure leaves timeInit false.
            TimeValue2.parseWithOptions((String) value, this.getFormatter());
            timeInit = true;
          } catch (Exception e) {
          }
        }
        value = evalContext.getClientConverter().getValueAsRSBDateTime(value, null);
        if (timeInit) {
          value = new DateTimeValue(1900, 1, 1, ((DateTimeValue)value).getHour(), ((DateTimeValue)value).getMinute(), ((DateTimeValue)value).getSecond(), ((DateTimeValue)value).getMillisecond());
        }
      }
      if (args.length >= 3) {
        // The third argument counts fractional-second digits; -1 means none was given.
        precision = sharedUtils.getValueAsInt(args[2], -1);
      }
      if (precision > 9) {
        return value;
      } else if (precision > 3) {
        // Fractional nanoseconds are truncated, not rounded: precision 6 gives m = 1000, so
        // 123456789 becomes 123456000.
        int nanos = ((DateTimeValue)value).getFraction();
        int d = 9 - precision;
        int m = (int)Math.pow(10, d);
        nanos = (nanos/(m))*(m);
        ((DateTimeValue)value).setFraction(nanos);
      } else if (precision > -1) {
        // For 0 to 3 digits the millisecond value is truncated: precision 1 gives m = 100, so
        // ...1234 ms becomes ...1200. The constructor is given that count times 10000.
        long millis = ((DateTimeValue)value).toTimestamp().getTime();
        int d = 3 - precision;
        int m = (int)Math.pow(10, d);
        value = new DateTimeValue((millis/(m))*(m)*10000);
      } else if (precision == -1) {
        return value;
      } else {
        // Any precision below -1 is rejected.
        throw ErrorFactory4.createException("CAST", "The scale value '{0}' is invalid in CAST function.", new Object[]{precision});
      }
      return value;
    } else if (targetType == Types.DECIMAL) {
      // For DECIMAL the third argument is the precision and the fourth is the scale.
      int precision = precision(args);
      if (scale > precision)
        throw ErrorFactory4.createException("CAST", "The scale should be less than or equal to the precision.", new Object[0]);

      if (precision > -1) {
        String stringValue = invariantTypeConverter.convertToString(value);
        // Empty text casts to zero without any precision or scale check.
        if (stringValue == null || stringValue.equals(""))
          return BigDecimal.ZERO;

        // count the digits before the decimal point, skipping a leading minus sign
        int count = 0;
        int index;
        boolean bFirst = true;
        int length = stringValue.length();

        // A leading minus sign is not counted as a digit.
        if (stringValue.charAt(0) != '-')
          index = 0;
        else
          index = 1;

        for (; index < length; ++index) {
          char currentChar = stringValue.charAt(index);
          if (currentChar == '.') {
            // A single leading zero before the point counts as no integer digit. "0.75" gives
            // count 0, while "10.5" gives 2.
            if (count == 1) {
              if (index - 1 >= 0 && stringValue.charAt(index - 1) == '0')
                count = 0;
            }
            bFirst = false;
          } else if (bFirst)
            ++count;
        }

        // Worked case: '123.45' as DECIMAL(5,2) has count 3, so 5 >= 3 passes; scale 2 <= 5 - 3
        // passes; the result is 123.45 with scale 2.
        if (precision >= count) {
          BigDecimal decimal = (BigDecimal)evalContext.getConverter()
            .getValueAsObject(stringValue, targetType, scale, null);

          // A missing scale becomes 0, so DECIMAL(5) rounds to a whole number when the suffix
          // option is on.
          if (scale == -1)
            scale = 0;

          if (scale > precision - count)
            throw ErrorFactory4.createException("CAST", "The scale '{0}' specified in the CAST function is invalid.", new Object[]{scale});

          // Unless the connection property is set to false, the result is forced to exactly the
          // requested scale with HALF_UP rounding, e.g. 1.005 at scale 2 gives 1.01.
          String appendZeroSuffix = evalContext.getConnection().getConnectionProperty("AppendZeroSuffixToDecimal");
          if (StringUtils3.parseBoolean(appendZeroSuffix, true)) {
            decimal = decimal.setScale(scale, RoundingMode.HALF_UP);
          }
          return decimal;

        } else {
          throw ErrorFactory4.createException("CAST", "The precision '{0}' specified in the CAST function is invalid.", new Object[]{precision});
        }
      } else {
        // Without a precision, no digit counting or range check is done.
        return invariantTypeConverter.convertToObject(
          invariantTypeConverter.convertToString(value),
          targetType, scale);
      }
    } else if (targetType == Types.BIGINT) {
      if (value instanceof Boolean) {
        return ((Boolean)value).booleanValue() ? 1L : 0L;
      }
      String stringValue = invariantTypeConverter.convertToString(value);
      BigDecimal bigDec = new BigDecimal(stringValue);
      // Values with magnitude below 1 become 0 directly. For them precision minus scale is 0 or
      // less, which would not give a usable rounding context.
      if (bigDec.abs().compareTo(BigDecimal.ONE) < 0) {
        bigDec = BigDecimal.ZERO;
      } else if (bigDec.compareTo(BigDecimal.ZERO) < 0) {
        // The rounding context keeps only the integer digits, and CEILING for negatives and FLOOR
        // for positives both truncate toward zero: -7.8 becomes -7 and 7.8 becomes 7.
        bigDec = bigDec.round(new MathContext(bigDec.precision() - bigDec.scale(), RoundingMode.CEILING));
      } else {
        bigDec = bigDec.round(new MathContext(bigDec.precision() - bigDec.scale(), RoundingMode.FLOOR));
      }
      try {
        // longValueExact fails beyond the long range, and that failure is reported as a cast error
        // quoting the original text.
        return bigDec.longValueExact();
      }
      catch (Exception e) {
        throw ErrorFactory4.createException("Function", ErrorFactory4.formatMessage("The value '{0}' can't be cast to LONG.", new Object[]{stringValue}), new Object[0]);
      }
    } else if (targetType == Types.INTEGER) {
      if (value instanceof Boolean) {
        return ((Boolean)value).booleanValue() ? 1 : 0;
      }
      String stringValue = invariantTypeConverter.convertToString(value);
      Double dvalue;
      try {
        // Parsing as double accepts fractions and exponents; intValue then truncates toward zero,
        // so "3.9" gives 3 and "1e3" gives 1000.
        dvalue = Double.parseDouble(stringValue);
      }
      catch (Exception e) {
        throw ErrorFactory4.createException("Function", ErrorFactory4.formatMessage("The value '{0}' can't be cast to INTEGER.", new Object[]{stringValue}), new Object[0]);
      }
      // The range is checked before truncating, because intValue would otherwise clamp silently.
      if (dvalue < Integer.MIN_VALUE || dvalue > Integer.MAX_VALUE)
        throw ErrorFactory4.createException("Function", ErrorFactory4.formatMessage("The value '{0}' can't be cast to INTEGER.", new Object[]{stringValue}), new Object[0]);
      return dvalue.intValue();
    } else if (targetType == Types.SMALLINT) {
      if (value instanceof Boolean) {
        return ((Boolean)value).booleanValue() ? (short)1 : (short)0;
      }
      String stringValue = invariantTypeConverter.convertToString(value);
      Float fvalue;
      try {
        // Same approach as INTEGER, but a parse failure surfaces the parser's own message rather
        // than a cast message.
        fvalue = Float.parseFloat(stringValue);
      }
      catch (Exception e) {
        throw ErrorFactory4.createException("Function", ExceptionText.getMessage(e), new Object[0]);
      }
      if (fvalue < Short.MIN_VALUE || fvalue > Short.MAX_VALUE)
        throw ErrorFactory4.createException("Function", ErrorFactory4.formatMessage("The value '{0}' can't be cast to SHORT", new Object[]{stringValue}), new Object[0]);
      // Truncates toward zero after the Short range check, e.g. "-2.7" gives -2.
      return fvalue.shortValue();
    } else if (targetType == Types.VARCHAR) {
      if (value instanceof DateTimeValue) {
        // Kind 1 values print as date only; kind 2 values print as time, with milliseconds only
        // when they are nonzero.
        if (1 == ((DateTimeValue)value).getKind())
          return ((DateTimeValue)value).format("yyyy-MM-dd");
        else if (2 == ((DateTimeValue)value).getKind()) {
          if (((DateTimeValue)value).getMillisecond() != 0)
            return ((DateTimeValue)value).format("HH:mm:ss.fff");
          else
            return ((DateTimeValue)value).format("HH:mm:ss");
        } else
          return invariantTypeConverter.convertToString(value);
      }
      else if (value instanceof byte[]) {
        // Bytes are decoded as windows-1252 regardless of the connection.
        return new String((byte[])value, Charset.forName("windows-1252"));
      } else
        return invariantTypeConverter.convertToString(value);
    } else if (targetType == 66647) {
      // a 32-character uuid without dashes gets them inserted
      String stringValue = invariantTypeConverter.convertToString(value);
      stringValue = stringValue.trim();
      // The text is trimmed first, then split 8-4-4-4-12. Text of any other length, including
      // already dashed text, is returned trimmed but otherwise unchanged.
      if (stringValue.length() == 32) {
        String s0 = stringValue.substring(0, 8);
        String s1 = stringValue.substring(8, 12);
        String s2 = stringValue.substring(12, 16);
        String s3 = stringValue.substring(16, 20);
        String s4 = stringValue.substring(20);
        stringValue = s0 + "-" + s1 + "-" + s2 + "-" + s3 + "-" + s4;
      }
      return stringValue;
    } else if (targetType == Types.BINARY || targetType == Types.VARBINARY) {
      // Both BINARY and VARBINARY go through the same client conversion.
      return evalContext.getClientConverter().getValueAsBinary(value, null, null);
    } else if (targetType == Types.LONGVARBINARY) {
      // targetType already rejects the name longvarbinary, so this branch is reached only if
      // another name maps to that code.
      throw ErrorFactory4.createException("sql:function", "{0} is not supported as a target type for CAST.", new Object[]{targetType});
    }
    // Covers types without their own branch, such as boolean, double, float and tinyint, by
    // formatting the value as text and parsing it as the target type with the given scale.
    return invariantTypeConverter.convertToObject(
      invariantTypeConverter.convertToString(value),
      targetType, scale);
  }

  /**
   * Reads the type, precision and scale from a CAST formula column's literal parameters and
   * returns them in that order. A missing precision or scale is -1, and argument 0, the value
   * itself, is never evaluated.
   */
  public static int[] getCastArguments(SqlFormulaColumn col) throws Exception {
    SqlCollection funcParams = col.getParameters();
    Object[] funcArgs = new Object[funcParams.size()];

    if (funcParams.size() >= 2) {
      funcArgs[1] = ((SqlExpression)funcParams.get(1))
        .evaluate().getValueAsString(null);
    }
    if (funcParams.size() >= 3) {
      funcArgs[2] = ((SqlExpression)funcParams.get(2))
        .evaluate().getValueAsInt(-1);
    }
    if (funcParams.size() >= 4) {
      funcArgs[3] = ((SqlExpression)funcParams.get(3))
        .evaluate().getValueAsInt(-1);
    }

    return new int[] {
      targetType(funcArgs),
      precision(funcArgs),
      scale(funcArgs)
    };
  }

  public static int targetType(Object[] funcArgs) throws Exception {
    // Synonyms are first folded onto one canonical name, which TypeNames then maps to a JDBC type
    // code. Unknown names throw instead of returning a default.
    String cname = StringUtils3.normalizeTypeName((String)funcArgs[1]);
    if (cname.equals("varchar") ||
        cname.equals("string") ||
        cname.equals("nvarchar") ||
        cname.equals("nchar") ||
        cname.equals("char") ||
        cname.equals("text") ||
        cname.equals("ntext"))
    {
      cname = "string";
    }
    else if (cname.equals("tinyint")) {
      cname = "tinyint";
    }
    else if (cname.equals("short") ||
      cname.equals("smallint") ||
      cname.equals("int16"))
    {
      cname = "short";
    }
    else if (cname.equals("int") ||
      cname.equals("integer") ||
      cname.equals("int32"))
    {
      cname = "int";
    }
    else if (cname.equals("long") ||
      cname.equals("bigint") ||
      cname.equals("int64"))
    {
      cname = "long";
    }
    else if (cname.equals("real")) {
      // The name real becomes float, while float itself becomes double.
      cname = "float";
    }
    else if (cname.equals("double") ||
        cname.equals("float"))
    {
      cname = "double";
    }
    else if (cname.equals("decimal") ||
      cname.equals("numeric") ||
      cname.equals("number"))
    {
      cname = "decimal";
    }
    else if (cname.equals("bool") ||
      cname.equals("boolean") ||
      cname.equals("bit"))
    {
      cname = "boolean";
    }
    else if (cname.startsWith("datetime") || cname.equals("timestamp")) {
      cname = "datetime";
    }
    else if (cname.startsWith("date")) {
      cname = "date";
    }
    else if (cname.equals("time")) {
      cname = "time";
    }
    else if (cname.equals("guid") ||
      cname.equals("uuid"))
    {
      cname = "uuid";
    }
    else if (cname.equals("binary")) {
        cname = "binary";
    }
    else if (cname.equals("varbinary")) {
        cname = "varbinary";
    }
    else if (cname.equals("longvarbinary")) {
      throw ErrorFactory4.createException("sql:function", "{0} is not supported as a target type for CAST.", new Object[]{cname});
    } else  {
      throw ErrorFactory4.createException("sql:function", "Unknown datatype: {0}.", new Object[]{cname});
    }

    return TypeNames.getJdbcTypeCode(cname);
  }

  /**
   * The precision is the third argument as an int, or -1 when absent; any failure is rethrown with
   * only its message text.
   */
  public static int precision(Object[] funcArgs) throws Exception {
    try {
      if (funcArgs.length < 3)
        return -1;

      return sharedUtils.getValueAsInt(funcArgs[2], -1);
    }
    catch (Exception e) {
      throw new Exception(ExceptionText.getMessage(e));
    }
  }

  /**
   * TIMESTAMP and TIME take their scale from the third argument, as fractional digits; every other
   * type reads the fourth. Because targetType runs here too, an unknown type name fails through
   * this method as well.
   */
  public static int scale(Object[] funcArgs) throws Exception {
    try {
      int blah = targetType(funcArgs);
      if (blah == Types.TIMESTAMP || blah == Types.TIME) {
        if (funcArgs.length >= 3)
          return sharedUtils.getValueAsInt(funcArgs[2], -1);
        else
          return -1;
      }
      if (funcArgs.length < 4)
        return -1;

      return sharedUtils.getValueAsInt(funcArgs[3], -1);
    }
    catch (Exception e) {
      throw new Exception(ExceptionText.getMessage(e));
    }
  }

  /**
   * Created lazily by getFormatter and reused for every later evaluation on this instance.
   */
  private TimeValue2.ParseOptions formatter;

  /**
   * Truncates a time's fractional seconds to scale digits; -1 keeps them all and anything below -1
   * throws. A DateTimeValue input gives a TimeValue2 when useRsbTime is set, and a DateTimeValue
   * otherwise.
   */
  private Object convertToScale(Object value, int scale, boolean useRsbTime) throws Exception {
    if (value instanceof DateTimeValue) {
      DateTimeValue dtValue = (DateTimeValue)value;
      if(useRsbTime) {
        if (scale == -1) {
          return TimeValue2.ofNanos(dtValue.getHour(), dtValue.getMinute(), dtValue.getSecond(), dtValue.getFraction());
        } else if(scale > -1) {
          // Here the fraction is the tick count modulo 10000000, multiplied by 100. With scale 3,
          // m = 1000000, so 123456700 becomes 123000000.
          int fraction = (int)(dtValue.getTicks() % 10000000) *100;
          if (scale <= 9) {
            int d = 9 - scale;
            int m = (int)Math.pow(10, d);
            fraction = fraction / m * m;
          }
          return TimeValue2.ofNanos(dtValue.getHour(), dtValue.getMinute(), dtValue.getSecond(), fraction);
        } else {
          throw ErrorFactory4.createException("CAST", "The scale value '{0}' is invalid in CAST function.", new Object[]{scale});
        }
      }
      if (scale == -1) {
        // The time is rebuilt from its fields, and any nonzero fraction is copied back so
        // sub-millisecond digits survive.
        DateTimeValue result =  DataTypeConverter.newTime(dtValue.getHour(), dtValue.getMinute(), dtValue.getSecond(), dtValue.getMillisecond());
        int fraction = dtValue.getFraction();
        if (fraction != 0)
          result.setFraction(fraction);
        return result;
      } else if (scale > -1) {
        int fraction = dtValue.getFraction();
        // A scale of 9 or more leaves the fraction unchanged.
        if (scale < 9) {
          int d = 9 - scale;
          int m = (int)Math.pow(10, d);
          fraction = fraction / m * m;
        }
        // Milliseconds come from the truncated fraction. With scale 6, 123456789 becomes
        // 123456000, giving 123 ms; the leftover 456000 is nonzero, so the full fraction is set as
        // well.
        DateTimeValue result = DataTypeConverter.newTime(dtValue.getHour(), dtValue.getMinute(), dtValue.getSecond(), fraction/1000000);
        if (fraction%1000000 > 0)
          result.setFraction(fraction);
        return result;
      } else {
        throw ErrorFactory4.createException("CAST", "The scale value '{0}' is invalid in CAST function.", new Object[]{scale});
      }
    } else {
      // Any other input here is expected to be a TimeValue2; the cast below fails for any other
      // type when a scale is given.
      if (scale == -1) {
        return value;
      } else if (scale > -1) {
        TimeValue2 tmw2 = (TimeValue2) value;
        int nanos = tmw2.getNanos();
        if (scale <= 9) {
          int d = 9 - scale;
          int m = (int)Math.pow(10, d);
          nanos = nanos / m * m;
        }
        return TimeValue2.ofNanos(tmw2.getHour(), tmw2.getMinute(), tmw2.getSecond(), nanos);
      } else {
        throw ErrorFactory4.createException("CAST", "The scale value '{0}' is invalid in CAST function.", new Object[]{scale});
      }
    }
  }

  /**
   * Zone parsing is turned off, so text with a zone is not taken as a bare time by the TIMESTAMP
   * branch.
   */
  private TimeValue2.ParseOptions getFormatter() {
    if (formatter ==null) {
      formatter = TimeValue2.newParseOptions();
      formatter.allowZone=false;
    }
    return formatter;
  }
}
