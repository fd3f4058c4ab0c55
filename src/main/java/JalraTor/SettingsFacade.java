/*
 * Wraps one ProtocolCore: property getters return the core's value, while setters and actions
 * forward to the core and rethrow any DriverException2 as EdiRuntimeException. Integer codes for
 * input format, encoding, line ending and delimiter are translated to and from fixed names through
 * the constants below. The class also implements ParserEvents and is handed to the core as its
 * event target, so events the core raises reach this object and are passed on to whichever
 * listener is set at that moment.
 */
package JalraTor;

public class SettingsFacade implements ParserEvents
{
   /**
    * Stays null if the ProtocolCore constructor throws, because the constructor discards that
    * exception.
    */
   private ProtocolCore core;
   /**
    * Optional; while null, events are received and dropped. It can be replaced at any time through
    * setEventListener.
    */
   private ParserEvents listener;

   //region Class Members

// Public Constants
public static final int FORMAT_XML_OUT = 0;
/**
 * Together with FORMAT_XML_OUT these codes (0, 1, 4) back the input-format name accessors; codes 2
 * and 3 have no name.
 */
public static final int FORMAT_JSON_OUT = 1;
public static final int FORMAT_TRADACOMS_OUT = 4;

/**
 * Same numbers as the _OUT set; the encoding name accessors translate with these.
 */
public static final int FORMAT_XML_IN = 0;
public static final int FORMAT_JSON_IN = 1;
public static final int FORMAT_TRADACOMS_IN = 4;

/**
 * Mode codes run 0 to 6 without gaps.
 */
public static final int MODE_AUTOMATIC = 0;
public static final int MODE_BINARY = 1;
public static final int MODE_BIZ_TALK = 2;
public static final int MODE_SEF = 3;
public static final int MODE_BOTS = 4;
public static final int MODE_ALTOVA = 5;
public static final int MODE_JSON = 6;

/**
 * Line-end codes 0 to 3 are the range that the delimiter and line-ending name accessors translate.
 */
public static final int LINE_END_NONE = 0;
public static final int LINE_END_CR = 1;
public static final int LINE_END_LF = 2;
public static final int LINE_END_CRLF = 3;
   //endregion

   //region Construction

public SettingsFacade()
{
   // With no event owner, the full constructor passes this object itself as the owner.
   this(null, null);
}

public SettingsFacade(ParserEvents _listener)
{
   this(_listener, null);
}

/**
 * Both shorter constructors end here; eventOwner only selects the owner object handed to the core.
 */
public SettingsFacade(ParserEvents _listener, Object eventOwner)
{
   // Initialize protocol Core
   core = null;
   listener = null;

   // Capture the event listener
   listener = _listener;

   // Initialize the new core
   try
   {
      // This facade is passed as the core's event target, which is how core events reach the
      // callbacks at the bottom of this class.
      core = new ProtocolCore(this, eventOwner == null ? this : eventOwner);
      // The flag is raised only around the default setup below and lowered after it, whether or
      // not a setter in the setup threw.
      core.initializing = true;

      // Sync default parameter values
      core.setStrictMode(false);
      // Together with the strict-mode call above, these set the starting values: validation on
      // load off, line ending NONE (code 0) and empty lines kept.
      core.setValidateOnLoad(false);
      core.setLineEndingCode(LINE_END_NONE);
      core.setSkipEmptyLines(false);
   }
   catch (DriverException2 ex)
   {
   }

   // Runs even after a setup failure, so a core that was created is not left with initializing
   // set.
   if (core != null)
      core.initializing = false;

}

   //endregion

   //region Public Methods
public void setEventListener(ParserEvents _listener)
{
      // Simply capture the given object...
      listener = _listener;
   }

/**
 * Plain getters call the core without a try/catch, so an exception from the core reaches the
 * caller unwrapped.
 */
public String getSchemaLocation()
{
      return core.getSchemaLocation();
   }

/**
 * Each setter follows one pattern: forward the value to the core and convert a DriverException2
 * into EdiRuntimeException.
 */
public void setSchemaLocation(String value)
{
      try
      {
      core.setSchemaLocation(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

  /**
   * The "rootElement" property.
   */
public String getRootElement()
{
      return core.getRootElement();
   }

public void setRootElement(String value)
{
      try
      {
      core.setRootElement(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

  /**
   * The "inputFormatCode" property.
   */
public int getInputFormatCode()
{
      return core.getInputFormatCode();
   }

public String getInputFormatName()
{
      try
      {
         // Example: code 1 returns "JSON"; code 2 matches no constant and throws, and the catch
         // below turns that into EdiRuntimeException.
         int code = getInputFormatCode();
         switch (code)
         {
            case FORMAT_XML_OUT:
               return "XML";
            case FORMAT_JSON_OUT:
               return "JSON";
            case FORMAT_TRADACOMS_OUT:
               return "TRADACOMS";
            default:
               throw new DriverException2("The Enum value '" + code + "' is invalid.");
         }
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

/**
 * If the core accepts a code other than 0, 1 or 4, getInputFormatName later throws for it.
 */
public void setInputFormatCode(int value)
{
      try
      {
      core.setInputFormatCode(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

/**
 * The match is case-insensitive, so "xml" and "Xml" are both accepted. Null or an unknown name
 * throws EdiRuntimeException.
 */
public void setInputFormatName(String value)
{
      try
      {
         // A name set here reads back in upper case: "json" stores code 1, which
         // getInputFormatName returns as "JSON".
         if (value == null)
            throw new DriverException2("The Enum string value can't be null.");
         else if (value.equalsIgnoreCase("XML"))
          setInputFormatCode(FORMAT_XML_OUT);
         else if (value.equalsIgnoreCase("JSON"))
          setInputFormatCode(FORMAT_JSON_OUT);
         else if (value.equalsIgnoreCase("TRADACOMS"))
          setInputFormatCode(FORMAT_TRADACOMS_OUT);
         else
            throw new DriverException2("The Enum string value '" + value + "' is invalid.");
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

  /**
   * The "namespaceUri" property.
   */
public String getNamespaceUri()
{
      return core.getNamespaceUri();
   }

public void setNamespaceUri(String value)
{
      try
      {
      core.setNamespaceUri(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

  /**
   * The "prefix" property.
   */
public String getPrefix()
{
      return core.getPrefix();
   }

public void setPrefix(String value)
{
      try
      {
      core.setPrefix(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

  /**
   * The "encodingCode" property.
   */
public int getEncodingCode()
{
      return core.getEncodingCode();
   }

/**
 * Uses the FORMAT_*_IN table, whose numbers equal the _OUT ones, so both name accessors give the
 * same name for the same code.
 */
public String getEncodingName()
{
      try
      {
         int code = getEncodingCode();
         switch (code)
         {
            case FORMAT_XML_IN:
               return "XML";
            case FORMAT_JSON_IN:
               return "JSON";
            case FORMAT_TRADACOMS_IN:
               return "TRADACOMS";
            default:
               throw new DriverException2("The Enum value '" + code + "' is invalid.");
         }
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

public void setEncodingCode(int value)
{
      try
      {
      core.setEncodingCode(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

/**
 * Mirror of setInputFormatName for the encoding code; null and unknown names both end as
 * EdiRuntimeException.
 */
public void setEncodingName(String value)
{
      try
      {
         if (value == null)
            throw new DriverException2("The Enum string value can't be null.");
         else if (value.equalsIgnoreCase("XML"))
          setEncodingCode(FORMAT_XML_IN);
         else if (value.equalsIgnoreCase("JSON"))
          setEncodingCode(FORMAT_JSON_IN);
         else if (value.equalsIgnoreCase("TRADACOMS"))
          setEncodingCode(FORMAT_TRADACOMS_IN);
         else
            throw new DriverException2("The Enum string value '" + value + "' is invalid.");
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

  /**
   * The "validateOnLoad" property.
   */
public boolean isValidateOnLoad()
{
      return core.isValidateOnLoad();
   }

/**
 * Starts false, because the constructor sets it during setup.
 */
public void setValidateOnLoad(boolean value)
{
      try
      {
      core.setValidateOnLoad(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

public String getTypeName()
{
      return core.getTypeName();
   }

public void setTypeName(String value)
{
      try
      {
      core.setTypeName(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

  /**
   * The "indentSize" property.
   */
public int getIndentSize()
{
      return core.getIndentSize();
   }

/**
 * Read-only here; this facade offers no setter for the indent style.
 */
public int getIndentStyle()
{
      return core.getIndentStyle();
   }

/**
 * No range check happens here; the core decides which values it accepts.
 */
public void setIndentSize(int value)
{
      try
      {
      core.setIndentSize(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

  /**
   * The "lineEndingCode" property.
   */
public int getLineEndingCode()
{
      // Starts at LINE_END_NONE (0) from the constructor, so a new facade reports "NONE" from
      // getLineEndingName if the core keeps that value.
      return core.getLineEndingCode();
   }

/**
 * The line-ending code is named with the LINE_END_ table. For example, a code of 3 returns
 * "CRLF".
 */
public String getLineEndingName()
{
      try
      {
         int code = getLineEndingCode();
         switch (code)
         {
            case LINE_END_NONE:
               return "NONE";
            case LINE_END_CR:
               return "CR";
            case LINE_END_LF:
               return "LF";
            case LINE_END_CRLF:
               return "CRLF";
            default:
               throw new DriverException2("The Enum value '" + code + "' is invalid.");
         }
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

/**
 * If the core accepts a code outside 0 to 3, getLineEndingName will later throw for it.
 */
public void setLineEndingCode(int value)
{
      try
      {
      core.setLineEndingCode(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

/**
 * Accepts "NONE", "CR", "LF" or "CRLF" in any case and stores the matching LINE_END_ value as the
 * line-ending code.
 */
public void setLineEndingName(String value)
{
      try
      {
         // Null is rejected before any comparison, so equalsIgnoreCase is never called on null;
         // e.g. "crlf" stores code 3.
         if (value == null)
            throw new DriverException2("The Enum string value can't be null.");
         else if (value.equalsIgnoreCase("NONE"))
          setLineEndingCode(LINE_END_NONE);
         else if (value.equalsIgnoreCase("CR"))
          setLineEndingCode(LINE_END_CR);
         else if (value.equalsIgnoreCase("LF"))
          setLineEndingCode(LINE_END_LF);
         else if (value.equalsIgnoreCase("CRLF"))
          setLineEndingCode(LINE_END_CRLF);
         else
            throw new DriverException2("The Enum string value '" + value + "' is invalid.");
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

  /**
   * The "delimiterCode" property.
   */
public int getDelimiterCode()
{
      // The constructor sets no delimiter code, so its starting value comes from the core.
      return core.getDelimiterCode();
   }

/**
 * Delimiter codes use the same LINE_END_ numbering, so code 2 reads as "LF" here as well; codes
 * outside 0 to 3 throw.
 */
public String getDelimiterName()
{
      try
      {
         int code = getDelimiterCode();
         switch (code)
         {
            case LINE_END_NONE:
               return "NONE";
            case LINE_END_CR:
               return "CR";
            case LINE_END_LF:
               return "LF";
            case LINE_END_CRLF:
               return "CRLF";
            default:
               throw new DriverException2("The Enum value '" + code + "' is invalid.");
         }
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

public void setDelimiterCode(int value)
{
      try
      {
      core.setDelimiterCode(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

/**
 * Accepts the same four names as setLineEndingName, case-insensitively, and stores them as the
 * delimiter code instead.
 */
public void setDelimiterName(String value)
{
      try
      {
         if (value == null)
            throw new DriverException2("The Enum string value can't be null.");
         else if (value.equalsIgnoreCase("NONE"))
          setDelimiterCode(LINE_END_NONE);
         else if (value.equalsIgnoreCase("CR"))
          setDelimiterCode(LINE_END_CR);
         else if (value.equalsIgnoreCase("LF"))
          setDelimiterCode(LINE_END_LF);
         else if (value.equalsIgnoreCase("CRLF"))
          setDelimiterCode(LINE_END_CRLF);
         else
            throw new DriverException2("The Enum string value '" + value + "' is invalid.");
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

  /**
   * The "skipEmptyLines" property.
   */
public boolean isSkipEmptyLines()
{
      return core.isSkipEmptyLines();
   }

/**
 * Starts false, because the constructor sets it during setup.
 */
public void setSkipEmptyLines(boolean value)
{
      try
      {
      core.setSkipEmptyLines(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

/**
 * Write-only through this facade; no getter for the header text is offered here.
 */
public void setHeaderText(String value)
{
      try
      {
      core.setHeaderText(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

/**
 * Calls that return a value wrap the core call in the same try/catch, so failures surface as
 * EdiRuntimeException rather than DriverException2.
 */
public String lookupValue(String keyCode)
{
      try
      {
         return core.lookupValue(keyCode);
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

public String getSourceText()
{
      try
      {
         return core.getSourceText();
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

public void setDefaultValue(String value)
{
      try
      {
      core.setDefaultValue(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

public String getText()
{
      try
      {
         return core.getText();
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

/**
 * Paths are passed through as given; this facade checks neither format nor existence.
 */
public void setTempPath(String value)
{
      try
      {
      core.setTempPath(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

public void setOutputPath(String value)
{
      try
      {
      core.setOutputPath(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

/**
 * Both stream methods pass the caller's stream straight to the core; this facade neither opens nor
 * closes it.
 */
public void setInputStream(java.io.InputStream in)
{
      try
      {
         core.setInputStream(in);
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

/**
 * Forwards to core.resetState; the listener field is left as it is.
 */
public void reset()
{
      try
      {
         core.resetState();
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

public void setTemplateName(String value)
{
      try
      {
      core.setTemplateName(value);
   }
      catch (DriverException2 ex)
   {
         throw new EdiRuntimeException(ex);
      }
   }

public void readFrom(java.io.InputStream in)
{
      try
      {
         core.readFrom(in);
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

public void writeTo(java.io.OutputStream out)
{
      try
      {
         core.writeTo(out);
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

/**
 * Events the core raises while working arrive through the callbacks below and go to whatever
 * listener is set at that moment.
 */
public void process()
{
      try
      {
         core.process();
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

public void dispose()
{
      try
      {
         // The null check covers a facade whose core could not be created in the constructor.
         if (core != null)
         {
            core.dispose();
         }
      }
      catch (DriverException2 ex)
      {
         throw new EdiRuntimeException(ex);
      }
   }

   // Event callbacks: each one is forwarded to the listener, if any.

@Override
public void onResponse(String catalogName, String schemaName, int scale, String precision)
{
      // With no listener the event is dropped; nothing is queued for a listener set later.
      if (listener != null)
      {
      listener.onResponse(catalogName, schemaName, scale, precision);
   }
   }

@Override
public void onRemove(String catalogName, String schemaName, String tableName)
{
      if (listener != null)
      {
      listener.onRemove(catalogName, schemaName, tableName);
   }
   }

@Override
public void onFlush()
{
      if (listener != null)
      {
      listener.onFlush();
   }
   }

@Override
public void onTransfer(String catalogName, String schemaName, int scale, String precision)
{
      if (listener != null)
      {
      listener.onTransfer(catalogName, schemaName, scale, precision);
   }
   }

@Override
public void onCode(int resultNumber, String responseCode)
{
      if (listener != null)
      {
      // onCode and onPair have the same parameter types as the matching ResultListener methods,
      // but this class implements ParserEvents, not ResultListener.
      listener.onCode(resultNumber, responseCode);
   }
   }

@Override
public void onPair(String name, String text)
{
      if (listener != null)
      {
      listener.onPair(name, text);
   }
   }

@Override
public void onWarning(String catalogName, String schemaName, String tableName, String sqlKeyword)
{
      if (listener != null)
      {
      listener.onWarning(catalogName, schemaName, tableName, sqlKeyword);
   }
   }

@Override
public void onUpdate(String catalogName, String schemaName, String tableName)
{
      if (listener != null)
      {
      listener.onUpdate(catalogName, schemaName, tableName);
   }
   }

@Override
public void onCommand(String queryText, String schemaName, String commandData)
{
      if (listener != null)
      {
      listener.onCommand(queryText, schemaName, commandData);
   }
   }

@Override
public void onMessage(String message)
{
      if (listener != null)
      {
      listener.onMessage(message);
   }
   }

@Override
public void onAccess(String catalogName, String schemaName, String tableName, String roleName)
{
      if (listener != null)
      {
      listener.onAccess(catalogName, schemaName, tableName, roleName);
   }
   }

/**
 * The widest callback; its eight arguments pass through unchanged and in order.
 */
@Override
public void onDetails(int result, String resultText, int count, String catalogName, String schemaName, String tableName, String columnName, int targetType)
{
      if (listener != null)
      {
      listener.onDetails(result, resultText, count, catalogName, schemaName, tableName, columnName, targetType);
   }
   }

   //endregion
}
