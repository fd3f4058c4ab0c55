package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.IFunction;

import java.util.TreeMap;

/**
 * The builtin SQL functions that the engine evaluates itself, keyed by name in any case.
 */
final class FunctionMapFactory {
	private FunctionMapFactory() {
	}

	public static TreeMap<String, IFunction> create() {
		TreeMap<String, IFunction> functions = new TreeMap<String, IFunction>(String.CASE_INSENSITIVE_ORDER);
		IFunction[] library = {
			// String functions
			new AsciiFunction(), new CharFunction(), new CharIndexFunction(), new ConcatFunction(), new EndsWithFunction(),
			new FormatFunction.SqlFunction(), new IndexOfFunction(), new IsAlphabeticFunction(), new LeftFunction.SqlFunction(),
			new LengthFunction2(), new LocateFunction(), new LowerFunction2(), new LtrimFunction(), new MaskFunction(),
			new NcharFunction(), new OctetLengthFunction(), new PatIndexFunction2(), new QuoteNameFunction(),
			new ReplaceFunction(), new ReplicateFunction(), new ReverseFunction2(), new RightFunction2(), new RtrimFunction2(),
			new SoundexFunction(), new SpaceFunction(), new SplitFunction(), new StartsWithFunction2(), new StrFunction2(),
			new StuffFunction2(), new SubstringFunction2(), new ToStringFunction(), new TrimFunction.SqlFunction(),
			new UnicodeFunction2(), new UpperFunction2(), new XmlEscapeFunction(), new JsonEscapeFunction(),
			// Numeric functions
			new AbsFunction3(), new AsinFunction(), new AtanFunction(), new Atan2Function(), new Atan2Function2(),
			new CeilingFunction(), new CosFunction(), new DegreesFunction(), new FloorFunction(), new LeastFunction(),
			new LeastFunction("GREATEST", ComparisonType.BIGGER), new Log10Function(), new LogFunction2(), new ModFunction(),
			new NegateFunction(), new PowerFunction3(), new RadiansFunction2(), new RoundFunction(), new SignFunction(),
			new SqrtFunction(), new SquareFunction(), new TruncateFunction(),
			// Date and time functions
			new CurrentDateFunction(), new CurrentTimeFunction(), new CurrentTimestampFunction2(), new DateAddFunction2(),
			new DateFormatFunction(), new DateFromPartsFunction2(), new DateFunction2(), new DateNameFunction2(),
			new DatePartFunction.SqlFunction(), new DateTimeFromPartsFunction2(), new DateTruncFunction(),
			new Datetime2FromPartsFunction(), new DayNameFunction(), new DayOfWeekFunction(), new DayOfYearFunction(),
			new EomonthFunction2(), new FirstDayOfMonthFunction(), new FirstDayOfQuarterFunction(),
			new FirstDayOfWeekFunction(), new FromDaysFunction(), new GetDateFunction(), new GetUtcDateFunction(),
			new HourFunction(), new IsDateFunction(), new LastDayOfMonthFunction(), new LastMonthFunction(),
			new LastWeekFunction(), new LastYearFunction(), new MakeDateFunction(), new MinuteFunction(),
			new MonthNameFunction(), new QuarterEndFunction(), new QuarterFunction(), new SmallDateTimeFromPartsFunction(),
			new StrToDateFunction(), new SysDateTimeFunction(), new SysUtcDateTimeFunction2(), new TimeFromPartsFunction2(),
			new ToDaysFunction(), new UnixTimeFunction(), new WeekEndFunction(), new WeekFunction(), new YearFunction(),
			// JSON, file and row functions
			new JsonAvgFunction(), new JsonCountFunction(), new JsonExtractFunction(), new JsonMaxFunction(),
			new FileModifiedTimeFunction(), new FileSizeFunction(), new RowNumberFunction() };
		for (IFunction function : library)
			functions.put(function.getName(), function);
		return functions;
	}
}
