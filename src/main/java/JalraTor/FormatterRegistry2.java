/*
 * Maps formatter names to the classes that implement them. The name-to-class table is built once,
 * on first use, and later lookups are answered from it. findFormatterClass fills the static table
 * under a lock while it is still null, then checks whether the requested name is one of its keys.
 * A listed name resolves to the class given here. Any other name goes to
 * FormatterRegistry.findFormatter, so for the names this table holds it wins over that registry.
 */
package JalraTor;

import java.util.Hashtable;

// Used to configure the class names for the formatters of JDBC/ODBC driver
public class FormatterRegistry2 {
    /**
     * Shared name-to-class table. It stays null until the first call to findFormatterClass, is
     * then replaced once by the fully built table, and after that is only read.
     */
    private static Hashtable<String, Class> classCache = null;
    /**
     * Monitor that serializes the one-time construction of classCache; it is assigned only here.
     */
    private static Object lock = new Object();

    /**
     * Returns the class for an exact, case-sensitive formatter name. For example, the key ending
     * in ROUND2 yields Round. Names are compared with String equality, so a lower-case spelling
     * misses the table and falls through to the other registry. A null name makes
     * Hashtable.containsKey throw a NullPointerException.
     */
    public static Class findFormatterClass(String formatter) {
        // This unlocked null test lets every call after initialization skip synchronization.
        if (classCache == null) {
            synchronized (lock) {
                // Checked again under the lock because another thread may have built the table
                // while this one waited. Without the second test the table would be rebuilt and
                // replaced.
                if (classCache == null) {
                    // Entries go into a local table first, so the shared field is untouched until
                    // every mapping has been added.
                    Hashtable<String, Class> cache = new Hashtable<String, Class>();
                    // Each put pairs one upper-case key with one class. A repeated key would
                    // replace the earlier class, because Hashtable.put overwrites the existing
                    // value.
                    cache.put("RSSBUS.FORMATTERS.ABS2", AbsFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.ACOS", AcosFunction.class);
                    cache.put("RSSBUS.FORMATTERS.ASCII", AsciiFunction.class);
                    cache.put("RSSBUS.FORMATTERS.ASIN", AsinFunction.class);
                    cache.put("RSSBUS.FORMATTERS.ATAN", AtanFunction.class);
                    cache.put("RSSBUS.FORMATTERS.ATN2", Atan2Function.class);
                    // A key's suffix need not match its class name: CEILING2 maps to
                    // CeilingFunction3. Keep each key paired with the exact class listed when
                    // adding or changing entries.
                    cache.put("RSSBUS.FORMATTERS.CEILING2", CeilingFunction3.class);
                    cache.put("RSSBUS.FORMATTERS.CHAR2", CharFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.CHARINDEX", CharIndexFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.CONCAT", ConcatFunction.class);
                    cache.put("RSSBUS.FORMATTERS.CONTAINS2", ContainsFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.COS", CosFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.COT", CotFunction.class);
                    cache.put("RSSBUS.FORMATTERS.CURRENT_DATE", CurrentDateFunction.class);
                    cache.put("RSSBUS.FORMATTERS.CURRENT_TIMESTAMP", CurrentTimestampFunction.class);
                    cache.put("RSSBUS.FORMATTERS.DATEADD2", DateAddFunction.class);
                    cache.put("RSSBUS.FORMATTERS.DATEDIFF2", DateDiffFunction.class);
                    cache.put("RSSBUS.FORMATTERS.DATEFROMPARTS", DateFromPartsFunction.class);
                    cache.put("RSSBUS.FORMATTERS.DATENAME", DateNameFunction.class);
                    cache.put("RSSBUS.FORMATTERS.DATEPART", DatePartFunction.class);
                    cache.put("RSSBUS.FORMATTERS.DATETIME2FROMPARTS", DateTime2FromPartsFunction.class);
                    cache.put("RSSBUS.FORMATTERS.DATETIMEFROMPARTS", DateTimeFromPartsFunction.class);
                    cache.put("RSSBUS.FORMATTERS.DAY2", DayFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.DEGREES", DegreesFunction.class);
                    cache.put("RSSBUS.FORMATTERS.EOMONTH", EomonthFunction.class);
                    cache.put("RSSBUS.FORMATTERS.ENDSWITH2", EndsWithFunction3.class);
                    cache.put("RSSBUS.FORMATTERS.EXP", ExpFunction.class);
                    cache.put("RSSBUS.FORMATTERS.EXPR2", ExprFunction.class);
                    cache.put("RSSBUS.FORMATTERS.FLOOR2", FloorFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.FORMAT", FormatFunction.class);
                    cache.put("RSSBUS.FORMATTERS.GETDATE", GetDateFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.GETUTCDATE", CurrentUtcDateFunction.class);
                    cache.put("RSSBUS.FORMATTERS.INDEXOF", IndexOfFunction.class);
                    cache.put("RSSBUS.FORMATTERS.ISDATE", IsDateFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.ISNULL", IsNullFunction.class);
                    cache.put("RSSBUS.FORMATTERS.JSON_EXTRACT", JsonExtractFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.LEFT", LeftFunction.class);
                    cache.put("RSSBUS.FORMATTERS.LEN", LenFunction.class);
                    cache.put("RSSBUS.FORMATTERS.LOG", LogFunction.class);
                    cache.put("RSSBUS.FORMATTERS.LOG10", Log10Function.class);
                    cache.put("RSSBUS.FORMATTERS.LOWER", LowerFunction.class);
                    cache.put("RSSBUS.FORMATTERS.LTRIM", LtrimFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.MONTH2", MonthFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.NCHAR", NCharFunction.class);
                    cache.put("RSSBUS.FORMATTERS.PATINDEX", PatIndexFunction.class);
                    cache.put("RSSBUS.FORMATTERS.PI", Pi.class);
                    cache.put("RSSBUS.FORMATTERS.POWER", PowerFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.QUOTENAME", QuotenameFunction.class);
                    cache.put("RSSBUS.FORMATTERS.RADIANS", RadiansFunction.class);
                    cache.put("RSSBUS.FORMATTERS.RAND2", RandFunction.class);
                    cache.put("RSSBUS.FORMATTERS.REPLACE2", ReplaceFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.REPLICATE", ReplicateFunction.class);
                    cache.put("RSSBUS.FORMATTERS.REVERSE", ReverseFunction.class);
                    cache.put("RSSBUS.FORMATTERS.RIGHT", RightFunction.class);
                    cache.put("RSSBUS.FORMATTERS.ROUND2", Round.class);
                    cache.put("RSSBUS.FORMATTERS.RTRIM", RtrimFunction.class);
                    cache.put("RSSBUS.FORMATTERS.SIGN", SignFunction.class);
                    cache.put("RSSBUS.FORMATTERS.SIN", SinFunction.class);
                    cache.put("RSSBUS.FORMATTERS.SMALLDATETIMEFROMPARTS", SmallDateTimeFunction.class);
                    cache.put("RSSBUS.FORMATTERS.SOUNDEX", SoundexFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.SPACE", SpaceFunction2.class);
                    cache.put("RSSBUS.FORMATTERS.SQRT2", SqrtFunction.class);
                    cache.put("RSSBUS.FORMATTERS.SQUARE", SquareFunction.class);
                    cache.put("RSSBUS.FORMATTERS.STARTSWITH2", StartsWithFunction.class);
                    cache.put("RSSBUS.FORMATTERS.STR", StrFunction.class);
                    cache.put("RSSBUS.FORMATTERS.STUFF", StuffFunction.class);
                    cache.put("RSSBUS.FORMATTERS.SUBSTRING2", Substring2Function.class);
                    cache.put("RSSBUS.FORMATTERS.SYSDATETIME", SysDateTimeFunctionInfo.class);
                    cache.put("RSSBUS.FORMATTERS.SYSUTCDATETIME", SysUtcDateTimeFunction.class);
                    cache.put("RSSBUS.FORMATTERS.TAN", TanFunction.class);
                    cache.put("RSSBUS.FORMATTERS.TIMEFROMPARTS", TimeFromPartsFunction.class);
                    cache.put("RSSBUS.FORMATTERS.TRIM2", TrimFunction.class);
                    cache.put("RSSBUS.FORMATTERS.TOSTRING", ToStringFunction.class);
                    cache.put("RSSBUS.FORMATTERS.UNICODE", UnicodeFunction.class);
                    cache.put("RSSBUS.FORMATTERS.UPPER", UpperFunction.class);
                    cache.put("RSSBUS.FORMATTERS.XML_EXTRACT", XmlExtractFunction.class);
                    cache.put("RSSBUS.FORMATTERS.YEAR2", YearFunction2.class);

                    // Inside the locked block, the field goes from null straight to the complete
                    // table in one assignment.
                    classCache = cache;
                }
            }
        }

        // Membership is tested first so that only names absent from this table reach the fallback
        // registry.
        if (classCache.containsKey(formatter)) {
            return classCache.get(formatter);
        }
        else {
            // For unlisted names, this returns whatever FormatterRegistry.findFormatter gives,
            // including its result for unknown names.
            return FormatterRegistry.findFormatter(formatter);
        }
    }
}
