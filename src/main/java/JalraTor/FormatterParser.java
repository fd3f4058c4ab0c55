/*
 * Parses text containing bracketed formatters into an ordered list of literal strings and
 * ValueFormatters, then evaluates that list at runtime against a RequestContext. The parse method
 * is a character-at-a-time state machine that handles escapes, item names, steps and parameters.
 * Names, items and each parameter are handed to nested parsers, so formatters can nest inside
 * them. The constructor runs parse and, unless the input is marked incomplete, finishParsing,
 * which checks the final state and flushes trailing text. The evaluate, evaluateWithFormatters,
 * getStaticText and validate methods then read parts, or plainText when no formatter was found.
 */
package JalraTor;

import java.util.Vector;

/**
 * Parses a string containing <ValueFormatter>s to generate actual strings.
 */
public class FormatterParser
  {

  /**
   * Only distinctness matters here, since every state is compared by equality.
   */
  private static final int STATE_ITEM = 3;
  private static final int STATE_AFTER_QUOTE = 4;
  private static final int STATE_ESCAPE = 2;
  private static final int STATE_AFTER_FORMATTER = 7;
  private static final int STATE_ATTRIBUTE = 8;
  private static final int STATE_PARAMS = 5;
  private static final int STATE_DOUBLE_QUOTED = 9;
  private static final int STATE_SINGLE_QUOTED = 6;
  private static final int STATE_TEXT = 1;
  private static final int STATE_QUOTED_ESCAPE = 10;

  /**
   * Every chunk passed to parse, concatenated; it is returned by toString and quoted in error
   * messages.
   */
  private String source = "";
  /**
   * The formatter being built between '[' and its ']'; a fresh one replaces it after each is
   * pushed to parts.
   */
  private ValueFormatter currentFormatter = null;
  /**
   * Name of the step whose parameters are being read; it is 'FUNC' when the item itself was
   * written as a call.
   */
  private String formatterName = "";
  /**
   * Parameter parsers for the current step; a new Vector is started after every step so steps
   * never share one.
   */
  private Vector parameters = new Vector();
  /**
   * Set once a '[' opens a formatter in plain text; the evaluate methods use it to choose between
   * plainText and parts.
   */
  private boolean formatted;
  /**
   * Literal Strings and ValueFormatters in source order; evaluation walks it front to back.
   */
  private Vector parts;
  /**
   * Whole unescaped text when no formatter was found; only finishParsing assigns it a real value.
   */
  private String plainText;
  /**
   * Count of unclosed '[' inside an item name, so a nested ']' closes that bracket rather than the
   * formatter.
   */
  private int bracketDepth;
  private XmlNode context;     // the context in XML where this formatter is specified
  /**
   * State to return to once an escape sequence ends.
   */
  private int savedState;
  private int state;
  /**
   * Characters of the piece being read; it becomes null after finishParsing.
   */
  private StringBuffer buffer;
  /**
   * Nesting of '(' within a parameter list, so inner commas and ')' stay part of the parameter
   * text.
   */
  private int parenDepth;

  
  public FormatterParser(String text, XmlNode context) throws ConfigurationException
    {
    this(text, context, false);
    }
  
  public FormatterParser(String text, XmlNode context, boolean incomplete) throws ConfigurationException
    {
    parts = new Vector();
    formatted = false;
    savedState = STATE_TEXT;
    state = STATE_TEXT;
    buffer = null;
    parenDepth = 0;
    bracketDepth = 0;
    plainText = "";
    this.context = context;
    plainText = "";
    buffer = new StringBuffer(text.length() + 32);

    parse(text);
    // When incomplete is true, further parse calls can append more text before the state is
    // checked; the caller runs finishParsing after the last of them.
    if (!incomplete)
      {
      finishParsing();
      }
    }

  
  /**
   * State, buffer and depth counters persist between calls, so a parser built as incomplete can
   * receive a formatter split across chunks.
   */
  public void parse(String input) throws ConfigurationException
    {
    source += input;
    // skip blank string
    if (input.length() == 0)
      {
      return;
    }

    // parse the string a character at a time.
    for (int i = 0; i < input.length(); i++)
      {

      // pull out a character.
      char c = input.charAt(i);
      // Set when a case consumed the character; otherwise the character is appended to buffer
      // below, which is how ordinary characters and unhandled specials are kept.
      boolean deferChar = false;

      // parse the character according to the current state.
      switch (c)
        {
        case '[':
          {
          // Example: 'Hi [user.name | upper]!' pushes 'Hi ', builds one formatter with name
          // 'user', item 'name' and step 'upper', then leaves '!' as trailing text.
          if (state == STATE_TEXT)
            {
            // found a formatter, push existing text onto the parts list and start the formatter.
            formatted = true;
            if (buffer.length() > 0)
              {
              parts.addElement(buffer.toString());
            }
            currentFormatter = new ValueFormatter();
            buffer.setLength(0);
            state = STATE_ATTRIBUTE;
            deferChar = true;
            }
          else if (state == STATE_ESCAPE && savedState == STATE_TEXT)
            {
            // A backslash before '[' in text yields a literal bracket instead of opening a
            // formatter.
            buffer.append('[');
            state = savedState;
            deferChar = true;
            }
          else if (state == STATE_ITEM || state == STATE_ATTRIBUTE)
            {
            // The '[' is kept so the name's own parser reads it as a formatter; '[a[b].c]' gives
            // the name 'a[b]'.
            buffer.append('[');
            bracketDepth++;
            deferChar = true;
            }
          else if (state == STATE_AFTER_FORMATTER)
            {
            // Once the item and steps have started, another '[' before ']' is rejected.
            throw new ConfigurationException("rsb:format", "Malformed formatter, formatter name must be specified. Evaluating " + source, context);
            }
          break;
          }

        case '.':
          {
          // Only the first '.' at depth 0 splits name from item; later dots stay in the item, so
          // '[a.b.c]' gives name 'a' and item 'b.c'.
          if (state == STATE_ATTRIBUTE && bracketDepth == 0)
            {
            if (buffer.length() == 0)
              {
              throw new ConfigurationException("rsb:format", "Invalid formatter, the item name is empty.", context);
            }
            else if (currentFormatter.nameExpr != null)
              {
              throw new ConfigurationException("rsb:format", "Invalid formatter", context);
            }
            currentFormatter.nameExpr = new FormatterParser(buffer.toString().trim(), context, false);
            buffer.setLength(0);
            state = STATE_ITEM;
            deferChar = true;
            }
          break;
          }

        case '"':
          {
          if (state == STATE_PARAMS)
            {
            if (parenDepth == 0)
              {
              // Text before the opening quote, such as spaces after a comma, is discarded.
              buffer.setLength(0);
              state = STATE_DOUBLE_QUOTED;
                }
            else
              {
              // Inside nested parentheses a quote is just a character of the enclosing parameter.
              buffer.append('"');
                }
            deferChar = true;
            }
          else if (state == STATE_QUOTED_ESCAPE)
            {
            buffer.append('"');
            state = savedState;
            deferChar = true;
            }
          else if (state == STATE_DOUBLE_QUOTED)
            {
            // Quoted parameters are not trimmed, and a quote of the other kind inside them stays
            // literal. The text is parsed again, so it may hold formatters and escapes.
            parameters.addElement(new FormatterParser(buffer.toString(), context, false));
            buffer.setLength(0);
            // AFTER_QUOTE allows only whitespace before the next ',' or ')'.
            state = STATE_AFTER_QUOTE;
            deferChar = true;
            }
          break;
          }

        case '\'':
          {
          if (state == STATE_PARAMS)
            {
            if (parenDepth == 0)
              {
              buffer.setLength(0);
              state = STATE_SINGLE_QUOTED;
                }
            else
              {
              buffer.append('\'');
                }
            deferChar = true;
            }
          else if (state == STATE_QUOTED_ESCAPE)
            {
            buffer.append('\'');
            state = savedState;
            deferChar = true;
            }
          else if (state == STATE_SINGLE_QUOTED)
            {
            parameters.addElement(new FormatterParser(buffer.toString(), context, false));
            buffer.setLength(0);
            state = STATE_AFTER_QUOTE;
            deferChar = true;
            }
          break;
          }

        case ',':
          {
          if (state == STATE_PARAMS)
            {
            if (parenDepth == 0)
              {
              // Each top-level comma ends one trimmed parameter, and an empty one still counts, so
              // 'f(,a)' yields '' and 'a'.
              parameters.addElement(new FormatterParser(buffer.toString().trim(), context, false));
              buffer.setLength(0);
              state = STATE_PARAMS;
            }
            else
              {
              buffer.append(',');
              }
            deferChar = true;
            }
          else if (state == STATE_AFTER_QUOTE)
            {
            if (buffer.toString().trim().length() > 0)
              {
              throw new ConfigurationException("rsb:format", "Parameter to an evaluator if quoted, should not have any other characters following it. Evaluating " + source, context);
            }
            buffer.setLength(0);
            state = STATE_PARAMS;
            deferChar = true;
          }
          break;
          }

        case '(':
          {
          if (state == STATE_AFTER_FORMATTER)
            {
            // The text since the previous '|' names the next step; for example, ' upper' becomes
            // 'upper'.
            formatterName = buffer.toString().trim();
            buffer.setLength(0);
            state = STATE_PARAMS;
            deferChar = true;
            }
          else if ((state == STATE_ITEM || state == STATE_ATTRIBUTE) && bracketDepth == 0)
            {
            if (buffer.length() == 0)
              {
              throw new ConfigurationException("rsb:format", "Invalid formatter, class and function name must be specified.", context);
            }

            String text = buffer.toString().trim();
            // A '(' directly in the item turns it into a call: the text before it becomes
            // valueExpr, mode 1 records this, and the parameters go to a step named FUNC, as in
            // '[fn(x)]'.
            currentFormatter.mode = 1;
            currentFormatter.valueExpr = new FormatterParser(text, context, false);
            buffer.setLength(0);
            formatterName = "FUNC";
            state = STATE_PARAMS;
            deferChar = true;
            }
          else if (state == STATE_PARAMS)
            {
            buffer.append('(');
            // Nested parentheses stay in the text, so 'f(g(a,b))' has the single parameter
            // 'g(a,b)'.
            parenDepth++;
            deferChar = true;
            }
          break;
          }

        case ')':
          {
          if (state == STATE_PARAMS)
            {
            if (parenDepth == 0)
              {
              String text = buffer.toString().trim();
              // An empty trailing parameter is dropped, so 'f()' has no parameters and 'f(a,)' has
              // one.
              if (text.trim().length() > 0)
                {
                parameters.addElement(new FormatterParser(text, context, false));
              }
              currentFormatter.steps.addElement(new FormatStep(formatterName, parameters, input, context));
              formatterName = "";
              parameters = new Vector();
              buffer.setLength(0);
              state = STATE_AFTER_FORMATTER;
            }
            else
              {
              parenDepth--;
              buffer.append(')');
              }
            deferChar = true;
            }
          else if (state == STATE_AFTER_QUOTE)
            {
            String formatterName = this.formatterName;
            // The last quoted parameter was already added when its quote closed, so ')' only ends
            // the step.
            currentFormatter.steps.addElement(new FormatStep(formatterName, parameters, input, context));
            this.formatterName = "";
            parameters = new Vector();
            if (buffer.toString().trim().length() > 0)
              {
              throw new ConfigurationException("rsb:format", "Parameter to an evaluator if quoted, should not have any other characters following it. Evaluating " + source, context);
            }
            buffer.setLength(0);
            state = STATE_AFTER_FORMATTER;
            deferChar = true;
            }
          break;
          }

        case '|':
          {
          if (state == STATE_ITEM || state == STATE_ATTRIBUTE)
            {
            if (bracketDepth == 0)
              {
              if (buffer.length() == 0)
                {
                throw new ConfigurationException("rsb:format", "Invalid formatter, attribute name must be specified.", context);
          }

              String text = buffer.toString().trim();
              // Without a '.', the whole text becomes the item; either way, '|' starts the list of
              // steps.
              currentFormatter.valueExpr = new FormatterParser(text, context, false);
              buffer.setLength(0);
              state = STATE_AFTER_FORMATTER;
              deferChar = true;
              }

            // append character if within square brackets.
            break;
            }
          else if (state == STATE_AFTER_FORMATTER)
            {
            String text = buffer.toString().trim();
            // A bare name between pipes is a step without parameters; after a call such as 'f(x)'
            // the buffer is empty, so no extra step is added.
            if (text.length() > 0)
              {
              currentFormatter.steps.addElement(new FormatStep(text, parameters, input, context));
              }

            parameters = new Vector();
            buffer.setLength(0);
            state = STATE_AFTER_FORMATTER;
            deferChar = true;
            }
          break;
          }
        case ']':
          {
          if (state == STATE_AFTER_FORMATTER)
            {
            String text = buffer.toString().trim();
            if (text.length() > 0)
              {
              // As with '|', a trailing bare name such as 'upper' in '[x | upper]' becomes the
              // final step.
              currentFormatter.steps.addElement(new FormatStep(text, parameters, input, context));
            }
            parts.addElement(currentFormatter);
            currentFormatter = new ValueFormatter();
            parameters = new Vector();
            buffer.setLength(0);
            state = STATE_TEXT;
            deferChar = true;
            }
          else if (state == STATE_ITEM || state == STATE_ATTRIBUTE)
            {
            if (bracketDepth == 0)
              {
              if (buffer.length() == 0)
                {
                throw new ConfigurationException("rsb:format", "Invalid formatter, attribute name must be specified.", context);
          }

              String text = buffer.toString().trim();
              currentFormatter.valueExpr = new FormatterParser(text, context, false);
              // With no '|', the formatter gets a single step built from context and input alone.
              currentFormatter.steps.addElement(new FormatStep(context, input));
              parts.addElement(currentFormatter);
              currentFormatter = new ValueFormatter();
              buffer.setLength(0);
              state = STATE_TEXT;
              }
            else
              {
              // This closes a nested bracket, and the ']' stays in the name text.
              bracketDepth--;
              buffer.append(']');
              }
            deferChar = true;
            }
          else if (state == STATE_ESCAPE && savedState == STATE_TEXT)
            {
            buffer.append(']');
            state = savedState;
            deferChar = true;
            }
          break;
          }

        case '\\':
          {
          // Escapes work only in plain text and inside quotes; anywhere else a backslash is an
          // ordinary character.
          if (state == STATE_TEXT)
            {
            savedState = state;
            state = STATE_ESCAPE;
            deferChar = true;
          }
          else if (state == STATE_DOUBLE_QUOTED || state == STATE_SINGLE_QUOTED)
            {
            savedState = state;
            state = STATE_QUOTED_ESCAPE;
            deferChar = true;
          }
          else if (state == STATE_ESCAPE)
            {
            // A doubled backslash in text gives one literal backslash.
            state = savedState;
            buffer.append('\\');
            deferChar = true;
            break;
          }
          break;
          }
        case 'r':
          {
          if (state == STATE_ESCAPE)
            {
            // The codes r, n and t become control characters only in plain text. Inside quotes
            // they fall through below with the backslash kept, and the parameter's nested parser
            // converts them.
            buffer.append('\r');
            state = savedState;
            deferChar = true;
            break;
          }
          break;
          }
        case 'n':
          {
          if (state == STATE_ESCAPE)
            {
            buffer.append('\n');
            state = savedState;
            deferChar = true;
            break;
          }
          break;
          }
        case 't':
          {
          if (state == STATE_ESCAPE)
            {
            buffer.append('\t');
            state = savedState;
            deferChar = true;
            break;
          }
          break;
          }

        default:
          {
          break;
          }
        }

      // if still in escape mode, pass thru the escape character.
      if (!deferChar)
        {
        // Any other escaped character keeps its backslash, so a backslash followed by x stays as
        // written.
        if (state == STATE_ESCAPE || state == STATE_QUOTED_ESCAPE)
          {
          buffer.append("\\" + c);
          state = savedState;
          }
        else
          {
          // append character common to all states.
          buffer.append(c);
        }
      }
    }

    }

  
  /**
   * Evaluates the string using formatters.
   * @param formatContext The context in which the formatter must be evaluated.
   * @return A String containing the evaluated results.
   * @throws ConnectorException
   */
  public String evaluateWithFormatters(RequestContext formatContext) throws ConnectorException
    {
    String value = "";
    if (!formatted)
      {
      return(value);
      }

    // Strings are appended only after the first formatter, so 'ab[x]cd' yields x's output plus
    // 'cd'; getStaticText supplies the skipped 'ab'.
    boolean isTransform = false;

    for (int i = 0; i < parts.size(); i++)
      {

      Object object = parts.elementAt(i);

      if (object instanceof String)
        {
        if (isTransform)
          {
          value += object;
        }
        }
      else
        {
        value += ((ValueFormatter)object).format(formatContext, context);
        isTransform = true;
      }
    }
    return(value);
    }

  
  /**
   * Returns the text before the first formatter.
   */
  public String getStaticText()
    {
    if (!formatted)
      {
      return(plainText);
      }

    String value = "";
    for (int i = 0; i < parts.size(); i++)
      {

      Object object = parts.elementAt(i);

      if (object instanceof String)
        {
        value += object;
        }
      else
        {
        // Stops at the first formatter, so for 'ab[x]cd' the result is 'ab'.
        break;
        }
      }

    return(value);
    }

  
  /**
   * Evaluates the string, including its formatters.
   */
  public String evaluate(RequestContext formatContext) throws ConnectorException
    {
    String value = "";
    // A null context is accepted only for plain text.
    if (formatContext == null && formatted)
      {
      throw new ConfigurationException("rsb:format", "Strings with formatters can only be evaluated at runtime.", context);
    }

    if (!formatted)
      {
      return(plainText);
      }

    for (int i = 0; i < parts.size(); i++)
      {

      Object object = parts.elementAt(i);

      if (object instanceof String)
        {
        value += object;
        }
      else
        {
        String formatted = ((ValueFormatter)object).format(formatContext, context);
        // A lone formatter with no surrounding text returns its result unchanged, even when that
        // result is null; when text surrounds it, a null result is skipped.
        if (parts.size() == 1)
          {
          value = formatted;
          }
        else if (formatted != null)
          {
          value += formatted;
          }
        }
      }

    return(value);
    }

  
  /**
   * Validates the string without actually evaluating formatter extensions.
   * @throws ConnectorException
   */
  public void validate(RequestContext formatContext) throws ConnectorException
    {
    if (formatContext == null && formatted)
      {
      throw new ConfigurationException("rsb:format", "Strings with formatters can only be validated at runtime.", context);
    }

    if (!formatted)
      {
      return;
    }

    for (int i = 0; i < parts.size(); i++)
      {

      Object object = parts.elementAt(i);

      // Literal strings need no check; only formatters are applied.
      if (object instanceof ValueFormatter)
        {
        ((ValueFormatter)object).apply(formatContext);
        }
      }
    }

  /**
   * Must follow the last parse call, because it sets buffer to null and any later non-empty input
   * would have nowhere to go.
   */
  public void finishParsing() throws ConfigurationException
    {
    // check for unclean termination of formatter.
    if (state != STATE_TEXT && state != STATE_ESCAPE)
      {
      throw new ConfigurationException("rsb:format", "Malformed formatter. Evaluating " + source, context);
      }

    // append any remaining characters in buffer to text.
    if (state == STATE_ESCAPE)
      {
      // A lone backslash at the end is kept as a literal character.
      buffer.append('\\');
    }

    // assign value to the text if it wasn't formatted.
    if (!formatted)
      {
      plainText = buffer.toString();
    }

    // push any trailing text.
    if (buffer.length() > 0)
      {
      parts.addElement(buffer.toString());
    }

    buffer = null;
    }

  
  public boolean isFormatted()
    {
    return(formatted);
    }

  @Override
  public String toString()
    {
    // Returns the raw source with its escapes and brackets, not the evaluated value.
    return(source);
    }
  
  }
