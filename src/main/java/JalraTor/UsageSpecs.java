package JalraTor;

import java.util.Vector;

/**
 * Reads a usage mask such as [,M][#][@*2][;1:6] into one UsageSpec per bracket, in position order.
 */
class UsageSpecs
{
  private static final String DIRECTIVES = "#-@.$&!";

  public static Vector parse(String mask)
  {
    Vector result = new Vector();
    int i = 0;
    while ((i = mask.indexOf('[', i)) >= 0)
    {
      int end = mask.indexOf(']', i);
      if (end < 0)
      {
        throw new ProtocolException(1000, "Unterminated usage mask: " + mask);
      }
      result.add(parseOne(mask.substring(i + 1, end)));
      i = end + 1;
    }
    return result;
  }

  private static UsageSpec parseOne(String text)
  {
    UsageSpec spec = new UsageSpec();
    String[] fields = ByteUtil.split(text, ",", true, false);
    String head = fields.length > 0 ? fields[0] : "";
    if (head.length() > 0 && DIRECTIVES.indexOf(head.charAt(0)) >= 0)
    {
      spec.setDirective(head.charAt(0));
      head = head.substring(1);
    }
    int semi = head.indexOf(';');
    if (semi >= 0)
    {
      int[] len = SefEntryParser.parseLengths(head.substring(semi + 1), -2);
      spec.setLength(len[0], len[1], len[2]);
      head = head.substring(0, semi);
    }
    int star = head.indexOf('*');
    if (star >= 0)
    {
      spec.setCompositeIndex(SefEntryParser.parseNumber(head.substring(star + 1), 0));
    }
    if (fields.length > 1 && fields[1].length() > 0)
    {
      spec.setRequirement(Character.toUpperCase(fields[1].charAt(0)));
    }
    return spec;
  }
}
