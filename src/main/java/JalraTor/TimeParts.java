package JalraTor;

/**
 * A TIME value of a binlog row, as its fields; fraction is in milliseconds.
 */
public class TimeParts {
    public int hours;
    public int minutes;
    public int seconds;
    public int fraction;

    public TimeParts(int hours, int minutes, int seconds, int fraction) {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.fraction = fraction;
    }
}
