package JalraTor;

/**
 * What a MysqlTime holds: a date, a time, a date and time (with or without a time zone offset),
 * nothing, or a value that failed to decode.
 */
enum TimestampType {
  MYSQL_TIMESTAMP_NONE,
  MYSQL_TIMESTAMP_ERROR,
  MYSQL_TIMESTAMP_DATE,
  MYSQL_TIMESTAMP_DATETIME,
  MYSQL_TIMESTAMP_TIME,
  MYSQL_TIMESTAMP_DATETIME_TZ
}
