/*
 * Converts between text and typed JDBC column values. convertToObject turns a string into the Java
 * value chosen by a java.sql.Types code or one of several extra numeric codes, and convertToString
 * renders values back as text using the configured date, time and decimal patterns. Instances are
 * made by copying the static default instance and then applying client or server connection
 * settings through the setters. Temporal text goes through chains of parsers tried in a fixed
 * order, mostly swallowing each failure until one succeeds, while numeric parsing branches on
 * whether the locale equals Locale.US. The decimalFormat and numberFormat objects are reconfigured
 * in place during calls, and each copy gets its own clones.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.ICoreTypeConverter;
import cdata.sql.IDataConnection;
import cdata.sql.ILogger;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueType;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.Time;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.UUID;

public class DataTypeConverter implements ICoreTypeConverter

{

    /**
     * Set to Client or Server by the factories and left as Other by the constructor;
     * parseDateTimeWithFormats checks it to decide whether short colon-free timestamp text is read
     * as a GMT epoch value.
     */
    public enum ConversionOrigin {
		Client,
		Server,
		Other
	}

    /**
     * Builds a converter for client-side values. It starts from a copy of defaultInstance, so any
     * field not set here keeps what copy() carried over or what the constructor gave; for example
     * replaceInvalidValuesWithNull stays as copied and timeParseOptions stays the object shared
     * with the default instance.
     */
    public static DataTypeConverter fromClientSettings(ExtendedDataConnection props) {
        DataTypeConverter cv = defaultInstance.copy();
        cv.setUseGmtForDates(props.getBooleanOption(DbOptions.UseGMTForDates, false));
		// Both reportsGmtTime and convertDatetimeToGmt read the same "convertdatetimetogmt"
		// property here, so on the client side they are on or off together; reportsGmtTime is the
		// isGmtEpoch flag that the three-argument convertToObject passes along.
		cv.setReportsGmtTime(getBooleanProperty(props, "convertdatetimetogmt", false));
        cv.setConvertDatetimeToGmt(getBooleanProperty(props, "convertdatetimetogmt", false));
		
        // A missing or empty property falls back to a built-in pattern; the date-time, date and
        // time patterns are chosen independently, and convertToString picks among them by value
        // kind.
        String datePattern = props.getConnectionProperty("DateTimeStringFormat");
        if (StringUtils3.isNullOrEmpty(datePattern))
            datePattern = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
			
		cv.setDateTimeStringFormat(datePattern);

		String dateFormat = props.getConnectionProperty("DateStringFormat");
		
		if (StringUtils3.isNullOrEmpty(dateFormat))
			dateFormat = "yyyy-MM-dd";
		cv.setDateStringFormat(dateFormat);

		String timePattern = props.getConnectionProperty("TimeStringFormat");
        if (StringUtils3.isNullOrEmpty(timePattern))
            timePattern = "HH:mm:ss.fff";
		cv.setTimeStringFormat(timePattern);

		// An empty array leaves numericDateMode at 0 and gives the date and time parsers no
		// preferred patterns, so parseTemporal skips its numeric-tick attempt for this converter.
		cv.setDateFormats(new String[] {});
		cv.setPreferNetDateFormat(props.getBooleanOption(DbOptions.PreferNETDateFormat, true));

		cv.setTimeFormats(new String[] {});
		cv.setPreferNetTimeFormat(props.getBooleanOption(DbOptions.PreferNETTimeFormat, true));
		
		cv.setOrigin(ConversionOrigin.Client);

		// Read through getBooleanProperty with false as the default; only when true does
		// convertToString write Booleans as "1" or "0".
		cv.setBooleanAsBit(getBooleanProperty(props, "BooleanAsBit", false));
		
        // Fixed at 3 for client converters, which fails the below-3 test in parseDateTime, so
        // parsed timestamps skip sub-second trimming; the server factory reads this from a
        // property instead.
        cv.setTimestampScale(3);
        cv.setTimeSpanMode(props.getBooleanOption(DbOptions.UseRSBTime, false));
        // This flag is read directly when convertToString formats a BigDecimal; numberFormat only
        // follows it when setLocale runs afterwards, because setLocale is where numberFormat is
        // rebuilt.
        cv.setInvariantDecimalString(getBooleanProperty(props, "invariantdecimalstring", false));
        cv.setAppendZeroSuffixToDecimal(getBooleanProperty(props, "AppendZeroSuffixToDecimal", true));
		return cv;
	}
	
    /**
     * Builds a converter for values coming from the data source. Unlike the client factory it
     * fills the preferred date and time pattern lists, reads the timestamp scale, empty-date
     * value, invalid-value handling and numeric range checking, and keeps the time string format
     * as copied from the default instance.
     */
    public static DataTypeConverter fromServerSettings(ExtendedDataConnection props) {
        DataTypeConverter cv = DataTypeConverter.defaultInstance.copy();
        cv.setUseGmtForDates(props.getBooleanOption(DbOptions.UseGMTForDates, false));
        cv.setUseTimeZoneForTime(props.getBooleanOption(DbOptions.UseTimeZoneForTime, true));
        cv.setConvertDatetimeToGmt(getBooleanProperty(props, "convertdatetimetogmt", false));
        cv.setReportsGmtTime(props.getBooleanOption(DbOptions.ReportsGMTTime, true));
        // Each list is null when neither the option nor the property supplies a pattern; the date
        // list may also set numericDateMode through setDateFormats.
        cv.setDateFormats(buildPreferredDateFormats(props));
        cv.setTimeFormats(buildPreferredTimeFormats(props));
        cv.setPreferNetDateFormat(props.getBooleanOption(DbOptions.PreferNETDateFormat, true));
        cv.setPreferNetTimeFormat(props.getBooleanOption(DbOptions.PreferNETTimeFormat, true));
        cv.setDateStringFormat("yyyy-MM-dd");
        // Used by convertToString as the pattern for LocalDateTime values.
        cv.setSourceLocalDatetimeFormat(props.getStringOption(DbOptions.SourceLocalDatetimeStringFormat, "yyyy-MM-dd'T'HH:mm:ss.SSS"));
        cv.setReplaceInvalidDatesWithNull(getBooleanProperty(props, "replaceinvaliddateswithnull", false));
        // Either property name turns the behaviour on; convertToObject then returns null for empty
        // text and for any value whose parse throws.
        cv.setReplaceInvalidValuesWithNull(getBooleanProperty(props, "ReplaceInvalidValuesWithNull", false) ||
                getBooleanProperty(props, "ReplaceInvalidTypesWithNull", false));
        cv.setOrigin(ConversionOrigin.Server);
        // 3 is the default passed in and is also returned when the lookup throws a
        // ConnectorException; the value sets how many millisecond digits parseDateTime keeps for
        // timestamps.
        cv.setTimestampScale(getIntProperty(props, "defaulttimestampscale", 3));
        // defaultIfEmpty turns an empty property into null, which setEmptyDateValue stores as -1;
        // getDefaultTimestamp then substitutes the epoch ticks as the base for time-only values.
        cv.setEmptyDateValue(StringUtils3.defaultIfEmpty(props.getConnectionProperty("EmptyDateValue"), null));
        cv.setTimeSpanMode(props.getBooleanOption(DbOptions.UseRSBTime, false));
        cv.setCheckNumericDateRanges(props.getBooleanOption(DbOptions.CheckNumericDateRanges, true));
        cv.setAppendZeroSuffixToDecimal(getBooleanProperty(props, "AppendZeroSuffixToDecimal", true));

        // A new options object is created instead of editing the copied one, because copy() hands
        // over the same timeParseOptions reference the default instance holds, and changing
        // lenient on it would affect every converter copied from that instance. lenient is
        // computed after setUseTimeZoneForTime so it reflects this connection's option.
        TimeValue2.ParseOptions topt = TimeValue2.newParseOptions();
        topt.lenient = !cv.useTimeZoneForTime;
        cv.setTimeParseOptions(topt);

        return cv;
    }

    public void setUseGmtForDates(boolean useGmtForDates)
	{
		this.useGmtForDates = useGmtForDates;
	}

	public void setUseTimeZoneForTime(boolean useTimeZoneForTime)
    {
        this.useTimeZoneForTime = useTimeZoneForTime;
    }

    public void setReportsGmtTime(boolean reportsGmtTime)
	{
		this.reportsGmtTime = reportsGmtTime;
	}

	public void setConvertDatetimeToGmt(boolean convertDatetimeToGmt) {
		this.convertDatetimeToGmt = convertDatetimeToGmt;
	}
	
	/**
	 * When true, parseTemporal returns TimeValue2 objects for TIME values; when false it returns
	 * kind-2 DateTimeValue objects built on the default timestamp.
	 */
	public void setTimeSpanMode(boolean useRsbTime) {
		this.timeSpanMode = useRsbTime;
	}

	public void setCheckNumericDateRanges(boolean checkNumericDateRanges) {
        this.checkNumericDateRanges = checkNumericDateRanges;
    }

	public void setTimeParseOptions(TimeValue2.ParseOptions timeParseOptions) {
        this.timeParseOptions = timeParseOptions;
    }

    public void setReplaceInvalidValuesWithNull(boolean value){
		this.replaceInvalidValuesWithNull = value;
	}

	public void setReplaceInvalidDatesWithNull(boolean value){
		this.replaceInvalidDatesWithNull = value;
	}

	/**
	 * Stores the list and derives numericDateMode from marker entries: 1 for "TIMETICKS", 2 for
	 * "UNIXMILIS", 0 when neither appears or the array is null. The scan stops at the first
	 * marker, so {"UNIXMILIS", "TIMETICKS"} gives 2. The mode is reset to 0 first so a list
	 * without markers clears a mode set by an earlier call.
	 */
	public void setDateFormats(String[] dateFormats) 
	{
		this.dateFormats = dateFormats;
		this.numericDateMode = 0;
		if(dateFormats != null){
			for(int i = 0; i < dateFormats.length; i++){
				if("TIMETICKS".equals(dateFormats[i])){
					this.numericDateMode = 1;
					return;
				}
				if("UNIXMILIS".equals(dateFormats[i])){
					this.numericDateMode = 2;
					return;
				}
			}
		}
	}

	public void setPreferNetDateFormat(boolean preferNetDateFormat)
	{
		this.preferNetDateFormat = preferNetDateFormat;
	}

	public void setTimeFormats(String[] timeFormats) 
	{
		this.timeFormats = timeFormats;
	}

	public void setPreferNetTimeFormat(boolean preferNetTimeFormat)
	{
		this.preferNetTimeFormat = preferNetTimeFormat;
	}

	public void setDateTimeStringFormat(String dateTimeStringFormat)
	{
		this.dateTimeStringFormat = dateTimeStringFormat;
	}
	
	public void setSourceLocalDatetimeFormat(String format) {
		this.sourceLocalDatetimeFormat = format;
	}
	
    public void setDateStringFormat(String dateStringFormat) {
        this.dateStringFormat = dateStringFormat;
    }

    public void setTimeStringFormat(String timeStringFormat) {
        this.timeStringFormat = timeStringFormat;
    }

	public void setTimestampScale(int timestampScale) {
		this.timestampScale = timestampScale;
	}
	
	/**
	 * Stores the ticks of the value parsed with the "MMM/dd/yyyy" pattern, or -1 when the text is
	 * empty or does not match; -1 makes getDefaultTimestamp fall back to the epoch.
	 */
	public void setEmptyDateValue(String emptyDateValue){
		defaultTimestamp = DataTypeConverter.parseDefaultTimestamp(emptyDateValue);
	}
	
	public void setOrigin(ConversionOrigin origin) {
		this.origin = origin;
	}

	/**
	 * decimalFormat always follows the new locale, but numberFormat uses the US locale when
	 * invariantDecimalString is already set, so setInvariantDecimalString must run before this to
	 * affect float and double output.
	 */
	public void setLocale(Locale locale)
	{
		this.locale = locale;
		this.decimalFormat = (DecimalFormat) DecimalFormat.getInstance(locale);
		
		this.numberFormat = NumberFormat.getInstance(invariantDecimalString ? US_LOCALE : locale);
	}
	
	public void setLogger(ILogger l) { this.logger = l; }
	
	public void setBooleanAsBit(Boolean booleanAsBit) { this.booleanAsBit = booleanAsBit; }
	
	/**
	 * Always format decimal strings using the US locale.
	 */
	public void setInvariantDecimalString(boolean invariantDecimalString) {
        this.invariantDecimalString = invariantDecimalString;
    }
    
	public Locale getLocale()
	{
		return this.locale;
	}



	/**
	 * When set, decimal strings are not padded with trailing zeros up to the value's scale.
	 */
    public void setSuppressDecimalPadding(boolean suppressDecimalPadding) {
        this.suppressDecimalPadding = suppressDecimalPadding;
    }

    /**
     * When set, parsed decimals are widened to the requested scale and formatted decimals
     * keep trailing zeros up to their scale.
     */
    public void setAppendZeroSuffixToDecimal(boolean appendZeroSuffixToDecimal) {
        this.appendZeroSuffixToDecimal = appendZeroSuffixToDecimal;
    }

    /**
     * Reads the current symbols, changes one character, and installs them on a format freshly
     * obtained for the default instance's locale. A grouping separator set earlier is kept because
     * it was already in the symbols read here. A later setLocale rebuilds decimalFormat and
     * discards these changes.
     */
    public void setDecimalSeparator(char decimalSeparator) {
        DecimalFormatSymbols dfs = decimalFormat.getDecimalFormatSymbols();
        dfs.setDecimalSeparator(decimalSeparator);
        decimalFormat = (DecimalFormat) DecimalFormat.getInstance(defaultInstance.locale);
        decimalFormat.setDecimalFormatSymbols(dfs);
    }

    /**
     * Mirrors setDecimalSeparator for the grouping character; the two can be called in either
     * order and both changes are kept.
     */
    public void setGroupingSeparator(char groupingSeparator) {
        DecimalFormatSymbols dfs = decimalFormat.getDecimalFormatSymbols();
        dfs.setGroupingSeparator(groupingSeparator);
        decimalFormat = (DecimalFormat) DecimalFormat.getInstance(defaultInstance.locale);
        decimalFormat.setDecimalFormatSymbols(dfs);
    }

    @Override
    public Object convertToObject(String value, int sqlType, int decimals)
            throws ConnectorException {
        return convertToObject(value, sqlType, decimals, reportsGmtTime);
    }

    @Override
    public Object convertToObject(String value, int sqlType, int decimals, boolean isGmtEpoch)
			throws ConnectorException
    {
	    // CHAR and VARCHAR text is returned before the null and empty checks, so null stays null
	    // and an empty string stays empty even when replaceInvalidValuesWithNull is on.
	    if (sqlType == Types.CHAR || sqlType == Types.VARCHAR)
        {
            return value;
        }
        // Without replaceInvalidValuesWithNull, empty text reaches the typed parsers, and the
        // numeric ones return 0 or BigDecimal.ZERO for it.
        if(value == null || (this.replaceInvalidValuesWithNull && "".equals(value))){
			return null;
		}

		try{
			switch(sqlType){
				case Types.TINYINT:
					return parseByte(value);
				case Types.BIGINT:
					return parseLongValue(value, "Error parsing long value [{0}].");
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
				case Types.BINARY:
                case Types.BLOB:
                    return parseBinary(value);
				case Types.NULL:
					return null;
				case Types.NUMERIC:
				case Types.DECIMAL:
					return parseDecimal(value, decimals);
				case Types.INTEGER:
					return parseIntValue(value, "Error parsing int value [{0}].");
				case Types.SMALLINT:
					return parseShort(value, "Error parsing short value [{0}].");
				case Types.FLOAT:
					return parseFloat(value, decimals);
				case Types.DOUBLE:
					return parseDouble(value, decimals);
				case Types.BOOLEAN:
					return parseBoolean(value);
				case Types.DATE:
					// Dates are parsed with isGmtEpoch false whatever the caller passed. A failed
					// parse becomes null only with replaceInvalidDatesWithNull; otherwise the
					// rethrown exception still reaches the outer catch, where
					// replaceInvalidValuesWithNull can also turn it into null.
					try {
						return parseDateTime(value, false, dateFormats, true);
					} catch (ConnectorException ce) {
						if (replaceInvalidDatesWithNull) {
							return null;
						} else {
							throw new ConnectorException("", ErrorFactory4.formatMessage("Error parsing date value [{0}].", new Object[]{value, ce}));
						}
					}
				case Types.TIME:			
					// The result type depends on timeSpanMode, TimeValue2 when set and a kind-2
					// DateTimeValue otherwise; replaceInvalidDatesWithNull does not apply to this
					// branch.
					return parseTemporal(value, timeFormats);				
				case Types.TIMESTAMP:
					try {
						// Timestamps honour the caller's isGmtEpoch and are shifted to UTC after
						// parsing when convertDatetimeToGmt is set; the null that parseDateTime
						// returns for empty text skips the shift.
						DateTimeValue rval = parseDateTime(value, isGmtEpoch, dateFormats, false);
						if (convertDatetimeToGmt && rval != null) {
							rval = rval.toUtc();
						}
						return rval;
					} 
					catch (ConnectorException ce) {
						if (replaceInvalidDatesWithNull) {
							return null;
						} else {
							throw new ConnectorException("", ErrorFactory4.formatMessage("Error parsing date value [{0}].", new Object[]{value}), ce);
						}
					}
				// These extra codes reuse the standard parsers; each reads the text with the
				// parser on its line and only the error message differs.
				case 5000:
					return parseShort(value, "Error parsing unsigned tiny int value [{0}].");
				case 5001:
					return parseIntValue(value, "Error parsing unsigned short value [{0}].");
				case 5002:
					return parseLongValue(value, "Error parsing unsigned int value [{0}].");
				case 5003:
					// Scale 0 rounds any fraction half-even, so "2.5" gives 2 and "3.5" gives 4.
					return parseDecimal(value, 0);
				case 66647:
					return parseUuid(value);
				case 132183:
					return parseLocalDateTime(value);
				// Type codes not listed get the original text back unparsed.
				default:
					return value;

			}
		}
		catch(Exception e){						
			// Every parser failure ends here: with replaceInvalidValuesWithNull the result is
			// null, a ConnectorException is rethrown unchanged, and any other exception, such as
			// the IllegalArgumentException from UUID.fromString, is wrapped with its message.
			if(this.replaceInvalidValuesWithNull){
				return null;
			}
			else if(e instanceof ConnectorException){
				throw (ConnectorException)e;
			}
			else{
				throw new ConnectorException("CoreTypeConverter", StringUtils3.getErrorMessage(e), e);
			}
		}	
	}

    /**
     * Chooses a pattern by value type and kind, then delegates to the two-argument overload. A
     * DateTimeValue of kind 1 (set by newDate and DATE parsing) uses dateStringFormat and kind 2
     * uses timeStringFormat; any other kind, or an empty kind-specific pattern, keeps
     * dateTimeStringFormat.
     */
    @Override
    public String convertToString(Object value) {
        String format = dateTimeStringFormat;

        if (value instanceof DateTimeValue) {
        	int ktype = ((DateTimeValue)value).getKind();
            if (ktype == 1) {
                if (!StringUtils3.isNullOrEmpty(dateStringFormat)) {
                    format = dateStringFormat;
                }
            } else if (ktype == 2) {
                if (!StringUtils3.isNullOrEmpty(timeStringFormat)) {
                    format = timeStringFormat;
                }
            }
            
        } else if (value instanceof TimeValue2) {
            // The two-argument overload renders TimeValue2 with toString, so the pattern chosen
            // here does not shape its text.
            if (!StringUtils3.isNullOrEmpty(timeStringFormat)) {
                format = timeStringFormat;
            }
        } else if (value instanceof LocalDateTime) {
        	if (!StringUtils3.isNullOrEmpty(sourceLocalDatetimeFormat)) {
        		format = sourceLocalDatetimeFormat;
        	}
        }
        
        return convertToString(value, format);
    }
    
    @Override
    public String convertToString(Object value, String format) {
        if (value == null) {
        	return null;
        } 
        else if (value instanceof BigDecimal) {
            // Scales above 255 skip NumberFormat and use the engineering string, which can contain
            // an exponent.
            if (((BigDecimal)value).scale() > 255) {
                return ((BigDecimal)value).toEngineeringString();
            } else {
            	// A fresh NumberFormat is made for each BigDecimal, so these settings leave the
            	// instance's formats untouched; with grouping off, 1234.5 prints as "1234.5"
            	// rather than "1,234.5" in the US locale.
            	NumberFormat fmt = NumberFormat.getInstance(invariantDecimalString ? US_LOCALE : locale);
            	fmt.setMaximumFractionDigits(Integer.MAX_VALUE);
            	fmt.setGroupingUsed(false);
            	// With padding allowed the minimum fraction digits equal the scale, so 1.50 (scale
            	// 2) prints "1.50"; with suppressDecimalPadding set or appendZeroSuffixToDecimal
            	// off it prints "1.5".
            	if(!suppressDecimalPadding && appendZeroSuffixToDecimal) {
                    fmt.setMinimumFractionDigits(((BigDecimal)value).scale());
                }
                return fmt.format(value);
            }
        }
        else if(value instanceof Float || value instanceof Double) {
        	// Floats and doubles use the instance's numberFormat and change its settings in place,
        	// so no-grouping and unlimited fraction digits stay on it for later calls.
        	NumberFormat fmt = this.numberFormat;
        	fmt.setMaximumFractionDigits(Integer.MAX_VALUE);
        	fmt.setGroupingUsed(false);

        	return fmt.format(value);
        }
        else if (value instanceof DateTimeValue) {
        	DateTimeValue dt = (DateTimeValue)value;
			// Only kind-0 values, the timestamps from parseDateTime, are shifted to UTC here; date
			// and time kinds are formatted as they are.
			if (this.convertDatetimeToGmt && dt.getKind() == 0) {				
						
				//strip trailing Z pattern letters and append a UTC offset instead
				String pp = format;
				int endPosition = -1;
				// Walks back over the trailing run of 'z' or 'Z' letters. For a pattern ending in
				// "fffzzz", endPosition lands on the first z, the pattern is cut to end at "fff",
				// and the UTC text gets "+00:00" appended. A pattern without a trailing zone
				// letter is formatted in UTC with no suffix.
				for (int i = pp.length() - 1; i >=0; i-- )
				{
					char c = pp.charAt(i);
					if (c == 'Z' || c == 'z') {
						endPosition = i;
					} else {
						break;
					}
				}
				if (endPosition > -1) {
					pp = pp.substring(0, endPosition);
				}
				DateTimeValue rval = dt.toUtc();
				String zz = rval.format(pp, false, locale);
				if (endPosition > -1) {
					return zz += "+00:00";
				}
				return zz;
			}
            return dt.format(format, false, this.locale);
        } 
        else if (value instanceof TimeValue2) {
            return ((TimeValue2)value).toString();
        }
        else if (value instanceof LocalDateTime) {
        	return DateTimeCodec.format(((LocalDateTime)value), format, this.locale);
        }
        else if (value instanceof Clob) {
            Clob clob = (Clob)value;
            // The CLOB is read through its character stream in 255-character chunks; if reading
            // throws, the catch swallows it and control falls through to value.toString() at the
            // end of the method, while finally closes the reader either way.
            StringBuffer data = new StringBuffer();
            char[] buf = new char[255];
            Reader dataReader = null;
            int length;
            
            try {
                dataReader = clob.getCharacterStream();
                while ((length = dataReader.read(buf)) != -1) {
                    data.append(buf, 0, length);
                }
                return data.toString();
            }
            catch (Exception err) {
                // Eat Exception..  can't do anything about it.
            }
            finally {
                try {
                    if (dataReader != null) {
                        dataReader.close();
                    }
                }
                catch (IOException err) {
                }
            }
        }
        else if (value instanceof java.lang.Boolean && booleanAsBit) {
        	// Reached only when booleanAsBit is true; otherwise Booleans fall through to toString
        	// and print "true" or "false".
        	if (((Boolean)value).booleanValue()) {
        		return "1";
        	}
        	return "0";
        }
        else if (value instanceof byte[]) {
        	return StringUtils3.bytesToString((byte[])value);
        }

        // Anything not matched above, such as Integer, Long or UUID, is rendered with its own
        // toString.
        return value.toString();
 
    }

	
	/**
	 * Returns a DateTimeValue holding only year, month and day. It first parses the text with any
	 * trailing time cut off by trimToDatePart; a trimmed result shorter than 6 characters is taken
	 * as a bad cut and the full text is parsed instead. Null or empty input gives null.
	 */
	public DateTimeValue parseDate(String value) throws ConnectorException
    {
		if(StringUtils3.isNullOrEmpty(value)){
			return null;
		}
		
		
		try
		{
			DateTimeValue ret;
			try{
				
				String val = DataTypeConverter.trimToDatePart(value);
				// For "MMM dd yyyy"-shaped text the trim keeps only the 3-character month name, so
				// this throw sends the catch to parse the whole string.
				if(val.length() < 6){
					throw new Exception("Trimmed date is invalid, try parsing without being trimmed in the catch block");
				}
				ret = parseDateTime(val, false, dateFormats, true);
			}
			catch(Exception e){
				ret = parseDateTime(value, false, dateFormats, true);
			}

			// Rebuilding from the three fields drops any time of day the parse produced.
			return new DateTimeValue(ret.getYear(), ret.getMonth(), ret.getDay());
        }
		catch(Exception e)
		{
			throw ErrorFactory4.createException("CoreTypeConverter", "Error convert \'{0}\' value to Date. Details: {1}", new Object[]{value, StringUtils3.getErrorMessage(e)});
        }
    }

	
	/**
	 * Gives the same result types as the TIME branch of convertToObject; any failure, including
	 * errors parseTemporal already raised, is rewrapped with a message naming the value.
	 */
	public Object parseTime(String value) throws ConnectorException
    {
		if(StringUtils3.isNullOrEmpty(value)){
			return null;
		}
		
		try{
			return parseTemporal(value, timeFormats); 
        }
		catch(Exception e)
		{
			throw ErrorFactory4.createException("CoreTypeConverter", "Error convert \'{0}\' value to Time. Details: {1}", new Object[]{value, StringUtils3.getErrorMessage(e)});
        }
    }

	
	private static final int TYPE_DATE = 1;
	private static final int TYPE_TIME = 2;
	
	/**
	 * A ConnectorException from the lookup or the conversion yields the default, so such an error
	 * does not stop the factory.
	 */
	private static boolean getBooleanProperty(IDataConnection p, String name, boolean defaultValue) {
		try {
			return StringUtils3.toBoolean(p.getConnectionProperty(name), defaultValue);
        } catch (ConnectorException e) {
            return defaultValue;
        }
	}

	/**
	 * Joins the connection property text and the option array into one ';'-separated string,
	 * property first, then splits it. A property "a;b" with options {"c"} gives "a;b;c" and then
	 * {"a","b","c"}; a property already ending in ';' gets no second separator. When both sources
	 * are empty the result is null.
	 */
	private static String[] buildPreferredDateFormats(ExtendedDataConnection props) {
		final String[] OPTION_FORMATS = props.getStringArrayOption(DbOptions.PreferredDateFormats, new String[0]);
		final String CP_FORMATS       = props.getConnectionProperty("PreferredDateFormats");
        StringBuilder result = new StringBuilder();
		result.append((CP_FORMATS == null)? "" : CP_FORMATS);
		for (String f : OPTION_FORMATS) {
			if (result.length() > 0 && result.charAt(result.length() - 1) != ';') {
				result.append(";");
			}
			result.append(f);
		}

		if (result.length() == 0) {
			return null;
		} else {
	        return StringUtils3.split(result.toString(), ";");
		}
	}

	/**
	 * Same combination as buildPreferredDateFormats, reading the time-format option and property.
	 */
	private static String[] buildPreferredTimeFormats(ExtendedDataConnection props) {
		final String[] OPTION_FORMATS = props.getStringArrayOption(DbOptions.PreferredTimeFormats, new String[0]);
		final String CP_FORMATS       = props.getConnectionProperty("PreferredTimeFormats");
        StringBuilder result = new StringBuilder();
		result.append((CP_FORMATS == null)? "" : CP_FORMATS);
		for (String f : OPTION_FORMATS) {
			if (result.length() > 0 && result.charAt(result.length() - 1) != ';') {
				result.append(";");
			}
			result.append(f);
		}

		if (result.length() == 0) {
			return null;
		} else {
	        return StringUtils3.split(result.toString(), ";");
		}
	}

	/**
	 * Same fallback rule as getBooleanProperty, for integer settings.
	 */
	private static int getIntProperty(IDataConnection p, String name, int defaultValue) {
		try {
			return StringUtils3.toInt(p.getConnectionProperty(name), defaultValue);
		} catch (ConnectorException e) {
			return defaultValue;
		}
	}

	/**
	 * Joins with ';' and no leading separator, so {"x","y"} gives "x;y" and an empty array gives
	 * "".
	 */
	private static String joinFormats(String[] formats) {
		StringBuilder result = new StringBuilder();
		for (String f : formats) {
			result.append((result.length() > 0 ? ";" : "") + f);
		}
		return result.toString();
	}

	/**
	 * Cuts a trailing time part off a date string.
	 */
	private static String trimToDatePart(String value) {
		// Scans backwards counting colons. A 'T' stops the scan at once; a space stops it only
		// after exactly two colons, matching an "HH:mm:ss" tail; any other space is remembered, so
		// the leftmost one wins. For "yyyy-MM-dd HH:mm:ss"-shaped text the cut falls at the space
		// and leaves the date part.
		String trimmed = value.trim();
		int pos = trimmed.length() - 1;
		int colons = 0;
		int lastSpace = -1;
		for (; pos >= 0; pos--) {
			char c = trimmed.charAt(pos);
			if (c == 'T') {
				break;
			}
			if (c == ':') {
				colons++;
			} else if (Character.isSpaceChar(c)) {
				if (colons == 2) {
					break;
				}
				lastSpace = pos;
			}
		}
		// With no 'T' and no space before a two-colon tail, the text is cut at the leftmost space,
		// so "MMM dd yyyy" becomes "MMM".
		if (pos == -1 && lastSpace != -1) {
			pos = lastSpace;
		}
		// A cut position of 0, as with a leading 'T', returns the whole trimmed text rather than
		// an empty string.
		if (pos > 0) {
			return trimmed.substring(0, pos);
		}
		return trimmed;
	}

	// Localization/Formatting
	private boolean reportsGmtTime = false;
	private boolean convertDatetimeToGmt = false;
	/**
	 * Held by reference, so it is shared with copies and with the array the caller passed in; it
	 * is null after fromServerSettings finds no preferred formats.
	 */
	private String[] dateFormats = new String[0];
	private String[] timeFormats = new String[0];
	private boolean preferNetDateFormat;
	private boolean preferNetTimeFormat;
	private String dateTimeStringFormat;
	private String dateStringFormat;
	private String timeStringFormat;
	private Locale locale;
	private boolean replaceInvalidValuesWithNull;
	private boolean replaceInvalidDatesWithNull;
	private boolean useGmtForDates;
	/**
	 * Read by parseTemporal as the includeOffset flag for clock text and by fromServerSettings
	 * when setting lenient time parsing.
	 */
	private boolean useTimeZoneForTime = true;
	private boolean checkNumericDateRanges;
	
	//fields that are cached to help with parsing
	private String binaryDataFormat;
	private static Locale US_LOCALE = Locale.US;
	private static Locale cachedLocale;

	/**
	 * Set by the factories; the constructor starts every instance at Other.
	 */
	private ConversionOrigin origin;
	private Boolean booleanAsBit;
	private boolean invariantDecimalString;
	/**
	 * Number of millisecond digits kept on parsed timestamps; values 0 to 2 trigger trimming in
	 * parseDateTime, and any other value leaves the parsed value alone.
	 */
	private int timestampScale;
	/**
	 * Any negative value means unset; getDefaultTimestamp replaces it with the epoch ticks on
	 * first use.
	 */
	private long defaultTimestamp = -1;
	/**
	 * 0 for no numeric parsing, 1 for TIMETICKS, 2 for UNIXMILIS; derived by setDateFormats and
	 * carried over by copy().
	 */
	private int numericDateMode;
	private boolean timeSpanMode;
	private boolean suppressDecimalPadding = false;
	private boolean appendZeroSuffixToDecimal = true;
    private TimeValue2.ParseOptions timeParseOptions;
    
	private ILogger logger;
	private DecimalFormat decimalFormat;
	private NumberFormat numberFormat;
	private String sourceLocalDatetimeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	
	// Default instance that other converters are copied from
	public static DataTypeConverter defaultInstance = new DataTypeConverter();
	static {
		// The constructor sets neither locale nor formats, so this block supplies them to the
		// default instance, and copy() clones these formats for every converter made from it.
		defaultInstance.locale = US_LOCALE;
		defaultInstance.decimalFormat = (DecimalFormat) DecimalFormat.getInstance(defaultInstance.locale);
		defaultInstance.numberFormat = NumberFormat.getInstance(defaultInstance.locale);
	}
	
	/**
	 * Clears the locale cached across DataTypeConverter instances.
	 */
	public static void clearCachedLocale() {
		DataTypeConverter.cachedLocale = null;
	}
	
	/**
	 * Kind 1 marks the value as a date and makes convertToString pick dateStringFormat.
	 */
	public static DateTimeValue newDate(int year, int month, int day) {
		DateTimeValue dt = new DateTimeValue(year, month, day);
		dt.setKind(1);
		return dt;
	}
	
	/**
	 * Uses 1 for year, month and day and sets kind 2, which makes convertToString pick
	 * timeStringFormat.
	 */
	public static DateTimeValue newTime(int hour, int minute, int second, int millis) {
		DateTimeValue dt = new DateTimeValue(1, 1, 1, hour, minute, second, millis);
		dt.setKind(2);
		return dt;
	}

    /**
     * Milliseconds are the nanoseconds divided by 1,000,000 and truncated, and setNanos then
     * stores the full value: 123,456,789 ns gives 123 ms plus nanos 123456789.
     */
    public static DateTimeValue fromLocalDateTime(LocalDateTime ldt)
    {
        DateTimeValue dtv = new DateTimeValue(
            ldt.getYear(),
            ldt.getMonthValue(),
            ldt.getDayOfMonth(),
            ldt.getHour(),
            ldt.getMinute(),
            ldt.getSecond(),
            ldt.getNano() / 1000000);
        dtv.setNanos(ldt.getNano());
        return dtv;
    }

    /**
     * The getValueAs helpers read a value of any type; null, or a value that does not convert,
     * gives the default.
     */
    public static String getValueAsString(Object value, String defaultValue) {
        return SqlValue.getValueAsString(value, defaultValue, null, null);
    }

    public static BigDecimal getValueAsDecimal(Object value, BigDecimal defaultValue) {
        BigDecimal number = toNumber(value);
        return number == null ? defaultValue : number;
    }

    public static double getValueAsDouble(Object value, double defaultValue) {
        BigDecimal number = toNumber(value);
        return number == null ? defaultValue : number.doubleValue();
    }

    public static float getValueAsFloat(Object value, float defaultValue) {
        BigDecimal number = toNumber(value);
        return number == null ? defaultValue : number.floatValue();
    }

    public static long getValueAsLong(Object value, long defaultValue) {
        BigDecimal number = toNumber(value);
        return number == null ? defaultValue : number.longValue();
    }

    /**
     * Narrowing follows BigDecimal's rules: getValueAsInt(" 42.9 ", 0) gives 42, and
     * getValueAsByte(300, 0) gives 44 because only the low eight bits of 300 are kept.
     */
    public static int getValueAsInt(Object value, int defaultValue) {
        BigDecimal number = toNumber(value);
        return number == null ? defaultValue : number.intValue();
    }

    public static byte getValueAsByte(Object value, byte defaultValue) {
        BigDecimal number = toNumber(value);
        return number == null ? defaultValue : number.byteValue();
    }

    /**
     * LocalDateTime is converted directly so its nanoseconds are kept; every other value goes
     * through SqlValue's date conversion with the given default.
     */
    public static DateTimeValue getValueAsRSBDateTime(Object value, DateTimeValue defaultValue) {
        if (value instanceof LocalDateTime)
            return fromLocalDateTime((LocalDateTime) value);
        return new SqlValue(SqlValueType.DATETIME, value).getValueAsDate(defaultValue);
    }

    /**
     * Converts the value to the SQL type with the given scale, through its text, with the given
     * converter or else the default one.
     */
    public static Object getValueAsObject(Object value, int sqlType, int scale, DataTypeConverter converter) throws Exception {
        if (value == null)
            return null;
        DataTypeConverter cv = converter == null ? defaultInstance : converter;
        // The value is rendered to text with the converter's own formats and then parsed back, so
        // both directions must use compatible settings; a Boolean with booleanAsBit on becomes "1"
        // before it is parsed.
        return cv.convertToObject(cv.convertToString(value), sqlType, scale);
    }

    /**
     * Booleans map to 1 or 0; anything else is parsed from its trimmed toString, and text that is
     * not a plain decimal number gives null, so the getValueAs helpers return their default.
     */
    private static BigDecimal toNumber(Object value) {
        if (value == null)
            return null;
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (value instanceof Boolean)
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    // Private Constructors
    private DataTypeConverter() {
		// Every construction, including the one inside copy(), reads UseGMTForDates and
		// BinaryDataFormat from the global option builder; copy() then overwrites binaryDataFormat
		// but not useGmtForDates, so the latter always comes from configuration for a fresh copy.
		this.useGmtForDates = DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.UseGMTForDates, false);
		this.useTimeZoneForTime = true;
        this.timeParseOptions = TimeValue2.newParseOptions();
		this.replaceInvalidValuesWithNull = false;
		this.dateTimeStringFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
		this.binaryDataFormat = DataAccessProvider.optionBuilder.getConfigAsString(DbOptions.BinaryDataFormat, "BASE64");
		this.timestampScale = 3;
		this.origin = ConversionOrigin.Other;
		this.booleanAsBit = false;
		this.numericDateMode = 0;
	}
	
	/**
	 * Carries over only the listed fields; the formats are cloned, but the date and time format
	 * arrays and timeParseOptions are shared by reference. Fields not listed, such as
	 * preferNetDateFormat, replaceInvalidDatesWithNull, timestampScale, timeSpanMode,
	 * checkNumericDateRanges and the decimal padding flags, keep the constructor's or
	 * initializers' values.
	 */
	public DataTypeConverter copy() {
		DataTypeConverter mc = new DataTypeConverter();

		mc.reportsGmtTime = this.reportsGmtTime;
		mc.useTimeZoneForTime = this.useTimeZoneForTime;
        mc.timeParseOptions = this.timeParseOptions;
		mc.convertDatetimeToGmt = this.convertDatetimeToGmt;
		mc.dateFormats = this.dateFormats;
		mc.timeFormats = this.timeFormats;
		mc.locale = this.locale;
		mc.replaceInvalidValuesWithNull = this.replaceInvalidValuesWithNull;
		mc.dateTimeStringFormat = this.dateTimeStringFormat;
		mc.binaryDataFormat = this.binaryDataFormat;
		mc.origin = this.origin;
		mc.booleanAsBit = this.booleanAsBit;
		mc.defaultTimestamp = this.defaultTimestamp;
		mc.numericDateMode  = this.numericDateMode;
		// Cloning gives each copy its own format objects, which matters because parseDecimal and
		// convertToString change their settings in place.
		mc.decimalFormat    = (DecimalFormat) this.decimalFormat.clone();
		mc.numberFormat = (NumberFormat) this.numberFormat.clone();
		mc.dateStringFormat = this.dateStringFormat;
		mc.timeStringFormat = this.timeStringFormat;
        return mc;
	}

	// Parsing methods

	private int parseIntValue(String value, String sValueErrorMsg) throws ConnectorException {
		// Empty text gives 0. For a non-US locale only the localized parser runs; for the US
		// locale Integer.parseInt is tried first and the localized parser second. A
		// ConnectorException that the boolean words do not rescue is rethrown as is.
		if(value == null || value.equals("")){
			return 0;
		}

		try {
			if (!this.locale.equals(US_LOCALE)) {
				//If localized parsing fails, the value may still be "true" or "false".
				return StringUtils3.parseLocalizedInt(value, 0, this.locale);
			}
			//current culture is English
			try {
				return Integer.parseInt(value);
			} catch (Exception e) {
				return StringUtils3.parseLocalizedInt(value, 0, this.locale);
			}
        } catch (ConnectorException ce) {
        	if (StringUtils3.equalsIgnoreCase(value, "true")) return 1;
        	if (StringUtils3.equalsIgnoreCase(value, "false")) return 0;
        	throw ce;
        }
    }

	/**
	 * Tries an exact parse, then a whole-number double, then the boolean words, and only then
	 * throws with the caller's message. Under the US locale, digits beyond long range go through
	 * BigInteger.longValue, which keeps the low 64 bits, so "9223372036854775808" becomes
	 * Long.MIN_VALUE.
	 */
	private long parseLongValue(String value, String sValueErrorMsg) throws ConnectorException {		
		if(value == null || value.equals("")){
			return 0;
		}

		long rval;
		if (this.locale.equals(US_LOCALE)) {
			// English: Absolute precision supported by long type.		
			try {
				rval = Long.parseLong(value);
				return rval;
			} catch (Exception e) {
				try {
					BigInteger bi = new BigInteger(value);
					rval = bi.longValue();
					return rval;
				} catch (Exception ee) { }
			}
		}

		// Other cultures: accept whole numbers parsed as localized doubles
		try {
			double d = StringUtils3.parseLocalizedDouble(value, 0.0, this.locale);
			
			// Only whole values are accepted, so "12.0" gives 12 while "12.5" falls through to the
			// boolean words and then the error; US text such as "12.0", which Long.parseLong and
			// BigInteger reject, also ends up here.
			if ( d % 1 == 0) {			
				return (long)d;
			}				
        }
		catch(Exception e) { }
 	        
		if (StringUtils3.equalsIgnoreCase(value, "true")) return 1;
		if (StringUtils3.equalsIgnoreCase(value, "false")) return 0;

		throw ErrorFactory4.createException("ParseException", sValueErrorMsg, new Object[]{value});
    }

	/**
	 * Delegates to StringUtils3.toBoolean with false as the default.
	 */
	private boolean parseBoolean(String value) throws ConnectorException {
		return StringUtils3.toBoolean(value, false);
	}

	/**
	 * Trims and upper-cases the text, parses it with the instance's decimalFormat in BigDecimal
	 * mode, then adjusts the scale. Empty text gives BigDecimal.ZERO without scaling. Upper-casing
	 * makes 'e' and 'E' exponents read alike.
	 */
	private BigDecimal parseDecimal(String value, int scale)  throws ConnectorException {
		if (value != null) value = value.trim();

        if(value == null || value.equals("")) {
            return BigDecimal.ZERO;
        }

        BigDecimal rval = null;
		
		value = value.toUpperCase();
		DecimalFormat fmt = this.decimalFormat;
    	fmt.setMaximumFractionDigits(Integer.MAX_VALUE);
    	fmt.setParseBigDecimal(true);
		BigDecimal bd = null;
		ParsePosition pos = new ParsePosition(0);
		try {
			bd = (BigDecimal)fmt.parse(value, pos);
			
			//not fully parsed: retry with an "E+" exponent written as "E"
			int len = value.length();
			// For "1.5E+3" the first pass stops short of the end, and the retry parses "1.5E3" as
			// 1500. The retry uses parse(String), which throws when nothing at the start can be
			// read, and the catch then tries the boolean words.
			if (pos.getIndex() != len) {
				value = value.replace("E+", "E");
				bd = (BigDecimal)fmt.parse(value);				
			}
			rval = bd;
		}
		catch(Exception pe) {
        	if (StringUtils3.equalsIgnoreCase(value, "true")) rval = new BigDecimal(1);
        	else if (StringUtils3.equalsIgnoreCase(value, "false")) rval = new BigDecimal(0);
        	else {
        		throw ErrorFactory4.createException("ParseException", "Error parsing decimal value [{0}].", new Object[] {value});
        	}
		}
        
		// A negative scale leaves the parsed value as is. A larger requested scale widens only
		// when appendZeroSuffixToDecimal is set, so "1.5" at scale 3 becomes 1.500. An equal or
		// smaller scale rounds half-even, so "1.2345" at scale 2 gives 1.23 and "1.225" gives
		// 1.22.
		if (scale > -1 && rval != null){
			
			if(scale > rval.scale()){
				if(this.appendZeroSuffixToDecimal) {
                    rval = rval.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
                }
            }else{
				rval = rval.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
			}
		}
		
		return rval;
	}

	/**
	 * Picks the plain or the localized parser by locale; empty text gives 0, and when the parse
	 * throws a ConnectorException the boolean words map to 1 or 0.
	 */
	private double parseDouble(String value, int scale)  throws ConnectorException {		
		if(value == null || value.equals("")){
			return 0;
		}

		try {
			double d;
			if (this.locale.equals(US_LOCALE)) {
				d = StringUtils3.parseDouble(value.toString(), 0.0);
			}
			else {
				d = StringUtils3.parseLocalizedDouble(value.toString(), 0.0, this.locale);
			}
			if(scale <= 0){
				return d;
			}
			else{
				// Rounding starts from Double.toString so the printed digits are what get rounded:
				// 2.675 at scale 2 becomes "2.675" and rounds half-up to 2.68, whereas the exact
				// binary value of 2.675 lies just below it. Scale 0 or less returns the parsed
				// double unchanged.
				BigDecimal bd = new BigDecimal(Double.toString(d));
				bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
				return bd.doubleValue();
			}

		} catch (ConnectorException ce) {
        	if (StringUtils3.equalsIgnoreCase(value, "true")) return 1;
        	if (StringUtils3.equalsIgnoreCase(value, "false")) return 0;
        	throw ce;
        }

	}
	
	private float parseFloat(String value, int scale)  throws ConnectorException {		
		if(value == null || value.equals("")){
			return 0;
		}
		
		try {
			float f;
			if (this.locale.equals(US_LOCALE)) {
				f = StringUtils3.parseFloat(value.toString(), 0.0f);
			}
			else {
				f = StringUtils3.parseLocalizedFloat(value.toString(), 0.0f, this.locale);
			}
			if(scale <= 0){
				return f;
			}
			else{
				// Same approach as parseDouble, with Float.toString supplying the digits to round.
				BigDecimal bd = new BigDecimal(Float.toString(f));
				bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
				return bd.floatValue();
			}

		} catch (ConnectorException ce) {
        	if (StringUtils3.equalsIgnoreCase(value, "true")) return 1;
        	if (StringUtils3.equalsIgnoreCase(value, "false")) return 0;
        	throw ce;
        }

	}

	/**
	 * Follows parseIntValue: localized only for non-US locales, Short.parseShort then localized
	 * for US, and the boolean words as a last resort.
	 */
	private short parseShort(String value, String sValueErrorMsg) throws ConnectorException {
		if(value == null || value.equals("")){
			return 0;
		}
		
		try {
			if (!this.locale.equals(US_LOCALE)) {
				//If localized parsing fails, the value may still be "true" or "false".
				return StringUtils3.parseLocalizedShort(value.toString(), (short)0, this.locale);
			}
			//current culture is English
			try {
				return Short.parseShort(value);
			} catch (Exception e) {
				return StringUtils3.parseLocalizedShort(value.toString(), (short)0, this.locale);
			}
        } catch (ConnectorException ce) {
        	if (StringUtils3.equalsIgnoreCase(value, "true")) return 1;
        	if (StringUtils3.equalsIgnoreCase(value, "false")) return 0;
        	throw ce;
        }

	}

	/**
	 * Unlike the other integer parsers there is no boolean-word fallback, so "true" for a TINYINT
	 * fails unless the localized parser accepts it.
	 */
	private byte parseByte(String value) throws ConnectorException {		
		if(value == null || value.equals("")){
			return 0;
		}

		if (this.locale.equals(US_LOCALE)) {
			try {
				return Byte.parseByte(value);
			} catch (Exception ex) {
				return StringUtils3.parseLocalizedByte(value.toString(), (byte)0, this.locale);
			}
		} else {
			return StringUtils3.parseLocalizedByte(value.toString(), (byte)0, this.locale);
		}
    }

	
	/**
	 * Tries the preferred patterns and loose parsing first and falls back to FlexDate's default
	 * parse if that throws, then tags the result kind 1 for dates or 0 for timestamps so
	 * convertToString can choose a pattern. Null or empty text gives null.
	 */
	private DateTimeValue parseDateTime(String value, boolean isGmtEpoch, String[] formats, boolean isDate) throws ConnectorException {		
		if(value != null && !value.equals("")) {
			DateTimeValue rval;

			try {
				rval = parseDateTimeWithFormats(value.toString(), isGmtEpoch, formats, isDate);
			} catch (Exception e) {
				FlexDate fd1 = FlexDate.parseDefault(value.toString());
				rval = new DateTimeValue(fd1.getTime());
			}

			if (isDate) {
				rval.setKind(1);
			} else {
				rval.setKind(0);
			}
			// Trimming applies to timestamps only and only for scales 0 to 2; the divisor is 10^(3
			// - scale), so scale 1 uses 100 and scale 0 uses 1000.
			if (!isDate && this.timestampScale > -1 && this.timestampScale < 3) {
				// Only the first timestampScale digits of the milliseconds are kept.
				int subsecond = rval.getSubsecond();
				rval.setSubsecond(0 - (subsecond % (int)Math.pow(10, 3 - this.timestampScale)));
			}
			
			return rval;
		}
		
		return null;
	}

	/**
	 * Null or empty text gives null. In both modes each parser's failure is swallowed and the next
	 * is tried; a parse error is raised only when every attempt has returned null or thrown.
	 */
	private Object parseTemporal(String data, String[] formats) throws ConnectorException
    {
		if(data != null && !data.equals(""))
		{
			// Order in span mode: numeric ticks when numericDateMode is set, TimeValue2 parsing
			// with timeParseOptions, an ISO-8601 style duration, then the preferred time patterns.
			if (this.timeSpanMode) {
				TimeValue2 rval = null;

				if(this.numericDateMode != 0){
					try {rval = parseNumericTime(data, this.numericDateMode);} catch (Exception e){}
				}

				if (rval == null)
				try {rval = TimeValue2.parseWithOptions(data, this.timeParseOptions);} catch (Exception e) {}

				if (rval == null)
				try {rval = parseDurationAsTime(data);} catch (Exception e) {}

				if (rval == null)
				try {rval = parseTimeWithFormats(data.toString(), formats);} catch (Exception e) {}

				if(rval == null){
					throw ErrorFactory4.createException("ParseException", "Error parsing date value [{0}].", new Object[] { data });
				}

				return rval;
			}
			else {

				// Order otherwise: numeric ticks, clock text such as "1:05:09 PM" laid on the
				// default timestamp, then a duration; the result is tagged kind 2.
				DateTimeValue rval = null;

				if(this.numericDateMode != 0){
					try {rval = DataTypeConverter.parseNumericDate(data, this.getDefaultTimestamp(), this.numericDateMode);} catch (Exception e){}
				}

				if (rval == null) 
				try {rval = DataTypeConverter.parseClockValueOffset(data, this.getDefaultTimestamp(), this.useTimeZoneForTime);} catch (Exception e) {}
			
				if (rval == null)
				try {rval = DataTypeConverter.parseDurationAsDate(data, this.getDefaultTimestamp());} catch (Exception e) {}
				
				if(rval == null){				
					throw ErrorFactory4.createException("ParseException", "Error parsing date value [{0}].", new Object[] { data });
				}
				rval.setKind(2);
				return rval;
			}
		}
		
		return null;
    }

	
	/**
	 * binaryDataFormat selects Base64 or hex decoding; any other setting returns the text's
	 * ISO-8859-1 bytes, one byte per character.
	 */
	private byte[] parseBinary(String value) throws ConnectorException {
	    if (value == null) return null;
	    
	    if (StringUtils3.equalsIgnoreCase("BASE64", this.binaryDataFormat)) {
			return StringUtils3.decodeBase64(value);
	    } 
	    else if (StringUtils3.equalsIgnoreCase("HEXTEXT", this.binaryDataFormat)) {
			return StringUtils3.decodeHex(StringUtils3.getBytes(value, "ISO-8859-1"));
	    } else {
	    	return StringUtils3.getBytes(value, "ISO-8859-1");
	    }
	}

	/**
	 * UUID.fromString throws IllegalArgumentException for text not in the hyphenated form, which
	 * convertToObject's catch turns into null or a wrapped error.
	 */
	public UUID parseUuid(String value) throws Exception
	{
		return UUID.fromString(value);
	}
	
	/**
	 * Parses with the same dateFormats list used for dates and timestamps, in this instance's
	 * locale.
	 */
	public LocalDateTime parseLocalDateTime(String value) throws Exception
	{
		return DateTimeCodec.parse(value, this.dateFormats, this.locale);
	}

	private DateTimeValue parseDateTimeWithFormats(String value, boolean isGmtEpoch, String[] formats, boolean isDate) throws ConnectorException {
		DateTimeValue rval = null;
		
		// For timestamps from Client- or Other-origin converters with useGmtForDates on, text of
		// at most 10 characters without a colon, such as "yyyy-MM-dd"-shaped text or a short
		// number, is parsed as a GMT epoch value even if the caller passed false.
		if(!isDate && this.useGmtForDates && (this.origin == ConversionOrigin.Client || this.origin == ConversionOrigin.Other))
		{
			if(!StringUtils3.isNullOrEmpty(value) && value.length() <= 10 && value.indexOf(':') == -1){
				isGmtEpoch = true;
			}
		}
		
		try {
			// A failure of the pattern list is swallowed so parseLoose gets a try; an exception
			// from parseLoose propagates to parseDateTime, which then uses FlexDate.
			rval = DateTimeValue.parseWithFormats(value, formats, isGmtEpoch, this.preferNetDateFormat, true, this.locale, isDate, this.checkNumericDateRanges);
        } catch (Exception nfe) { }

		if (rval == null) {
			rval = DateTimeValue.parseLoose(value, isGmtEpoch, this.locale);
		}

		return rval;
	}

	/**
	 * Pattern list first, then a locale-based parse whose exception propagates to parseTemporal's
	 * catch.
	 */
	private TimeValue2 parseTimeWithFormats(String value, String[] formats) throws ConnectorException {
		TimeValue2 rval = null;

		try {
			rval = TimeValue2.parseWithPatternList(value, formats, this.preferNetTimeFormat, true, this.locale);
        }
        catch (Exception nfe) { }
		
		if (rval == null) {
			rval = TimeValue2.parseWithLocale(value, this.locale);
		}


		return rval;
	}

    /**
     * Lazily replaces a negative value with DateTimeValue.EPOCH_TICKS and stores it; a later
     * setEmptyDateValue still overrides it.
     */
    public long getDefaultTimestamp(){
		if(this.defaultTimestamp < 0){
			this.defaultTimestamp = DateTimeValue.EPOCH_TICKS;
		}
		return this.defaultTimestamp;
	}

	private static long parseDefaultTimestamp(String emptyDateValue) {
		if(StringUtils3.isNullOrEmpty(emptyDateValue)){
			return -1;
		}


		long rval = -1;
		try{
			// Only "MMM/dd/yyyy"-shaped text is accepted; anything else leaves -1.
			rval = DateTimeValue.parseWithPattern(emptyDateValue, "MMM/dd/yyyy").getTicks();
		}catch(ConnectorException e){

		}

		return rval;
	}
	
	/**
	 * Same as parseClockValueOffset with the trailing AM/PM or offset applied.
	 */
	public static DateTimeValue parseClockValue(String value, long fromTicks) throws ConnectorException {
		return DataTypeConverter.parseClockValueOffset(value, fromTicks, true);
	}

	/**
	 * Reads clock text such as "HH:mm", "HH:mm:ss" or "HH:mm:ss.fff", optionally preceded by a day
	 * count and '.' or by a part ending in 'T', and followed by AM/PM or an offset, and returns
	 * fromTicks plus that time. Ticks count 10,000,000 per second, so a millisecond is 10,000
	 * ticks. Empty text returns fromTicks itself; text without a colon is rejected.
	 */
	public static DateTimeValue parseClockValueOffset(String value, long fromTicks, boolean includeOffset) throws ConnectorException {
		if(StringUtils3.isNullOrEmpty(value)){
			return DateTimeValue.fromTicks(fromTicks, false);
		}


       	int pos = 0;
        int len = value.length();

		int colonIndex = value.indexOf(':');
		if(colonIndex == -1){
			throw ErrorFactory4.createException("ParseException", "Error parsing date value [{0}].", new Object[] { value });
		}
		
		pos = colonIndex + 1;
		int dotIndex = value.indexOf('.');
		// A dot is kept as the day separator only when it comes before the first colon, as in
		// "2.03:04:05"; later dots belong to the seconds.
		dotIndex = dotIndex > colonIndex ? -1 : dotIndex;
	
		// A second colon marks where minutes end; without one the clock part holds hours and
		// minutes only.
		int armyColon = value.indexOf(':', pos);
		if(armyColon > -1){
			pos = armyColon + 1;
		}

       	int secondsSep = -1;
        int subsecondSep = -1;

		// Scans digits after the last colon, recording the last '.' and stopping at a space or any
		// other non-digit, which is where AM/PM or an offset begins.
		while(pos < len){
			char c = value.charAt(pos);
			if(c == '.'){
				secondsSep = pos;
			}else if(c == ' ' || c < '0' || c > '9') {
				break;
			}

			pos++;
		}

		// Turns the scan position into the separator each case needs, so the substring steps below
		// can cut every field from its start up to that position.
		if(secondsSep == - 1){
			if(armyColon == -1){
				// Case: 13:22
				armyColon = pos;
			}
			else{
				// Case: 13:22:33
				secondsSep = pos;
			}
		}
		else{
			// Case: 13:22.33
			subsecondSep = pos;
		}

		//skip any spaces
		while (pos < len && value.charAt(pos) == ' ') {
			++pos;
		}
		
		// An optional sign precedes the offset; whatever remains after it, like "PM" or "05:30",
		// becomes tz.
		char sign = '+';
		if(pos < len && value.charAt(pos) == '-') {
			sign = '-';
			++pos;
		}
		else if(pos < len && value.charAt(pos) == '+') {
			++pos;
		}
			
		String tz = null;
		if(pos < len) {
			tz = value.substring(pos, len);
		}

        String day  = null;
        String hour = null;
        String minutes = null;
        String seconds = null;
		String subsecond = null;

        pos = 0;
		int tIndex = value.indexOf('T');
		// A 'T' before the first colon skips everything up to and including it, so a leading date
		// part is ignored.
		if (tIndex > 0 && tIndex < colonIndex) {
			pos = tIndex + 1;
		}
		
		if(dotIndex > 0){
			day = value.substring(pos, dotIndex);
			pos = dotIndex + 1;
		}

		hour = value.substring(pos, colonIndex);

		pos = colonIndex + 1;
		if(armyColon > 0){
			minutes = value.substring(pos, armyColon);
			pos     = armyColon + 1;
		}

		if(secondsSep > 0){
			seconds = value.substring(pos, secondsSep);
			pos     = secondsSep + 1;
		}

		if(subsecondSep > 0){
			String sub = value.substring(pos, subsecondSep);

			// The fraction is padded or cut to three digits and read as milliseconds: ".5" gives
			// "500" and ".1234" gives "123".
			char[] subHolder = new char[3];
			for(int i = 0; i < 3; i++){
				if(i < sub.length()){
					subHolder[i] = sub.charAt(i);
				} else{
					subHolder[i] = '0';
				}
			}
	
			subsecond = String.valueOf(subHolder);
		}

		try{
			int amHour = hour == null ? 0 : Integer.parseInt(hour);
			int days = 0;
            int totalDays = 0;

			int d2 = day             == null ? 0 : Integer.parseInt(day);


			// Hours beyond a day roll into whole days: for "2.03:04:05" the total is 3 + 2·24 = 51
			// hours, so 51 / 24 = 2 days go to addDays and 51 % 24 = 3 hours go into the tick
			// delta. amHour keeps the 51 for the AM/PM test.
			totalDays = amHour + (d2 * 24);
			days = totalDays / 24;
			amHour = totalDays;

			int amMinutes = minutes == null ? 0 : Integer.parseInt(minutes);
			int amSeconds = seconds == null ? 0 : Integer.parseInt(seconds);
			int amMillis  = subsecond == null ? 0 : Integer.parseInt(subsecond);

			long deltaTicks = ((totalDays % 24) * 10000000L * 3600L) + (amMinutes * 10000000L * 60L) + (amSeconds * 10000000L) + amMillis * 10000L;

			DateTimeValue created;

			created = new DateTimeValue(fromTicks + deltaTicks, false, true);
			created.addDays(days);
			
			// Worked case "1:05:09.25 PM": hour 1, minutes 5, seconds 9, milliseconds 250, and PM
			// adds 12 hours to give 13:05:09.250; for "12:30 AM" 12 hours are subtracted to give
			// 00:30. When includeOffset is false the suffix is ignored.
			if(includeOffset && !StringUtils3.isNullOrEmpty(tz)){
				//spaces have already been skipped
				if (StringUtils3.equalsIgnoreCase("pm", tz)) {
					if (amHour % 24 != 12) created.addHours(12);
				}
				else if(StringUtils3.equalsIgnoreCase("am", tz)){
					//leave time alone, but 12 am is midnight
					if (amHour % 24 == 12) created.addHours(-12);
				}
				else {
					if (StringUtils3.equalsIgnoreCase("z", tz)) {
						tz = "0000";
					}
				
					
					tz = StringUtils3.replace(tz, ":", "");
					// With colons removed the offset may have at most four digits; it is padded
					// with zeros and the first two digits read as hours and the next two as
					// minutes, so "-05:30" gives -5 h -30 min and "-05" gives -5 h 0 min. "z"
					// counts as "0000".
					if(tz.length() > 4){
						throw ErrorFactory4.createException("ParseException", "Error parsing date value [{0}].", new Object[] { value });
					}
					tz = tz + "0000"; //pad missing offset digits with zeros
					int offsetHour, offsetMin = 0;
					offsetHour = Integer.parseInt(tz.substring(0, 2));
					offsetMin = Integer.parseInt(tz.substring(2, 4));
					if (sign == '-') {
						offsetHour = 0 - offsetHour;
						offsetMin = 0 - offsetMin;
					}
					
					created = created.withOffset(offsetHour, offsetMin, 0);
				}
			}
			
			return created;
		}
		catch(Exception e){
			throw new ConnectorException("", ErrorFactory4.formatMessage("Error parsing date value [{0}].", new Object[] { value }), e);
        }
	}

	/**
	 * Returns null rather than throwing for non-numeric text, so parseTemporal moves on. Type 1
	 * divides the number by 10,000 before setTicks; type 2 hands it to DateTimeValue.fromTicks
	 * with the flag true.
	 */
	private static DateTimeValue parseNumericDate(String value, long fromTicks, int type) throws ConnectorException {
		long ticks = 0;

		try{
			ticks = Long.parseLong(value);
		}catch(NumberFormatException e){
			return null;
		}
		
		if(1 == type)
		{
			DateTimeValue created = new DateTimeValue(1, 1, 1, 0, 0, 0);
			created.setTicks(ticks / 10000L);
			return created;
		}
		else if(2 == type)
		{
			return DateTimeValue.fromTicks(ticks, true);
		}
		
		return null;
	}

	private static TimeValue2 parseNumericTime(String value, int type) throws ConnectorException {
		long ticks = 0;

		try{
			ticks = Long.parseLong(value);
		}catch(NumberFormatException e){
			return null;
		}
		
		if(1 == type)
		{
			// Type 1 reads the number as ticks at 10,000 per millisecond, and hours are not
			// reduced modulo 24: 450,000,000,000 ticks are 45,000,000 ms or 45,000 s, giving 12 h
			// 30 min 0 s 0 ms.
			final long millis = ticks / 10000L; 
			return TimeValue2.ofMillis(
				(int)((millis / 1000) / 3600), 
				(int)((millis / 1000) % 3600) / 60,
				(int)((millis / 1000) % 3600) % 60,
				(int)(millis % 1000));
		}
		else if(2 == type)
		{
			// Type 2 treats the number as epoch milliseconds for java.sql.Time.
			return TimeValue2.fromSqlTime(new Time(ticks));
		}
		
		return null;

	}

	/**
	 * Reads only the hour, minute, second and millisecond parts; the sign, years, months and days
	 * do not affect the result. Hours of 24 or more roll into days, so "PT26H30M" adds 1 day plus
	 * 2 h 30 min to the default timestamp.
	 */
	private static DateTimeValue parseDurationAsDate(String value, long defaultTimestamp) throws ConnectorException {
		
		int[] parts = DataTypeConverter.parseDurationParts(value);
		
		int hours = parts[4];
		int minutes = parts[5];
		int seconds = parts[6];
		int millis = parts[7];
				
		int days = hours / 24;
		hours %= 24;
		
		long deltaTicks = (hours * 10000000L * 3600L) + (minutes * 10000000L * 60L) + (seconds * 10000000L) + millis * 10000L;
		
		DateTimeValue created = new DateTimeValue(defaultTimestamp + deltaTicks, false, true);
		created.addDays(days);
		return created;
	}

	/**
	 * No rollover here, so "PT26H" passes 26 hours straight to TimeValue2.ofMillis.
	 */
	private static TimeValue2 parseDurationAsTime(String value) throws ConnectorException {
		int[] parts = DataTypeConverter.parseDurationParts(value);
		
		int hours = parts[4];
		int minutes = parts[5];
		int seconds = parts[6];
		int millis = parts[7];
		
		return TimeValue2.ofMillis(hours, minutes, seconds, millis);
	}
	
	/**
	 * Parses a culture name into a Locale, falling back to the default locale.
	 */
	public static Locale parseLocale(String culture) throws ConnectorException {
		return parseLocaleOr(culture, Locale.getDefault());
	}
	/**
	 * Same lookup as parseLocale, but empty input gives Locale.US; "Current" still gives the JVM
	 * default.
	 */
	public static Locale parseUsLocale(String culture) throws ConnectorException {
		return parseLocaleOr(culture, Locale.US);
	}
	private static Locale parseLocaleOr(String culture, Locale fallback) throws ConnectorException {
		if (StringUtils3.isNullOrEmpty(culture)) return fallback;
		
		if (culture.equalsIgnoreCase("Current")) {
			return Locale.getDefault();
		}
		
		// Hyphens become underscores and matching ignores case against each available locale's
		// toString, so "en-gb" finds en_GB; a name with no match throws.
		culture = culture.replace("-", "_");	
		for (Locale l : Locale.getAvailableLocales()) {
			if (culture.equalsIgnoreCase(l.toString())) {
				return l;
			}
		}
		
		throw ErrorFactory4.createException("GetRealException", "The culture setting [{0}] is not supported.", new Object[] {culture});
	}
	
	/**
	 * @return int[] { isNegative, years, months, days, hours, minutes, seconds, milliseconds }
	 */
	private static int[] parseDurationParts(String value) throws ConnectorException {
		// Reads an ISO-8601 style duration after trimming and upper-casing; the text must start
		// with "P" or "-P". Digits collect in a buffer that each designator letter consumes.
		if (StringUtils3.isNullOrEmpty(value)) {
			throw ErrorFactory4.createException("ParseException", "Error parsing date value [{0}].", new Object[] { "" });
		}
		
		String prefix = value.trim().toUpperCase();
		if (!prefix.startsWith("P") && !prefix.startsWith("-P")) {
			throw ErrorFactory4.createException("ParseException", "Error parsing date value [{0}].", new Object[] { value });
		}
		
		boolean isNegative = false;
		int years = 0;
		int months = 0;
		int days = 0;
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		int millis = 0;
		boolean isAfterTheT = false;
		
		StringBuilder sb = new StringBuilder();
		// Worked case "P1Y2M3DT4H5M6.25S" gives {0, 1, 2, 3, 4, 5, 6, 250}. A designator with no
		// digits before it, as in "PTH", makes Integer.parseInt("") throw a NumberFormatException,
		// which the callers in parseTemporal swallow.
		for (char x : prefix.toCharArray()) {
			if (x == '-') {
				isNegative = true;
			} else if (x == 'P') {

			} else if (x == 'Y') {
				years = Integer.parseInt(sb.toString());
				sb.delete(0, sb.length());
			} else if (x == 'M' && !isAfterTheT) {
				// 'M' means months before the 'T' and minutes after it, so "P2M" is two months and
				// "PT2M" two minutes.
				months = Integer.parseInt(sb.toString());
				sb.delete(0, sb.length());
			} else if (x == 'D') {
				days = Integer.parseInt(sb.toString());
				sb.delete(0, sb.length());
			} else if (x == 'T') {
				isAfterTheT = true;
			} else if (x == 'H') {
				hours = Integer.parseInt(sb.toString());
				sb.delete(0, sb.length());
			} else if (x == 'M' && isAfterTheT) {
				minutes = Integer.parseInt(sb.toString());
				sb.delete(0, sb.length());			
			} else if (x == 'S') {
				String fraction = sb.toString();
				int dot = fraction.indexOf(".");
				if (dot > -1) {
					seconds = Integer.parseInt(fraction.substring(0, dot));
					
					//bring back the zero
					double theFraction = 1000* Double.parseDouble("0" + fraction.substring(dot, fraction.length()));
					// The fraction is scaled to milliseconds and truncated: ".25" gives 250 and
					// ".0005" gives 0.
					millis = (int)theFraction;
					
				}
				else seconds = Integer.parseInt(fraction);
				
				sb.delete(0, sb.length());							
			} else {
				// Any character other than '-' and the designators, including digits and '.', is
				// buffered.
				sb.append(x);
			}
		}
		return new int[]{ (isNegative? 1 : 0), years, months, days, hours, minutes, seconds, millis };
	}

	/**
	 * Returns copy(), so a clone shares the format arrays and time options and resets every field
	 * that copy() does not carry.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}

}
