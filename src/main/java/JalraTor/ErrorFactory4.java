/*
 * Holds the engine's error and validation messages as English string constants and turns them into
 * user-facing text. Each constant doubles as a lookup key: the constructor fills a table that maps
 * the key to Japanese text or to English wording, and translate swaps in that text only when the
 * requested language is Japanese. The static helpers hand the message and its arguments, together
 * with the shared instance, to MessageFormatter, which returns either a formatted string or a
 * ConnectorException carrying an error code.
 */
package JalraTor;

import java.util.Hashtable;

/**
 * Implements Translator so that translate can be called with a language and a message key; the
 * constants are public so that callers pass exactly the string the table is keyed on.
 */
public class ErrorFactory4 implements Translator {
  /**
   * Each constant's text is both the English message and its key into translations, so rewording
   * one here also rekeys its entry, because the constructor puts by constant rather than by
   * literal; placeholders such as {0} pass through translate untouched and also appear in the
   * matching Japanese values.
   */
  public static final String NullParameters = "The parameters can't be null.";
  public static final String ParameterCountRange = "You must set {0} to {1} parameters.";
  public static final String UnsupportedConversion = "It doesn't support to convert the \'{0}\' to \'{1}\'.";
  public static final String InvalidParameterValue =
      "The parameter is not a valid value.";
  public static final String OneParameterRequired = "You must set one parameter.";
  public static final String TwoParametersRequired = "Two parameters are required.";
  public static final String ThreeParametersRequired = "You must set three parameters.";
  public static final String FourParametersRequired = "You must set four parameters.";
  public static final String FiveParametersRequired = "You must set five parameters.";
  public static final String SevenParametersRequired = "You must set seven parameters.";
  public static final String EightParametersRequired = "Eight parameters are required.";
  public static final String AtLeastOneParameterRequired =
      "At least one parameter is required.";
  public static final String AtLeastTwoParametersRequired =
      "You must set at least two parameters.";
  public static final String AtMostThreeParameters =
      "You can set at most three parameters.";
  public static final String NumberToConvertRequired =
      "You must provide a number to convert.";
  public static final String PositiveLengthRequired =
      "You must specify a positive number for the length.";
  public static final String PositiveDecimalRequired =
      "You must provide a positive number for the decimal parameter.";
  public static final String ExactlyTwoParametersRequired =
      "You must set two parameters.";
  public static final String IntegerStartPositionRequired =
      "You must specify an integer for the start position.";
  public static final String IntegerLengthRequired =
      "You must specify an integer for the length.";
  public static final String PositiveRepeatCountRequired =
      "You must provide a positive number for the repeat count.";
  public static final String PositiveCountRequired =
      "The count value requires a positive number.";
  public static final String PositiveCharactersToCountRequired =
      "You must provide a positive number for the characters to count.";
  /**
   * No table entry is added for this key, nor for FromDaysRangeError, HashBytesInvalidParameter or
   * MaskCharacterSingle, so translate returns their English text even for Japanese.
   */
  public static final String PositiveIndexRequired =
      "You must provide a positive number for {0} index.";
  public static final String NoParametersAccepted =
      "No parameters are accepted.";
  public static final String InvalidYear = "Year is not a valid value.";
  public static final String InvalidMonth = "Month is not a valid value.";
  public static final String InvalidDay = "Day is not a valid value.";
  public static final String DatePartNull = "The date part cannot be null.";
  public static final String InvalidDateTimeString = "Invalid date-time string.";
  public static final String TimezoneOffsetUnsupported = "TZoffset is not yet supported.";
  public static final String InvalidDatePartString = "Invalid date-part string.";
  public static final String DateFirstOutOfRange =
      "The datefirst parameter must be an integer from 1 to 7.";
  public static final String InvalidHour = "Hour is not a valid value.";
  public static final String InvalidMinutes = "Minutes is not a valid value.";
  public static final String InvalidSeconds = "Seconds is not a valid value.";
  public static final String InvalidFraction = "Fraction is not valid.";
  public static final String InvalidPrecision =
      "Precision parameter is not valid.";
  public static final String InvalidMilliseconds = "Milliseconds are not a valid value.";
  public static final String InvalidStartDate =
      "The value for start_date is not a valid date.";
  public static final String MonthToAddNotInteger =
      "The value for month_to_add must be an integer.";
  public static final String HourOutOfRange =
      "Value of hour does not fall into the valid range.";
  public static final String MinuteOutOfRange =
      "Value of minute does not fall into the valid range.";
  public static final String SecondsOutOfRange =
      "Value of seconds does not fall into the valid range.";
  public static final String PrecisionOutOfRange =
      "Value of precision does not fall into the valid range.";
  public static final String InvalidDateTimeValue =
      "The value is not a valid datetime. Provided [{0}].";
  public static final String YearUnsupported =
      "Year is not yet supported.";
  public static final String QuarterUnsupported =
      "Quarter is not yet supported.";
  public static final String MonthUnsupported =
      "Month is not yet supported.";
  public static final String DayOfYearUnsupported =
      "Dayofyear is not yet supported.";
  public static final String WeekUnsupported =
      "Week is not yet supported.";
  public static final String WeekdayUnsupported =
      "Weekday is not yet supported.";
  public static final String MicrosecondUnsupported =
      "Microsecond is not yet supported.";
  public static final String NanosecondUnsupported =
      "Nanosecond is not yet supported.";
  public static final String FunctionFirstParameterQuoted =
      "The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted.";
  public static final String InvalidDatePartFormat =
      "Invalid date part string [{0}],";
  public static final String WrongIntervalSpecified =
      "Wrong interval specified.";
  public static final String InvalidExpressionSyntax =
      "Invalid expression syntax {0}.";
  public static final String NotNumericValue =
      "The value {0} is not a numeric.";
  public static final String InvalidPath =
      "Invalid path :{0}, {1}.";
  public static final String XPathError = "{0}  For xpath = {1}.";
  public static final String StringToDateFailed = "Convert String to Date fail.";
  public static final String NegateInvalidDataType = "Invalid dataTypes for Function NEGATE.";
  public static final String DateFormatUnsupported = "The format \'{0}\' in DATE_FORMAT function is not yet supported.";
  public static final String ParameterNotNumeric = "The parameter is not a numeric.";
  public static final String InvalidUri = "The URI is invalid \'{0}\'.";
  public static final String CastToLongFailed = "The value '{0}' can't be cast to LONG.";
  public static final String CastToIntegerFailed = "The value '{0}' can't be cast to INTEGER.";
  public static final String CastToShortFailed = "The value '{0}' can't be cast to SHORT";
  public static final String AggregateParameterList = "Wrong list of parameters in the aggregate function {0}";
  public static final String ToDaysRangeError = "The parameter '{0}' shouldn't be earlier than 1582-10-15, since for date earlier than 1582-10-15, the TO_DAYS function is not reliable.";
  public static final String FromDaysRangeError = "The date should not be earlier than 1582-10-15, since the FROM_DAYS function is not reliable for date earlier than 1582-10-15.";
  public static final String RowNumberInvalidParameter = "The parameter is not valid for function ROW_NUMBER.";
  public static final String HashBytesInvalidParameter = "The parameter is not valid for function HASHBYTES. Only string or binary inputs are accepted.";
  public static final String MaskCharacterSingle = "The value for mask_character must be a single character";
  public static final String TrimPositionInvalid = "The first parameter of function TRIM is invalid. The possible values are 'LEADING', 'TRAILING' or 'BOTH'.";
  public static final String ParameterNotSupported = "The parameter '{0}' is not supported!";

  /**
   * Created once when the class loads and passed along by every static helper below; because the
   * field is public and not final, replacing it changes which table all later messages use.
   */
  public static ErrorFactory4 instance = new ErrorFactory4();
  /**
   * Maps an English message key to the text shown for Japanese; it is written only in the
   * constructor and read only by translate.
   */
  private Hashtable<String, String> translations = null;

  /**
   * Runs once for the shared instance; after construction nothing writes to the table, so
   * concurrent translate calls only read from the Hashtable.
   */
  protected ErrorFactory4() {
    translations = new Hashtable<String, String>();

    // A key mapped to itself yields the same English text as a missing key would; the entry only
    // makes the lookup succeed.
    translations.put(InvalidParameterValue, InvalidParameterValue);
    translations.put(StringToDateFailed, StringToDateFailed);
    translations.put(XPathError, XPathError);
    translations.put(InvalidPath, InvalidPath);
    translations.put(InvalidExpressionSyntax, InvalidExpressionSyntax);
    translations.put(NotNumericValue, NotNumericValue);
    translations.put(NullParameters, NullParameters);
    // This value rewords the English instead of translating it, so a Japanese caller sees "You
    // must set {0} - {1} parameters." while every other language gets the "to" wording of the
    // constant.
    translations.put(ParameterCountRange, "You must set {0} - {1} parameters.");
    translations.put(UnsupportedConversion, UnsupportedConversion);
    // Japanese renderings follow; a new message needs both a constant above and a put here, or
    // Japanese callers receive its English text.
    translations.put(OneParameterRequired, "1つのパラメータを設定する必要があります。");
    translations.put(TwoParametersRequired, "2つのパラメータを設定する必要があります。");
    translations.put(ThreeParametersRequired, "3つのパラメータを設定する必要があります。");
    translations.put(FourParametersRequired, "4つのパラメータを設定する必要があります。");
    translations.put(FiveParametersRequired, "5つのパラメータを設定する必要があります。");
    translations.put(SevenParametersRequired, "7つのパラメータを設定する必要があります。");
    translations.put(EightParametersRequired, "8つのパラメータを設定する必要があります。");
    translations.put(AtLeastOneParameterRequired, "少なくとも1つのパラメータを設定する必要があります。");
    translations.put(AtLeastTwoParametersRequired, "少なくとも2つのパラメータを設定する必要があります。");
    translations.put(ExactlyTwoParametersRequired, "最大で2つのパラメータを設定することができます。");
    translations.put(AtMostThreeParameters, "最大で3つのパラメータを設定することができます。");
    translations.put(NumberToConvertRequired, "変換する数値を設定する必要があります。");
    translations.put(PositiveLengthRequired, "長さの値に正数を設定する必要があります。");
    translations.put(PositiveDecimalRequired, "小数のパラメータの値に正数を設定する必要があります。");
    translations.put(IntegerStartPositionRequired, "開始位置の値に整数を指定する必要があります。");
    translations.put(IntegerLengthRequired, "長さの値に整数を指定する必要があります。");
    translations.put(PositiveRepeatCountRequired, "繰り返して集計するために正数を設定する必要があります。");
    translations.put(PositiveCountRequired, "集計する値に正数を設定する必要があります。");
    translations.put(PositiveCharactersToCountRequired, "集計する文字の値に正数を設定する必要があります。");
    translations.put(InvalidYear, "年の値が無効です。");
    translations.put(InvalidMonth, "月の値が無効です。");
    translations.put(InvalidDay, "日付の値が無効です。");
    translations.put(DatePartNull, "datepartの値をnullにすることはできません。");
    translations.put(InvalidDateTimeString, "値は有効な日時文字列ではありません！");
    translations.put(TimezoneOffsetUnsupported, "TZoffsetはまだサポートされていません。");
    translations.put(NoParametersAccepted, "引数はありません。");
    translations.put(InvalidDatePartString, "datepartの文字列が無効です！");
    translations.put(DateFirstOutOfRange, "datefirstパラメータの値は、1～7間の整数値である必要があります。");
    translations.put(InvalidHour, "時間の値が無効です。");
    translations.put(InvalidSeconds, "秒の値が無効です。");
    translations.put(InvalidMinutes, "分の値が無効です。");
    translations.put(InvalidFraction, "小数部分の値が無効です。");
    translations.put(InvalidPrecision, "有効桁数の値が無効です。");
    translations.put(InvalidMilliseconds, "ミリ秒の値が無効です！");
    translations.put(InvalidStartDate, "start_dateは有効な日付ではありません。");
    translations.put(MonthToAddNotInteger, "month_to_addは整数値である必要があります。");
    
    // The out-of-range messages have no Japanese rendering and map to themselves.
    translations.put(HourOutOfRange, HourOutOfRange);
    translations.put(MinuteOutOfRange, MinuteOutOfRange);
    translations.put(SecondsOutOfRange, SecondsOutOfRange);
    translations.put(PrecisionOutOfRange, PrecisionOutOfRange);
    // The Japanese text keeps the {0} placeholder, so the supplied value still appears in brackets
    // in the localized message.
    translations.put(InvalidDateTimeValue, "値は有効な日時文字列ではありません。[{0}]が提供されています。");
    translations.put(YearUnsupported, "年はまだサポートされていません。");
    translations.put(QuarterUnsupported, "四半期はまだサポートされていません。");
    translations.put(MonthUnsupported, "月はまだサポートされていません。");
    translations.put(WeekUnsupported, "週はまだサポートされていません。");
    translations.put(WeekdayUnsupported, "曜日はまだサポートされていません。");
    translations.put(DayOfYearUnsupported, "年間積算日はまだサポートされていません。");
    translations.put(MicrosecondUnsupported, "マイクロ秒はまだサポートされていません。");
    translations.put(NanosecondUnsupported, "ナノ秒はまだサポートされていません。");
    translations.put(InvalidDatePartFormat, "datepartの文字列が無効です。[{0}]。");
    translations.put(FunctionFirstParameterQuoted, FunctionFirstParameterQuoted);
    // These values are English literals equal to their keys, with the same effect as mapping a key
    // to itself; if a constant's wording changes, its literal here does not follow, and Japanese
    // callers would see the old wording.
    translations.put(WrongIntervalSpecified, "Wrong interval specified.");
    translations.put(NegateInvalidDataType, "Invalid dataTypes for Function NEGATE.");
    translations.put(DateFormatUnsupported, DateFormatUnsupported);
    translations.put(ParameterNotNumeric, "The parameter is not a numeric.");
    translations.put(InvalidUri, "The URI is invalid \'{0}\'.");
    translations.put(CastToLongFailed, "The value \'{0}\' can\'t be cast to LONG.");
    translations.put(CastToIntegerFailed, "The value \'{0}\' can\'t be cast to INTEGER.");
    translations.put(CastToShortFailed, "The value \'{0}\' can\'t be cast to SHORT");
    translations.put(AggregateParameterList, "Wrong list of parameters in the aggregate function {0}");
    translations.put(ToDaysRangeError, "The parameter \'{0}\' shouldn't be earlier than 1582-10-15, since for date earlier than 1582-10-15, the TODAYS function is not reliable.");
    translations.put(RowNumberInvalidParameter, RowNumberInvalidParameter);
    translations.put(TrimPositionInvalid, TrimPositionInvalid);
    translations.put(ParameterNotSupported, "The parameter \'{0}\' is not supported!");
  }

  @Override
  public String translate(String language, String text) {
    // Starts from the key, so any path that finds no usable entry returns the caller's text as
    // given.
    String result = text;
    // Only Japanese triggers a lookup; every other language, English included, gets the text back
    // unchanged, and a null language throws NullPointerException because equals is called on it.
    if (language.equals(MessageFormatter.japaneseLanguage)) {
      // Hashtable rejects a null key, so a null text throws NullPointerException here when the
      // language is Japanese.
      String translated = translations.get(text);
      // A missing key yields null and falls back to the original text; for example,
      // PositiveIndexRequired under Japanese comes back as "You must provide a positive number for
      // {0} index." unchanged.
      if (!StringUtils3.isNullOrEmpty(translated)) {
        result = translated;
      }
    }

    return result;
  }

  /**
   * Every string-returning helper below ends here, so they all behave identically; the shared
   * instance goes to MessageFormatter along with the message and arguments.
   */
  public static String formatMessage(String message, Object... args) {
    return MessageFormatter.localize(instance, message, args);
  }

  /**
   * Like formatMessage but yields a ConnectorException built from code and the message; the
   * exception is returned rather than thrown, so the caller must throw it.
   */
  public static ConnectorException formatError(String code, String message,
      Object... args) {
    return MessageFormatter.createError(instance, code, message, args);
  }

  /**
   * localize, format, translate and message are aliases of formatMessage and add no behavior of
   * their own.
   */
  public static String localize(String message, Object... args) {
    return formatMessage(message, args);
  }

  public static String format(String message, Object... args) {
    return formatMessage(message, args);
  }

  /**
   * This static overload shares its name with the instance translate, but it takes varargs
   * arguments and formats the message rather than only looking it up.
   */
  public static String translate(String message, Object... args) {
    return formatMessage(message, args);
  }

  public static String message(String message, Object... args) {
    return formatMessage(message, args);
  }

  /**
   * error, create, createException, createError and newError all delegate to formatError
   * unchanged.
   */
  public static ConnectorException error(String code, String message, Object... args) {
    return formatError(code, message, args);
  }

  /**
   * As create, with the error that caused this one kept as its cause.
   */
  public static ConnectorException createWithCause(String code, String message, Throwable cause,
      Object... args) {
    // Calls MessageFormatter directly instead of going through formatError, since formatError has
    // no parameter for the cause.
    return MessageFormatter.createErrorWithCause(instance, code, message, cause, args);
  }

  public static ConnectorException create(String code, String message, Object... args) {
    return formatError(code, message, args);
  }

  public static ConnectorException createException(String code, String message, Object... args) {
    return formatError(code, message, args);
  }

  public static ConnectorException createError(String code, String message, Object... args) {
    return formatError(code, message, args);
  }

  public static ConnectorException newError(String code, String message, Object... args) {
    return formatError(code, message, args);
  }
}
