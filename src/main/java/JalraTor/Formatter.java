package JalraTor;

/**
 * Replicates a string: the first value repeated as many times as the second gives, e.g. "0" and
 * "3" give "000".
 */
public class Formatter extends NamespaceFormatter {

  @Override
  public String format3(String[] args) throws ConnectorException {
    if (args.length != 2) {
      throw ErrorFactory4.create(StringUtils3.nameOf(this), "You must set two parameters.");
    }

    if (args[0] == null) return "";

    int count = 0;

    // A non-numeric count leaves count at zero, so the result is empty rather than an error.
    try {
      count = Integer.parseInt(args[1]);
    } catch (Exception e) {}

    StringBuilder result = new StringBuilder();
    for (; count > 0; --count) {
      result.append(args[0]);
    }
    return result.toString();
  }
}
