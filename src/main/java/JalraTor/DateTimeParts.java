package JalraTor;

/**
 * A DATE or DATETIME value of a binlog row, as its fields; fraction is in milliseconds.
 */
public class DateTimeParts {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int fraction;

    public DateTimeParts(int year, int month, int day, int hour, int minute, int second, int fraction) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.fraction = fraction;
    }
}
