/*
 * Splits a string into tokens on a set of delimiter characters, with options to return single
 * delimiters as tokens, to keep empty tokens between adjacent delimiters, and to keep quoted runs
 * inside one token. hasMoreTokens stores the start of the next token in peekIndex, and
 * scanNextToken reuses that position and then clears it. reset and setInput restore the position
 * state. maxDelimiterChar lets the scans accept any character above the highest delimiter without
 * searching the delimiter string.
 */
package JalraTor;

import java.util.Enumeration;

class Tokenizer implements Enumeration
{
  private int index;
  private int peekIndex;
  private int length;
  private String input;
  private String delimiters;
  private boolean returnDelimiters;
  private boolean peekDisabled;
  private boolean quoteAware;
  private boolean skipDelimiters = true;
  /**
   * Highest character code among the delimiters, or 0 when delimiters is null; it must be
   * recomputed whenever delimiters changes.
   */
  private char maxDelimiterChar;

  /**
   * Sets whether to really skip delimeters or not
   */
  public void setSkipDelimiters(boolean skipDelimiters) {
	  this.skipDelimiters = skipDelimiters;
  }

  Tokenizer()
  {
	  reset();
  }

  /**
   * Resets tokenizer
   */
  public void reset() {
	  input="";
	  index = 0;
	  peekIndex = -1;
	  peekDisabled = false;
	  length = 0;
	  delimiters =  " \t\n\r\f";
	  returnDelimiters = false;
	  skipDelimiters = true;
	  quoteAware = false;
  }

  /**
   * Sets tokenization options
   * @param input Input string
   * @param delimeters Delimeters
   */
  public void setInput(String input, String delimeters)
  {
	  // Unlike reset, this leaves skipDelimiters and quoteAware as they were, so those options
	  // carry over to the new input.
	  this.index = 0;
	  this.peekIndex = -1;
	  this.peekDisabled = false;
	  this.input = input;
	  this.length = this.input.length();
	  this.delimiters = delimeters;
	  this.returnDelimiters = false;
	  this.computeMaxDelimiter();
  }	  

  public String nextToken()
  {
	  return scanNextToken();
  }

  private void computeMaxDelimiter()
  {
    //Calculating max delimeter symbol
	if (delimiters == null) 
	{
	  maxDelimiterChar = (char)0;
	  return;
	}
    char max = (char)0;
    for (int delim = 0; delim < delimiters.length(); ++delim)
    {	  
   	  	char delimChar = delimiters.charAt(delim);
   	  	if (max < delimChar)
		{
		  max = delimChar;
		}
    }
    maxDelimiterChar = max;
  }

  Tokenizer(String str, String delim, boolean returnDelims)
  {
	index = 0;
	peekIndex = -1;
	peekDisabled = false;
    this.input = str;
    length = str.length();
    delimiters = delim;
    returnDelimiters = returnDelims;
    computeMaxDelimiter();
    skipDelimiters = true;
	quoteAware = false;
  }

  Tokenizer(String str, String delim)
  {
    this(str, delim, false);
  }

  private int skipLeadingDelimiters(int position)
  {
    // A null delimiter set is treated as empty, so indexOf below cannot fail.
    if (delimiters == null) {
      delimiters = "";
    }
    int x = position;
    if(!skipDelimiters) 
	{
	  return x;
	}
    // When delimiters are returned as tokens, nothing is skipped, because each delimiter must come
    // back as its own token.
    while (!returnDelimiters && x < length)
	{
      char c = input.charAt(x);
      if (c > maxDelimiterChar)
	  {
		break;
	  }
	  if (delimiters.indexOf(c) < 0)
	  {
		break;
	  }
      x++;
    }
    return x;
  }	

  /**
   * Returns the index just past the matching closing quote; a backslash skips the next character.
   * An unterminated quote runs to the end of the input.
   */
  private int skipQuoted(int position)
  {
	  char quote = input.charAt(position);
	  int i = position+1;
	  while(i < length)
	  {
		  char c = input.charAt(i);
		  if(c == '\\')
		  {
			  ++i;
		  }
		  else if(c == quote)
		  {
			  return ++i;
		  }
		  ++i;
	  }
	  return i;
  }	

  private int scanTokenEnd(int position)
  {
    int consumingQuoteOrDelimeter = position;
    while (consumingQuoteOrDelimeter < length)
	{
  	  char c = input.charAt(consumingQuoteOrDelimeter);
	  if (quoteAware)
	  {
		  if (c == '"' || c == '\'')
		  {
			  // A quoted run is swallowed whole, so delimiters inside it do not split the token.
			  // For input a"b c"d e with delimiter space, the first token is a"b c"d.
			  consumingQuoteOrDelimeter = skipQuoted(consumingQuoteOrDelimeter);
			  if(consumingQuoteOrDelimeter >= length)
			  {
				  break;
			  }
			  c = input.charAt(consumingQuoteOrDelimeter);
		  }
	  }

	  if (c <= maxDelimiterChar)
      {
		if (delimiters.indexOf(c) >= 0)
		{
		  break;
		}
      }
      consumingQuoteOrDelimeter++;
    }
    // An empty span means the token starts on a delimiter; with returnDelimiters, that one
    // character becomes the token.
    if (returnDelimiters && position == consumingQuoteOrDelimeter)
	{
	  char c = input.charAt(consumingQuoteOrDelimeter);
	  if (c <= maxDelimiterChar)
	  {
		if (delimiters.indexOf(c) >= 0)
		{
		  consumingQuoteOrDelimeter++;
		}
	  }
    }
    return consumingQuoteOrDelimeter;
  }
    
  /**
   * Do we have any more tokens
   */
  public boolean hasMoreTokens()
  {
    peekIndex = skipLeadingDelimiters(index);
    return (peekIndex < length);
  }
  
  public String scanNextToken()
  {
    // A position cached by hasMoreTokens is reused so that the delimiters are not scanned twice.
    index = (peekIndex >= 0 && !peekDisabled) ? peekIndex : skipLeadingDelimiters(index);
    peekDisabled = false;
    peekIndex = -1;
    
    if (index >= length)
    {
		// An empty string, rather than an exception, signals that no tokens remain.
		return "";
    }

    int start = index;
    index = scanTokenEnd(index);

	if(!skipDelimiters)
	{
		// Advances one past the delimiter that ended the token, so adjacent delimiters yield empty
		// tokens. For "a,,b" with "," the tokens are "a", "" and "b".
		return input.substring(start, ++this.index - 1);
	}
	else
	{
		return input.substring(start, index);
	}
  }
    
  /**
   * Do we have more tokens to enumerate ?
   * @return true if more tokens are available
   */
  @Override
  public boolean hasMoreElements()
  {
    return hasMoreTokens();
  }
    

  /**
   * Get next token
   */
  @Override
  public Object nextElement()
  {
    return scanNextToken();
  }

  public void setQuoteAware(boolean aware) 
  {
    quoteAware = aware;
  }
}
