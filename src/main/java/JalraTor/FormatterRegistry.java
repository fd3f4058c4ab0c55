/*
 * Maps fully qualified, upper-case formatter names such as RSSBUS.FORMATTERS.TRIM to the classes
 * that implement them. The first call to findFormatter builds the table lazily. It runs under a
 * lock with a second null check, so that concurrent first callers build it once, and then keeps it
 * in a static field shared by every later caller. Lookups return the Class object itself and leave
 * creating an instance to the caller; a name not in the table gives null.
 */
package JalraTor;

import java.util.Hashtable;

/**
 * Has only static members, so all callers in the process share one table; nothing in the class
 * adds, removes or replaces entries once the table has been assigned.
 */
public class FormatterRegistry {
   /**
    * Stays null until the first findFormatter call and then refers to the completed table; a null
    * value is what tells findFormatter that it must still build it.
    */
   private static Hashtable<String, Class> formatters = null;
   /**
    * Private monitor used only while building the table, so code outside this class cannot
    * synchronize on it and hold up construction.
    */
   private static Object lock = new Object();

   /**
    * Matches name exactly and case-sensitively against the keys below, so RSSBUS.FORMATTERS.TRIM
    * yields TrimFormatter.class while rssbus.formatters.trim, or TRIM alone, does not match. A
    * null name makes Hashtable.containsKey throw NullPointerException.
    */
   public static Class findFormatter(String name) {
      // Fast path: once the table exists, lookups skip the lock and go straight to the read at the
      // end.
      if (formatters == null) {
         // Makes first callers take turns; a thread that arrives while another is building waits
         // here and then runs the second check.
         synchronized(lock) {
            // Checked again under the lock because another thread may have built and assigned the
            // table while this one waited; without this check the table would be rebuilt and
            // reassigned.
            if (formatters == null) {
               // Entries go into a local table first and the shared field is assigned only after
               // the last put, so the field goes from null directly to the full map rather than to
               // a partly filled one.
               Hashtable table = new Hashtable<>();
               // Keys are written in full with the RSSBUS.FORMATTERS. prefix and in upper case,
               // and a new formatter must be added in that form. Putting a key that already exists
               // silently replaces the earlier class. The order of the puts has no effect on
               // lookup, since Hashtable does not keep insertion order.
               table.put("RSSBUS.FORMATTERS.ABS", AbsFunction.class);
               table.put("RSSBUS.FORMATTERS.ADD", AddFormatter.class);
               table.put("RSSBUS.FORMATTERS.ADDSTYLE", StyleFormatter.class);
               table.put("RSSBUS.FORMATTERS.ALLOWNULL", AllowNullFunction.class);
               table.put("RSSBUS.FORMATTERS.AND", AndFunction.class);
               // Each of the eight ARRAY keys from here down maps to its own class, so these names
               // resolve independently of one another.
               table.put("RSSBUS.FORMATTERS.ARRAYAVERAGE", ArrayAverageFormatter.class);
               table.put("RSSBUS.FORMATTERS.ARRAYFIND", ArrayFindFormatter.class);
               table.put("RSSBUS.FORMATTERS.ARRAYMAX", RssbusArrayMaxFunction.class);
               table.put("RSSBUS.FORMATTERS.ARRAYMEAN", DefaultArchiveWriter.class);
               table.put("RSSBUS.FORMATTERS.ARRAYMEDIAN", ArrayMedianFunction.class);
               table.put("RSSBUS.FORMATTERS.ARRAYMIN", ArrayMinFunction.class);
               table.put("RSSBUS.FORMATTERS.ARRAYMODE", ArrayModeFormatter.class);
               table.put("RSSBUS.FORMATTERS.ARRAYSUM", ArraySumFormatter.class);
               table.put("RSSBUS.FORMATTERS.AZURELINK", AzureLinkFormatter.class);
               table.put("RSSBUS.FORMATTERS.BASE64DECODE", Base64DecodeFormatter.class);
               table.put("RSSBUS.FORMATTERS.BASE64ENCODE", Base64Formatter.class);
               table.put("RSSBUS.FORMATTERS.CAPITALIZE", CapitalizeFormatter.class);
               table.put("RSSBUS.FORMATTERS.CAPITALIZEALL", CapitalizeAllFormatter.class);
               table.put("RSSBUS.FORMATTERS.CEILING", CeilingFunction2.class);
               table.put("RSSBUS.FORMATTERS.CENTER", CenterFunction.class);
               table.put("RSSBUS.FORMATTERS.CHECKSUM", Gs1Checksum.class);
               table.put("RSSBUS.FORMATTERS.COMPARE", DateCompareFunction.class);
               table.put("RSSBUS.FORMATTERS.CONTAINS", ContainsFunction.class);
               table.put("RSSBUS.FORMATTERS.COUNT", CountFormatter.class);
               table.put("RSSBUS.FORMATTERS.CSVESCAPE", CsvEscapeFormatter.class);
               table.put("RSSBUS.FORMATTERS.CURRENCY", CurrencyFunction.class);
               table.put("RSSBUS.FORMATTERS.DATE", ServletBridge.class);
               table.put("RSSBUS.FORMATTERS.DATEADD", DateAddFormatter.class);
               table.put("RSSBUS.FORMATTERS.DATEDIFF", DateDiffFunction.class);
               table.put("RSSBUS.FORMATTERS.DAY", DayFunction.class);
               table.put("RSSBUS.FORMATTERS.DAYOFWEEK", DayOfWeekFunction2.class);
               table.put("RSSBUS.FORMATTERS.DAYOFYEAR", DayOfYearFunction2.class);
               table.put("RSSBUS.FORMATTERS.DECIMAL", DecimalFormatter.class);
               table.put("RSSBUS.FORMATTERS.DEF", DefFunction.class);
               table.put("RSSBUS.FORMATTERS.DIRECTORY", OcspRequestorDefault.class);
               table.put("RSSBUS.FORMATTERS.DIREXISTS", DirExistsFunction.class);
               // DIV and DIVIDE are distinct keys bound to distinct classes, so they do not share
               // one implementation; changing one class leaves the other key's result as it is.
               table.put("RSSBUS.FORMATTERS.DIV", DivFormatter.class);
               table.put("RSSBUS.FORMATTERS.DIVIDE", DivideFormatter.class);
               table.put("RSSBUS.FORMATTERS.EMPTY", EmptyDefaultFormatter.class);
               table.put("RSSBUS.FORMATTERS.ENDSWITH", SuffixMatcher.class);
               table.put("RSSBUS.FORMATTERS.EQUALS", ArrayCompareFormatter.class);
               table.put("RSSBUS.FORMATTERS.ESCAPECHARACTER", ReplaceEscapeFunction.class);
               table.put("RSSBUS.FORMATTERS.EXPANDTABS", ExtendTabsFunction.class);
               table.put("RSSBUS.FORMATTERS.EXPR", CalcFunction.class);
               // FILECTIME and GETFILECTIME resolve to different classes, as do the pairs
               // FILEMTIME and GETFILEMTIME, FILENAME and GETFILENAME, FILESIZE and GETFILESIZE,
               // FILEEXT and GETFILEEXT, FULLPATH and GETFULLPATH, and ROOTPATH and GETROOTPATH.
               // Editing the class behind one key of a pair does not change the other key.
               table.put("RSSBUS.FORMATTERS.FILECTIME", DateFunction.class);
               table.put("RSSBUS.FORMATTERS.FILEEXISTS", FileExistsFunction.class);
               table.put("RSSBUS.FORMATTERS.FILEEXT", OdbcDriver2.class);
               table.put("RSSBUS.FORMATTERS.FILEMTIME", FileMtimeFunction.class);
               table.put("RSSBUS.FORMATTERS.FILENAME", SqliteDataSource.class);
               table.put("RSSBUS.FORMATTERS.FILESIZE", ConnectionSettingsExt.class);
               table.put("RSSBUS.FORMATTERS.FILETIMENOW", CurrentDateFunction2.class);
               table.put("RSSBUS.FORMATTERS.FIND", SupportHelper.class);
               table.put("RSSBUS.FORMATTERS.FLATTENXML", FlattenXmlFormatter.class);
               table.put("RSSBUS.FORMATTERS.FLOOR", FloorFormatter.class);
               table.put("RSSBUS.FORMATTERS.FROMFILETIME", FileTimeFormatter.class);
               table.put("RSSBUS.FORMATTERS.FULLPATH", QueryResultWrapper.class);
               table.put("RSSBUS.FORMATTERS.GETCWD", CurrentDirectoryFunction.class);
               table.put("RSSBUS.FORMATTERS.GETDIRNAME", PathDirectoryFormatter.class);
               table.put("RSSBUS.FORMATTERS.GETFILECTIME", FileCreationTimeFunction.class);
               table.put("RSSBUS.FORMATTERS.GETFILEEXT", FileExtensionFunction.class);
               table.put("RSSBUS.FORMATTERS.GETFILEMTIME", FileLastModifiedFunction.class);
               table.put("RSSBUS.FORMATTERS.GETFILENAME", FileNameAttribute.class);
               table.put("RSSBUS.FORMATTERS.GETFILESIZE", FileSizeFormatter.class);
               table.put("RSSBUS.FORMATTERS.GETFULLPATH", GetFullPathFormatter.class);
               table.put("RSSBUS.FORMATTERS.GETLENGTH", LengthFunction.class);
               table.put("RSSBUS.FORMATTERS.GETROOTPATH", PathRootFunction.class);
               table.put("RSSBUS.FORMATTERS.GOOGLEMETER", GoogleMeterFormatter.class);
               table.put("RSSBUS.FORMATTERS.GOOGLEQRCODE", GoogleQrCodeFormatter.class);
               table.put("RSSBUS.FORMATTERS.GREATERTHAN", OdbcDriverBase.class);
               table.put("RSSBUS.FORMATTERS.GUID", GuidFormatter.class);
               table.put("RSSBUS.FORMATTERS.HIGHLIGHT", HighlightFormatter.class);
               table.put("RSSBUS.FORMATTERS.HIGHLIGHTWORD", HighlightFunction.class);
               // The four HMAC keys each have a separate class, and the MD5HASH, SHA1HASH and
               // SHA2HASH keys further down are separate entries again.
               table.put("RSSBUS.FORMATTERS.HMACMD5", HmacMd5Formatter.class);
               table.put("RSSBUS.FORMATTERS.HMACSHA1", HmacSha1Function.class);
               table.put("RSSBUS.FORMATTERS.HMACSHA256", HmacSha256Formatter.class);
               table.put("RSSBUS.FORMATTERS.HMACSHA512", HmacSha512Formatter.class);
               table.put("RSSBUS.FORMATTERS.HTMLDECODE", HtmlDecodeFunction.class);
               table.put("RSSBUS.FORMATTERS.HTMLENCODE", HtmlFormatter.class);
               table.put("RSSBUS.FORMATTERS.IFEQUAL", BreVariant.class);
               table.put("RSSBUS.FORMATTERS.IFMATCHES", AttributeMatchesFunction.class);
               table.put("RSSBUS.FORMATTERS.IFTRUE", AttributeCheckFunction.class);
               table.put("RSSBUS.FORMATTERS.IMPLODE", ImplodeFunction.class);
               table.put("RSSBUS.FORMATTERS.INSERT", StringInsertFunction.class);
               // ISALPHA, ISALPHABETIC, ISALPHANUM and ISALPHANUMERIC are four keys with four
               // different classes, so the short and long spellings do not share an
               // implementation.
               table.put("RSSBUS.FORMATTERS.ISALPHA", AlphaFormatter.class);
               table.put("RSSBUS.FORMATTERS.ISALPHABETIC", PlainWrapper.class);
               table.put("RSSBUS.FORMATTERS.ISALPHANUM", IsAlphaNumFormatter.class);
               table.put("RSSBUS.FORMATTERS.ISALPHANUMERIC", BaseFunctionAdapter.class);
               table.put("RSSBUS.FORMATTERS.ISBETWEEN", BetweenFunction.class);
               table.put("RSSBUS.FORMATTERS.ISCHILD", PathChildFormatter.class);
               table.put("RSSBUS.FORMATTERS.ISDIGIT", IsDigitFormatter.class);
               table.put("RSSBUS.FORMATTERS.ISEQUAL", IsEqualFormatter.class);
               // ISGREATER and ISLESS are separate from the GREATERTHAN and LESSTHAN keys, and
               // each of the four has its own class.
               table.put("RSSBUS.FORMATTERS.ISGREATER", GreaterThanFormatter.class);
               table.put("RSSBUS.FORMATTERS.ISLEAP", LeapYearFunction.class);
               table.put("RSSBUS.FORMATTERS.ISLESS", IsLessFormatter.class);
               table.put("RSSBUS.FORMATTERS.ISLOWER", IsLowerFormatter.class);
               table.put("RSSBUS.FORMATTERS.ISNUMERIC", IsNumericFunction.class);
               table.put("RSSBUS.FORMATTERS.ISSPACE", IsSpaceFormatter.class);
               table.put("RSSBUS.FORMATTERS.ISUPPER", IsUpperFormatter.class);
               table.put("RSSBUS.FORMATTERS.JOIN", JoinFormatter.class);
               table.put("RSSBUS.FORMATTERS.JSESCAPE", JsEscapeFormatter.class);
               table.put("RSSBUS.FORMATTERS.JSONESCAPE", JsonEscapeFormatter.class);
               table.put("RSSBUS.FORMATTERS.JUST", DefaultOptions.class);
               table.put("RSSBUS.FORMATTERS.LESSTHAN", BaseOperationAdapter.class);
               // LFIND and RFIND map to different classes, as do LJUST and RJUST, LSPLIT and
               // RSPLIT, and SUBSTRING and RSUBSTRING. The plain FIND, JUST and SPLIT keys are
               // separate entries again.
               table.put("RSSBUS.FORMATTERS.LFIND", IndexOfFunction2.class);
               table.put("RSSBUS.FORMATTERS.LJUST", LeftPadFormatter.class);
               table.put("RSSBUS.FORMATTERS.LSPLIT", TokenFormatter.class);
               table.put("RSSBUS.FORMATTERS.MATCH", RegexFunction.class);
               // MATHADD, MATHMOD and MATHSUB sit beside ADD, MODULUS and SUBTRACT as separate
               // keys with separate classes.
               table.put("RSSBUS.FORMATTERS.MATHADD", DefaultNode.class);
               table.put("RSSBUS.FORMATTERS.MATHMOD", DerivedColumnSource.class);
               // MATHPOW and POW are further pairs of distinct keys with distinct classes, as are
               // MATHROUND and ROUND.
               table.put("RSSBUS.FORMATTERS.MATHPOW", MathPowFormatter.class);
               table.put("RSSBUS.FORMATTERS.MATHROUND", MathRoundFormatter.class);
               table.put("RSSBUS.FORMATTERS.MATHSUB", PlaceholderEntry.class);
               table.put("RSSBUS.FORMATTERS.MD5HASH", Md5HashFormatter.class);
               table.put("RSSBUS.FORMATTERS.MODULUS", ModulusFormatter.class);
               table.put("RSSBUS.FORMATTERS.MONTH", MonthFunction.class);
               table.put("RSSBUS.FORMATTERS.MULTIPLY", MultiplyFormatter.class);
               table.put("RSSBUS.FORMATTERS.NOTEQUALS", AttributeNotEqualsFunction.class);
               table.put("RSSBUS.FORMATTERS.NOW", BaseStatement.class);
               table.put("RSSBUS.FORMATTERS.NOWHITESPACE", NoWhitespaceFormatter.class);
               table.put("RSSBUS.FORMATTERS.OR", BooleanOrFunction.class);
               table.put("RSSBUS.FORMATTERS.PATHCOMBINE", PathCombineFormatter.class);
               table.put("RSSBUS.FORMATTERS.PERCENTAGE", PercentageFormatter.class);
               table.put("RSSBUS.FORMATTERS.PLATFORM", PlatformFunction.class);
               table.put("RSSBUS.FORMATTERS.POW", PowerFunction.class);
               table.put("RSSBUS.FORMATTERS.PRINT", PrintFormatter.class);
               table.put("RSSBUS.FORMATTERS.PSVESCAPE", PsvEscapeFormatter.class);
               // RAND and RANDOM differ only by a suffix but are separate entries; there is no
               // prefix or partial matching, so a lookup must use the exact key.
               table.put("RSSBUS.FORMATTERS.RAND", RandFunction.class);
               table.put("RSSBUS.FORMATTERS.RANDOM", RandomIntegerFunction.class);
               table.put("RSSBUS.FORMATTERS.RANDOMTEXT", RandomTextFunction.class);
               table.put("RSSBUS.FORMATTERS.READABLESIZE", FileSizeFunction2.class);
               table.put("RSSBUS.FORMATTERS.REGEX", RegexFormatter.class);
               table.put("RSSBUS.FORMATTERS.REGEXMATCH", RegexMatchFormatter.class);
               table.put("RSSBUS.FORMATTERS.REGEXREPLACE", RegexReplaceFormatter.class);
               table.put("RSSBUS.FORMATTERS.REMOVE", RemoveFormatter.class);
               table.put("RSSBUS.FORMATTERS.REPLACE", ReplaceEngine.class);
               table.put("RSSBUS.FORMATTERS.RFIND", RFindFormatter.class);
               table.put("RSSBUS.FORMATTERS.RJUST", RightJustifyFormatter.class);
               table.put("RSSBUS.FORMATTERS.ROOTPATH", DefaultExtension.class);
               table.put("RSSBUS.FORMATTERS.ROUND", RoundFormatter.class);
               table.put("RSSBUS.FORMATTERS.RSPLIT", RSplitFunction.class);
               table.put("RSSBUS.FORMATTERS.RSUBSTRING", SubstringFunction.class);
               table.put("RSSBUS.FORMATTERS.S3LINK", S3LinkFormatter.class);
               table.put("RSSBUS.FORMATTERS.SHA1HASH", Sha1HashFormatter.class);
               table.put("RSSBUS.FORMATTERS.SHA2HASH", Sha2HashFormatter.class);
               table.put("RSSBUS.FORMATTERS.SPLIT", SplitFormatter.class);
               table.put("RSSBUS.FORMATTERS.SQLESCAPE", SqlEscapeFormatter.class);
               table.put("RSSBUS.FORMATTERS.SQRT", SqrtFormatter.class);
               table.put("RSSBUS.FORMATTERS.STARTSWITH", StartsWithFormatter.class);
               table.put("RSSBUS.FORMATTERS.STRIPHTML", HtmlStripFormatter.class);
               table.put("RSSBUS.FORMATTERS.SUBSTRING", SubstringFormatter.class);
               table.put("RSSBUS.FORMATTERS.SUBTRACT", SubtractFormatter.class);
               table.put("RSSBUS.FORMATTERS.TOALPHA", LettersOnlyFormatter.class);
               table.put("RSSBUS.FORMATTERS.TOALPHANUM", ToAlphaNumFormatter.class);
               table.put("RSSBUS.FORMATTERS.TOANCHOR", ToAnchorFormatter.class);
               table.put("RSSBUS.FORMATTERS.TOBOLD", ToBoldFormatter.class);
               table.put("RSSBUS.FORMATTERS.TODATE", ToDateFormatter.class);
               table.put("RSSBUS.FORMATTERS.TOFILENAME", ToFileNameFunction.class);
               table.put("RSSBUS.FORMATTERS.TOFILETIME", ToFileTimeFunction.class);
               table.put("RSSBUS.FORMATTERS.TOITALIC", ItalicFormatter.class);
               table.put("RSSBUS.FORMATTERS.TOLINK", ToLinkFormatter.class);
               table.put("RSSBUS.FORMATTERS.TOLOWER", LowerCaseFormatter.class);
               table.put("RSSBUS.FORMATTERS.TOMAILTO", ToMailtoFormatter.class);
               table.put("RSSBUS.FORMATTERS.TOMONTH", MonthNameFormatter.class);
               table.put("RSSBUS.FORMATTERS.TORADIX", ToRadixFormatter.class);
               table.put("RSSBUS.FORMATTERS.TOUPPER", ToUpperFunction.class);
               table.put("RSSBUS.FORMATTERS.TOUTC", UtcDateFunction.class);
               // TRIM, TRIMEND and TRIMSTART each resolve to their own class.
               table.put("RSSBUS.FORMATTERS.TRIM", TrimFormatter.class);
               table.put("RSSBUS.FORMATTERS.TRIMEND", TrimEndFormatter.class);
               table.put("RSSBUS.FORMATTERS.TRIMSTART", TrimFormatter2.class);
               table.put("RSSBUS.FORMATTERS.TRUNCATE", TruncateFormatter.class);
               table.put("RSSBUS.FORMATTERS.TSVESCAPE", TsvEscapeFormatter.class);
               table.put("RSSBUS.FORMATTERS.URLDECODE", UrlDecodeFunction.class);
               table.put("RSSBUS.FORMATTERS.URLENCODE", UrlEncodeFormatter.class);
               table.put("RSSBUS.FORMATTERS.UTCNOW", UtcNowFormatter.class);
               table.put("RSSBUS.FORMATTERS.WEEKDAY", WeekdayFormatter.class);
               table.put("RSSBUS.FORMATTERS.WORDWRAP", WordWrapFormatter.class);
               table.put("RSSBUS.FORMATTERS.XMLDECODE", XmlDecodeFormatter.class);
               table.put("RSSBUS.FORMATTERS.XMLENCODE", XmlEncodeFunction.class);
               table.put("RSSBUS.FORMATTERS.YEAR", ToYearFunction.class);
               // The only write to the shared field after its initializer. From here on, the null
               // checks above fail and no later call rebuilds the table.
               formatters = table;
            }
         }
      }

      // Two separate Hashtable calls on a table that no code here modifies after assignment, so
      // containsKey and get see the same entries.
      return formatters.containsKey(name) ? formatters.get(name) : null;
   }
}
