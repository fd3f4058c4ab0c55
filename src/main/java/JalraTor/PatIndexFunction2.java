/*
 * Implements PATINDEX. A pattern with a leading and/or trailing % is turned into a regular
 * expression, and the result is the 1-based position of its first match in the second argument, or
 * 0 when it does not match.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatIndexFunction2
  extends BaseFunction
    {
    public PatIndexFunction2()
      {
      super( "PATINDEX", 4, 1, 2 );  
      }
      
    @Override
    public Object evaluate( FunctionEvaluationContext context, Object[] args ) 
      throws Exception
      {
      checkArgCount( args );
      // A null or empty pattern gives a null result.
      if ( isNullValue( args[ 0 ] ) || ( sharedUtils.getValueAsString( args[ 0 ], null ).length() <= 0 ) )
        {
        return null;
        }
        
      String p1 = sharedUtils.getValueAsString( args[ 0 ], null );
      boolean p1WildcardBefore = false;
      boolean p1WildcardAfter = false;
      if ( p1.startsWith( "%" ) )
        {
        p1WildcardBefore = true;
        }
      if ( p1.endsWith( "%" ) )
        {
        p1WildcardAfter = true;
        }            
      String regExp = null;
      // With % at both ends, the inner text is searched unanchored. A leading % alone anchors the
      // text to the end, and a trailing % alone anchors it to the start. A pattern with no % at
      // either end returns 0 without searching.
      if ( ( p1WildcardBefore == true ) && ( p1WildcardAfter == true ) )
        {
        regExp = p1.substring( 1, ( p1.length() - 1 ) );
        }
      else if ( ( p1WildcardBefore == true ) && ( p1WildcardAfter == false ) )
        {
        regExp = p1.substring( 1 ) + "$";
        }
      else if ( ( p1WildcardBefore == false ) && ( p1WildcardAfter == true ) )
        {
        regExp = "^" + p1.substring( 0, ( p1.length() -1 ) );
        }
      else
        {
        return 0;
        }
              
      //build regex
      StringBuffer regexBuff = new StringBuffer();
      for ( int i = 0; i < regExp.length(); i++ )
        {
        char c = regExp.charAt( i );
        if ( c == '_' )
          {
          regexBuff.append( ".+" );
          }
        else
          {
          regexBuff.append( c );
          }
        }
      
      Pattern pattern = Pattern.compile( regexBuff.toString() );
      Matcher matcher = pattern.matcher( sharedUtils.getValueAsString( args[ 1 ], null) );
      if ( matcher.find() )
        {
        // Matcher offsets are 0-based, hence the +1. Example: pattern %lo% against hello gives the
        // regex lo, which matches at index 3, so 4 is returned.
        return matcher.start() + 1;
        }
      return 0;
      }
    }
