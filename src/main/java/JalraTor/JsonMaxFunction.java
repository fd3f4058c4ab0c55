/*
 * Computes the largest numeric value for the JSON_MAX SQL function. When the first argument is a
 * ConnectionConfig, the second argument is normalized as a JSON path. findMaxValue then walks the
 * document through that connection, expands each [x] placeholder into every array index and
 * recurses, and the result is 0 if it finds nothing numeric. Otherwise the string arguments go to
 * JsonSumFunction.selectValues, and the largest value that converts is returned as a Double, or
 * null if none is present.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.ILogger;

import java.util.Enumeration;
import java.util.Vector;

public class JsonMaxFunction
    extends BaseFunction
    {
    /** The SQL name of the function, <i>JSON_MAX</i>. */
    public static final String FUNCTION_NAME = "JSON_MAX";
    
    /** Stands for every index of an array in a JSON path. */
    public final static String PLACEHOLDER = "[x]";
    
    public JsonMaxFunction()
      {
      super( FUNCTION_NAME, 8, 1, 2 );  
      }
      
    @Override
    public Object evaluate( FunctionEvaluationContext context, Object[] args ) 
      throws Exception
      {
      // This stays null unless argument 0 is a ConnectionConfig, and that case selects the
      // document-walking branch below.
      ConnectionConfig config = null;
      checkArgCount( args );  
      String[] strings = new String[ args.length ];
      for( int i = 0; i < args.length; i++ )
        {
        Object arg = args[ i ];
        if ( ( i == 0 )&&( arg instanceof ConnectionConfig ) )
          {
          config = (ConnectionConfig)arg;
          }
        else
          {
          // When argument 0 is the config, its slot in strings stays null, and every other
          // argument becomes a string.
          strings[ i ] = sharedUtils.getValueAsString( arg, null );
          }
        }
      if ( config != null )
        {
        try
          {
          // With a single argument, the normalizer receives a null path.
          String normalizedJsonPathName = JsonCountFunction.normalizeJsonPath( strings.length > 1 ? strings[ 1 ] : null );
          return evaluateMax( config, normalizedJsonPathName );
          }
        catch ( Exception e )
          {
          // Any failure on the config branch is logged at level 3 when both a connection and a
          // logger exist, and the function returns null instead of throwing.
          IDataConnection dataConnection = context.getConnection();
          if ( dataConnection != null )
            {
            ILogger logger = dataConnection.getLogger();
            if ( logger != null )
              {
              logger.log( 3, LogCategory.FUNCTION, "{0}: {1}", FUNCTION_NAME, ExceptionText.toText( e ) );
              }
            }
          return null;  
          }
        } 
      else
        {
        Vector stringValues = JsonSumFunction.selectValues( strings );
        Double max = null;
        for( Enumeration enu = stringValues.elements(); enu.hasMoreElements(); )
          {
          String val = (String)enu.nextElement();
          // Null and empty values are skipped, so they neither count as 0 nor raise an error.
          if ( !StringUtils3.isNullOrEmpty( val ) )
            {
            try
              {
              double d = sharedUtils.getValueAsDouble( val, 0.0 );
              // The first converted value seeds max, and a later value replaces it only when it is
              // strictly greater.
              if ( max == null )
                {
                max = Double.valueOf( d );
                }
              else
                {
                if ( d > max.doubleValue() )
                  {
                  max = Double.valueOf( d );
                  }
                }
              }
            catch ( Exception e )
              {
              // A value that getValueAsDouble cannot convert is reported as a Function error that
              // names the value.
              throw ErrorFactory4.createError( "Function", ErrorFactory4.formatMessage( "The value {0} is not a numeric.", new Object[] { val } ), new Object[0] );
              }
            }
          }
        return max;  
        }
      }
      
    /**
     * Unlike the string branch, this returns 0 rather than null when findMaxValue finds no numeric
     * value.
     */
    private static double evaluateMax( ConnectionConfig conn, String jsonPathName ) 
      throws Exception
      {
      Object maxValue = findMaxValue( conn, jsonPathName );
      if ( maxValue == null )
        {
        return 0;
        }
      // If value is not a number, Java will throw an exception
      return ( ( Double) maxValue).doubleValue();
      }
      
    /**
     * Returns the largest numeric value reached by the path as a Double. It returns null when the
     * path is missing or nothing it reaches is numeric.
     */
    private static Object findMaxValue( ConnectionConfig conn, 
      String jsonPathName ) 
        throws Exception
        {
        if ( !jsonPathName.contains( PLACEHOLDER ) )
          {
          // Single array element has been selected
          if ( !conn.hasPath( jsonPathName ) )
            {
            return null;
            }
          conn.setPath( jsonPathName );
          // Text that is not numeric counts as absent rather than failing, so the caller skips it.
          if (StringUtils3.isNumber( conn.getText() ) )
            {
            return Double.valueOf( StringUtils3.parseDouble( conn.getText(), 0.0 ) );
            }
          return null;
          }
        // All array elements with placeholder "[x]" have to be processed in a loop
        Object max = null;
        int jsonPathNameLen = jsonPathName.length();
        // Only the first placeholder is expanded here. Any later placeholders stay in
        // jsonPathNameEnd and are expanded by the recursive call.
        int placeholderIdx = jsonPathName.indexOf( PLACEHOLDER );
        String jsonPathNameStart = jsonPathName.substring(0, placeholderIdx );
        // start where the placeholder ended
        String jsonPathNameEnd = jsonPathName.substring( placeholderIdx + PLACEHOLDER.length(), jsonPathNameLen );
        // Find array length for current element
        conn.setPath( jsonPathNameStart );
        // Example: for /a[x]/b where /a has 3 children, the loop visits /a[0]/b, /a[1]/b and
        // /a[2]/b.
        int arrayLen = conn.getChildCount();
        for ( int i = 0; i < arrayLen; i++ )
          {
          // Replace placeholder with actual array element index
          StringBuilder sb = new StringBuilder();
          sb.append( jsonPathNameStart );
          sb.append( "[" );
          sb.append( i );
          sb.append( "]" );
          sb.append( jsonPathNameEnd );
          // Process all sub array element recursively
          Object newValue = findMaxValue( conn, sb.toString() );
          if ( newValue == null )
            {
            continue;
            }
          if ( max == null )
            {
            max = newValue;
            }
          else if( (( Double) newValue).doubleValue() > (( Double) max).doubleValue() )
            {
            max = newValue;
            }
          }
        return max;
        }
    }
