package JalraTor;

import java.util.AbstractMap;
import java.util.Stack;
import java.util.Vector;

/**
 * Reads the data lines of the sections of a SEF file, one entry a line:
 * <pre>
 * .SETS   850=^[!ST,M][BEG,M][REF,,>1]{N1:200[N1,O][N3,,2]}[SE,M]
 * .SEGS   BEG=[353,M][92,M][324;1:22,M][373,M]+P0203*[,M][#]
 * .COMS   C001=[355,M][1018][649]+C0203
 * .ELMS   353=ID,2,2
 * .CODES  353=00,01,05
 * .TEXT   any key=any text
 * </pre>
 * A reference holds an optional usage mark (!$-&amp;.), the id, an optional *mask and @ordinal, an
 * optional ;min:max:scale, then the requirement and the repeat count (&gt;1 for no bound). After a
 * '+' come syntax rules (a letter of EPRCL and two digits a position); each '*' opens a usage mask.
 */
class SefEntryParser
{
  private static final String USAGE_MARKS = "!$-&.";
  private static final String RULE_TYPES = "EPRCL";

  public static SchemaDefinition parseSet(SefLine line)
  {
    SchemaDefinition set = new SchemaDefinition(line.getKey());
    String body = line.getBody();
    Stack open = new Stack();
    Stack groups = new Stack();
    open.push(set.getChildren());
    int position = 0;
    int i = 0;
    while (i < body.length())
    {
      char c = body.charAt(i);
      if (c == '[')
      {
        int end = closing(line, body, i, ']');
        ((Vector) open.peek()).add(parseSegmentRef(line, body.substring(i + 1, end), ++position));
        i = end + 1;
      }
      else if (c == '{')
      {
        int end = i + 1;
        while (end < body.length() && body.charAt(end) != '[' && body.charAt(end) != '{')
        {
          end++;
        }
        EntryList group = new EntryList();
        String head = body.substring(i + 1, end).trim();
        if (head.length() > 0 && USAGE_MARKS.indexOf(head.charAt(0)) >= 0)
        {
          head = head.substring(1);
        }
        int colon = head.indexOf(':');
        group.setName(colon < 0 ? head : head.substring(0, colon));
        if (colon >= 0)
        {
          group.setMaxOccurs(parseRepeat(head.substring(colon + 1)));
        }
        ((Vector) open.peek()).add(group);
        open.push(group.getItems());
        groups.push(group);
        i = end;
      }
      else if (c == '}')
      {
        if (groups.isEmpty())
        {
          throw line.error("'}' without a group.");
        }
        open.pop();
        ((EntryList) groups.pop()).adoptFirstItemName();
        i++;
      }
      else
      {
        // Table marks (^), position numbers and spaces between references carry nothing here.
        i++;
      }
    }
    if (!groups.isEmpty())
    {
      throw line.error("Unterminated group " + ((EntryList) groups.peek()).getName() + ".");
    }
    return set;
  }

  private static ParseCursor parseSegmentRef(SefLine line, String text, int position)
  {
    ParseCursor ref = new ParseCursor();
    String[] fields = ByteUtil.split(text, ",", true, false);
    String head = fields[0];
    if (head.length() > 0 && USAGE_MARKS.indexOf(head.charAt(0)) >= 0)
    {
      ref.setPosition(head.charAt(0));
      head = head.substring(1);
    }
    else
    {
      ref.setPosition((char) 0);
    }
    int at = head.indexOf('@');
    if (at >= 0)
    {
      position = parseNumber(head.substring(at + 1), position);
      head = head.substring(0, at);
    }
    int star = head.indexOf('*');
    if (star >= 0)
    {
      ref.setStructureIndex(parseNumber(head.substring(star + 1), 0));
      head = head.substring(0, star);
    }
    if (head.length() == 0)
    {
      throw line.error("Segment reference without a tag: [" + text + "]");
    }
    ref.setTag(head);
    ref.setName(head);
    ref.setColumn(position);
    if (fields.length > 1 && fields[1].length() > 0)
    {
      ref.setQuote(Character.toUpperCase(fields[1].charAt(0)));
    }
    if (fields.length > 2)
    {
      ref.setMaxOccurs(parseRepeat(fields[2]));
    }
    return ref;
  }

  public static RequestData parseSegment(SefLine line)
  {
    RequestData segment = new RequestData(line.getKey());
    parseBody(line, segment.getParameters(), segment.getColumns(), segment.getWarnings());
    return segment;
  }

  public static CompositeDef parseComposite(SefLine line)
  {
    CompositeDef composite = new CompositeDef(line.getKey());
    parseBody(line, composite.getObjects(), composite.getKeys(), composite.getStrings());
    return composite;
  }

  /**
   * Splits a segment or composite definition into its element references, its rules and its
   * masks; a mask is kept as text until a reference selects it.
   */
  private static void parseBody(SefLine line, Vector elements, Vector rules, Vector structures)
  {
    String body = line.getBody();
    char part = ' ';
    int start = 0;
    int depth = 0;
    for (int i = 0; i <= body.length(); i++)
    {
      char c = (i < body.length()) ? body.charAt(i) : '\0';
      if (c == '[')
      {
        depth++;
      }
      else if (c == ']')
      {
        depth--;
      }
      else if (depth == 0 && (c == '+' || c == '*' || c == '\0'))
      {
        String text = body.substring(start, i).trim();
        if (part == ' ')
        {
          parseElementRefs(line, text, elements);
        }
        else if (part == '+')
        {
          parseRules(line, text, rules);
        }
        else
        {
          structures.add(text);
        }
        part = c;
        start = i + 1;
      }
    }
    if (depth != 0)
    {
      throw line.error("Unbalanced brackets.");
    }
  }

  private static void parseElementRefs(SefLine line, String text, Vector elements)
  {
    int i = 0;
    while ((i = text.indexOf('[', i)) >= 0)
    {
      int end = closing(line, text, i, ']');
      String[] fields = ByteUtil.split(text.substring(i + 1, end), ",", true, false);
      String head = fields[0];
      int usage = 0;
      if (head.length() > 0 && USAGE_MARKS.indexOf(head.charAt(0)) >= 0)
      {
        usage = head.charAt(0);
        head = head.substring(1);
      }
      int ordinal = elements.size() + 1;
      int[] lengths = null;
      int semi = head.indexOf(';');
      if (semi >= 0)
      {
        lengths = parseLengths(head.substring(semi + 1), -1);
        head = head.substring(0, semi);
      }
      int at = head.indexOf('@');
      if (at >= 0)
      {
        ordinal = parseNumber(head.substring(at + 1), ordinal);
        head = head.substring(0, at);
      }
      if (head.length() == 0)
      {
        throw line.error("Element reference without an id.");
      }
      ElementRef ref = new ElementRef(head, ordinal);
      ref.setUsage(usage);
      if (lengths != null)
      {
        ref.setLength(lengths[0], lengths[1]);
        ref.setScale(Math.max(lengths[2], 0));
      }
      if (fields.length > 1 && fields[1].length() > 0)
      {
        ref.setQualifier(Character.toUpperCase(fields[1].charAt(0)));
      }
      if (fields.length > 2)
      {
        ref.setRepeat(parseRepeat(fields[2]));
      }
      elements.add(ref);
      i = end + 1;
    }
  }

  private static void parseRules(SefLine line, String text, Vector rules)
  {
    int i = 0;
    while (i < text.length())
    {
      int type = RULE_TYPES.indexOf(Character.toUpperCase(text.charAt(i))) + 1;
      if (type == 0)
      {
        throw line.error("Unknown syntax rule " + text.substring(i) + ".");
      }
      RuleDef rule = new RuleDef(type);
      i++;
      while (i + 1 < text.length() && Character.isDigit(text.charAt(i)) && Character.isDigit(text.charAt(i + 1)))
      {
        rule.addSubject(text.substring(i, i + 2));
        i += 2;
      }
      if (rule.getSubjectCount() == 0)
      {
        throw line.error("Syntax rule without positions.");
      }
      rules.add(rule);
    }
  }

  public static ElementDef parseElement(SefLine line)
  {
    String[] fields = ByteUtil.split(line.getBody(), ",", true, false);
    if (fields.length < 3)
    {
      throw line.error("An element needs a type, a minimum and a maximum length.");
    }
    return new ElementDef(line.getKey(), fields[0], parseNumber(fields[1], 0), parseNumber(fields[2], 0));
  }

  public static AbstractMap.SimpleEntry parseCodes(SefLine line)
  {
    CodeList codes = new CodeList();
    String[] values = ByteUtil.split(line.getBody(), ",", true, true);
    for (int i = 0; i < values.length; i++)
    {
      codes.addValue(values[i]);
    }
    return new AbstractMap.SimpleEntry(line.getKey(), codes);
  }

  /**
   * A description line of a .TEXT section, keyed by the section (0 sets, 1 segments, 2 composites,
   * 3 elements) and the id it describes.
   */
  public static AbstractMap.SimpleEntry parseText(SefLine line, int textSection)
  {
    return new AbstractMap.SimpleEntry(textSection + ":" + line.getKey(), line.getBody());
  }

  private static int closing(SefLine line, String text, int from, char close)
  {
    int end = text.indexOf(close, from);
    if (end < 0)
    {
      throw line.error("Missing '" + close + "'.");
    }
    return end;
  }

  /**
   * "&gt;1" means no upper bound (-1); an empty count means once.
   */
  static int parseRepeat(String text)
  {
    text = text.trim();
    if (text.startsWith(">"))
    {
      return -1;
    }
    return parseNumber(text, 1);
  }

  /**
   * Reads min:max:scale; a part that is missing or empty takes the given unset value.
   */
  static int[] parseLengths(String text, int unset)
  {
    int[] result = { unset, unset, unset };
    String[] parts = ByteUtil.split(text, ":", true, false);
    for (int i = 0; i < parts.length && i < 3; i++)
    {
      result[i] = parseNumber(parts[i], unset);
    }
    return result;
  }

  static int parseNumber(String text, int unset)
  {
    text = text.trim();
    if (text.length() == 0)
    {
      return unset;
    }
    try
    {
      return Integer.parseInt(text);
    }
    catch (NumberFormatException e)
    {
      throw new ProtocolException(1000, "Not a number: " + text);
    }
  }
}
