/*
 * Decodes MySQL's packed binary date and time values into a MysqlTime, and formats a MysqlTime as
 * text. decodeValue reads one long, and decodeByType picks the bit layout by field type. The low
 * 24 bits hold microseconds and the bits above hold the date and time fields. The append methods
 * write year-month-day, hour:minute:second, optional fraction digits and a zone offset, all as
 * fixed-width zero-padded digits.
 */
package JalraTor;

class MysqlDateTimeCodec {
  public static final int TIME_MAX_HOUR = 838;
  public static final int TIME_MAX_MINUTE = 59;
  public static final int TIME_MAX_SECOND = 59;
  /**
   * Largest TIME value in HHMMSS form: 838*10000 + 59*100 + 59 = 8385959. TIME_MAX_SECONDS is the
   * same span in seconds, 3020399.
   */
  public static final int TIME_MAX_VALUE = (TIME_MAX_HOUR * 10000) + (TIME_MAX_MINUTE * 100) + TIME_MAX_SECOND;
  public static final int TIME_MAX_SECONDS = (TIME_MAX_HOUR * 3600) + (TIME_MAX_MINUTE * 60) + TIME_MAX_SECOND;
  public static final int FRACTION_DIGITS_MAX = 6;
  public static final int SECONDS_PER_MINUTE = 60;
  public static final int MINUTES_PER_HOUR = 60;
  public static final int HOURS_PER_DAY = 24;
  public static final int DAYS_PER_WEEK = 7;
  public static final int DAYS_PER_YEAR = 365;
  public static final int DAYS_PER_LEAP_YEAR = DAYS_PER_YEAR + 1;
  public static final int SECONDS_PER_HOUR = SECONDS_PER_MINUTE * MINUTES_PER_HOUR;
  public static final int SECONDS_PER_DAY = SECONDS_PER_HOUR * HOURS_PER_DAY;
  public static final int MONTHS_PER_YEAR = 12;
  public static final int FIELD_COUNT_MAX = 14;

  protected static void decodeValue(ByteReader reader, int type, MysqlTime time) throws Exception {
    long raw = reader.readLongLE();
    decodeByType(time, type, raw);
  }

  private static void decodeByType(MysqlTime source, int fieldType, long raw) throws Exception {
    switch (fieldType) {
    // TIMESTAMP, DATETIME
    case 7:
    case 12:
      decodeDateTime(source, raw);
      break;

    // DATE
    case 10:
      decodeDate(source, raw);
      break;

    // TIME
    case 11:
      decodeTime(source, raw);
      break;

    default:
      throw new Exception("JSON wrapper: Unsupported MySQL datetime field type: " + fieldType);
    }
  }

  private static void decodeTime(MysqlTime source, long raw) {
    // The sign is stored separately and the magnitude is decoded, so the bit fields below are read
    // from a non-negative number.
    source.negative = raw < 0;
    if (source.negative) {
      raw = -raw;
    }

    long timePart = datePart(raw);
    source.year = 0;
    source.month = 0;
    source.day = 0;
    // Above the fraction, seconds take bits 0-5, minutes bits 6-11 and hours the next 10 bits. For
    // example, hour 838, minute 59, second 59 pack as 838<<12 + 59<<6 + 59 = 3436283.
    source.hour = (int) ((timePart >> 12) % (1L << 10));
    source.minute = (int) ((timePart >> 6) % (1L << 6));
    source.second = (int) (timePart % (1L << 6));
    source.fraction = timePart(raw);
    source.type = TimestampType.MYSQL_TIMESTAMP_TIME;
  }

  private static void decodeDate(MysqlTime source, long raw) {
    decodeDateTime(source, raw);
    // Uses the same layout as a datetime and only changes the type afterwards, so the time fields
    // keep whatever the packed value held.
    source.type = TimestampType.MYSQL_TIMESTAMP_DATE;
  }

  private static void decodeDateTime(MysqlTime source, long raw) {
    source.negative = raw < 0;
    if (source.negative) {
      raw = -raw;
    }

    source.fraction = timePart(raw);
    long rawPart = datePart(raw);

    // Bits 17 and up hold the day in 5 bits, with year*13+month above it. Year 1000 and month 3
    // give 13003, and 13003 % 13 = 3, 13003 / 13 = 1000. The low 17 bits hold hour<<12 + minute<<6
    // + second.
    long ymd = rawPart >> 17;
    long ym = ymd >> 5;
    long hms = rawPart % (1L << 17);
    source.day = (int) (ymd % (1 << 5));
    source.month = (int) (ym % 13);
    source.year = (int) (ym / 13);
    source.second = (int) (hms % (1 << 6));
    source.minute = (int) ((hms >> 6) % (1 << 6));
    source.hour = (int) (hms >> 12);
    source.type = TimestampType.MYSQL_TIMESTAMP_DATETIME;
    source.timezoneOffset = 0;
  }

  private static long datePart(long raw) {
    return raw >> 24;
  }

  private static long timePart(long raw) {
    // On the non-negative magnitude this keeps the low 24 bits, which are the microseconds.
    return raw % (1 << 24);
  }

  protected static void appendValue(MysqlTime source, StringBuilder buf, int decimalDigits) {
    switch (source.type) {
    case MYSQL_TIMESTAMP_DATETIME:
    case MYSQL_TIMESTAMP_DATETIME_TZ:
      appendDateTime(source, buf, decimalDigits);
      break;

    case MYSQL_TIMESTAMP_DATE:
      appendDate(source, buf);
      break;

    case MYSQL_TIMESTAMP_TIME:
      appendTime(source, buf, decimalDigits);
      break;

    case MYSQL_TIMESTAMP_NONE:
    case MYSQL_TIMESTAMP_ERROR:
      // A value with no type or an error type writes a single NUL character.
      buf.append('\0');
      break;

    default:
      break;
    }
  }

  private static void appendDateTime(MysqlTime source, StringBuilder builder, int decimalDigits) {
    appendDateTimeBody(source, builder);
    if (decimalDigits != 0) {
      appendFraction(builder, source.fraction, decimalDigits);
    }

    if (source.type == TimestampType.MYSQL_TIMESTAMP_DATETIME_TZ) {
      int tzd = source.timezoneOffset;
      // The offset is in seconds: -19800 prints as " -05:30", since 19800/3600 = 5 and 19800/60 %
      // 60 = 30.
      builder.append(String.format(" %c%02d:%02d", tzd < 0 ? '-' : '+', Math.abs(tzd) / SECONDS_PER_HOUR, Math.abs(tzd) / SECONDS_PER_MINUTE % MINUTES_PER_HOUR));
    }
  }

  private static void appendDate(MysqlTime source, StringBuilder builder) {
    // The year is written as two two-digit halves, so 1000 prints as 10 then 00.
    appendTwoDigits(source.year / 100, builder);
    appendTwoDigits(source.year % 100, builder);
    builder.append('-');
    appendTwoDigits(source.month, builder);
    builder.append('-');
    appendTwoDigits(source.day, builder);
  }

  private static void appendTime(MysqlTime source, StringBuilder builder, int fsp) {
    int length = 0;
    if (source.negative) {
      builder.append('-');
      length++;
    }
    // Hours get at least two digits and more when needed, so 838 prints as 838 and 7 as 07.
    appendZeroPadded(source.hour, Math.max(2, digitCount(source.hour)), builder);
    builder.append(':');
    appendTwoDigits(source.minute, builder);
    builder.append(':');
    appendTwoDigits(source.second, builder);

    length += 8;
    if (fsp != 0) {
      appendFraction(builder, source.fraction, fsp);
    }
  }

  private static void appendDateTimeBody(MysqlTime source, StringBuilder builder) {
    appendTwoDigits(source.year / 100, builder);
    appendTwoDigits(source.year % 100, builder);
    builder.append('-');
    appendTwoDigits(source.month, builder);
    builder.append('-');
    appendTwoDigits(source.day, builder);
    builder.append(' ');
    appendTwoDigits(source.hour, builder);
    builder.append(':');
    appendTwoDigits(source.minute, builder);
    builder.append(':');
    appendTwoDigits(source.second, builder);
  }

  private static void appendTwoDigits(int number, StringBuilder buf) {
    // Values outside 0 to 99 are written as 00.
    number = (number < 0) || (number >= 100) ? 0 : number;
    appendPadded(number, buf);
  }

  private static void appendFraction(StringBuilder destination, long fraction, int fsp) {
    destination.append('.');
    // fraction holds six digits of microseconds, and each digit not shown is divided away. So
    // 123456 with fsp 3 becomes 123 and prints as .123.
    for (int s = FRACTION_DIGITS_MAX - fsp; s > 0; --s) {
      fraction /= 10;
    }

    appendZeroPadded(fraction, fsp, destination);
  }

  protected static int digitCount(long number) {
    return StringUtils3.toDecimalString(number).length();
  }

  protected static void appendZeroPadded(long source, int length, StringBuilder buf) {
    // Fills storage from the right: an odd length takes one digit first, then two-digit pairs
    // follow, so 7 at length 3 gives 007. Digits beyond length are dropped.
    char[] storage = new char[length];
    int offset = length;
    int source32 = 0;
    if (length % 2 != 0) {
      source32 = (int) source;
      storage[--offset] = (char) ('0' + (source32 % 10));
      source /= 10;
    }

    while (offset > 0) {
      offset -= 2;
      source32 = (int) source;
      char pair[] = toDigitChars(source32 % 100);
      System.arraycopy(pair, 0, storage, offset, 2);
      source /= 100;
    }
    buf.append(storage);
  }

  private static void appendPadded(int number, StringBuilder destination) {
    DigitPairs.appendPair(number, destination);
  }

  private static char[] toDigitChars(int number) {
    return DigitPairs.getPair(number);
  }
}
