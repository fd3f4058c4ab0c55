package cdata.sql;

/**
 * The formats in which a data source writes date and time values as text.
 */
public class SourceDataTimeFormats
{
	private final String dateTimeFormat;
	private final String timestampFormat;
	private final String dateFormat;
	private final String timeFormat;

	public SourceDataTimeFormats(String dateTimeFormat, String timestampFormat, String dateFormat, String timeFormat)
	{
		this.dateTimeFormat = dateTimeFormat;
		this.timestampFormat = timestampFormat;
		this.dateFormat = dateFormat;
		this.timeFormat = timeFormat;
	}

	public String getDateTimeFormat()
	{
		return dateTimeFormat;
	}

	public String getTimestampFormat()
	{
		return timestampFormat;
	}

	public String getDateFormat()
	{
		return dateFormat;
	}

	public String getTimeFormat()
	{
		return timeFormat;
	}
}
