package JalraTor;

/**
 * The fields of a MySQL DATE, TIME or DATETIME value as MysqlDateTimeCodec decodes them. The
 * fraction is in microseconds and the time zone offset in seconds.
 */
class MysqlTime {
  int year;
  int month;
  int day;
  int hour;
  int minute;
  int second;
  long fraction;
  boolean negative;
  int timezoneOffset;
  TimestampType type = TimestampType.MYSQL_TIMESTAMP_NONE;
}
