package JalraTor;

public class DateAddFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | dateadd(datepart, number[, outputformat])]' desc='Adds number of dateparts (year, quarter, month, week, day, hour, minute, second or millisecond) to the date in the attribute value.'>"
                + "<ns prefix=Date             name=http://www.rssbus.com/formatters/date />"
                + "<input name='datepart' desc='The part of the date to add to.' required='true' />"
                + "<input name='number' desc='The integer number of dateparts to add; a negative number subtracts.' required='true' />"
                + "<input name='outputformat' desc='The optional format of the result.' />"
                + "<output desc='The date after the addition.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 2) {
            throw new ConnectorException(StringUtils3.nameOf(this), "Two parameters are required.");
        }
        int number;
        try {
            number = Integer.parseInt(args[1].trim());
        } catch (NumberFormatException e) {
            throw new ConnectorException(StringUtils3.nameOf(this), "The value " + args[1] + " is not a numeric.");
        }
        DateTimeValue date = DateTimeValue.parse(value);
        switch (args[0].trim().toLowerCase()) {
            case "year": case "yyyy": case "yy":
                date.addYears(number);
                break;
            case "quarter": case "qq": case "q":
                date.addMonths(number * 3);
                break;
            case "month": case "mm": case "m":
                date.addMonths(number);
                break;
            case "week": case "wk": case "ww":
                date.addDays(number * 7);
                break;
            case "day": case "dd": case "d":
                date.addDays(number);
                break;
            case "hour": case "hh":
                date.addHours(number);
                break;
            case "minute": case "mi": case "n":
                date.addMinutes(number);
                break;
            case "second": case "ss": case "s":
                date.addSeconds(number);
                break;
            case "millisecond": case "ms":
                date.addMilliseconds(number);
                break;
            default:
                throw new ConnectorException(StringUtils3.nameOf(this), "Invalid date part string [" + args[0] + "].");
        }
        return date.format(args.length > 2 ? args[2] : null);
    }
}
