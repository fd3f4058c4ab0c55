package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * Masks a portion of a given string with a given masking character.
 *
 * The optional third and fourth arguments give the number of leading and
 * trailing characters that stay unmasked. For example:
 * <pre>
 * SELECT MASK('mystring','x');
 * </pre>
 * <pre>
 * Column1
 * --------
 * xxxxxxxx
 * </pre>
 */
public class MaskFunction extends BaseFunction {

  public MaskFunction() {
    // Takes between 2 and 4 arguments.
    super("MASK", 12, 2, 4);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    checkArgCount(args);

    // A NULL, empty input or empty mask character returns NULL instead of masking.
    if (isNullValue(args[0]) || isNullValue(args[1])) {
      return null;
    }

    String input = sharedUtils.getValueAsString(args[0], null);
    if (StringUtils3.isNullOrEmpty(input)) {
      return null;
    }

    String maskCharacter = sharedUtils.getValueAsString(args[1], null);
    if (StringUtils3.isNullOrEmpty(maskCharacter)) {
      return null;
    }

    if (maskCharacter.length() > 1) {
      throw ErrorFactory4.create("Function", ErrorFactory4.localize("The value for mask_character must be a single character"), new Object[0]);
    }

    int start = 0;
    if (args.length > 2) {
      start = sharedUtils.getValueAsInt(args[2], 0);
      if (start < 0) {
        throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("You must provide a positive number for {0} index.", new Object[] { "start" }), new Object[0]);
      }
    }

    int end = 0;
    if (args.length > 3) {
      end = sharedUtils.getValueAsInt(args[3], 0);
      if (end < 0) {
        throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("You must provide a positive number for {0} index.", new Object[] { "end" }), new Object[0]);
      }
    }

    final int length = input.length();
    // For example, "mystring" with start 2 and end 3 gives 8-3-2 = 3 masked characters, so the
    // result is "myxxxing".
    final int maskedLength = length - end - start;
    // When start and end together cover the whole string, it comes back unchanged, which also
    // keeps substring within bounds.
    if (maskedLength < 1) {
      // nothing to mask
      return input;
    }

    StringBuilder sb = new StringBuilder(input.substring(0, start));
    for (int i = 0; i < maskedLength; ++i) {
      sb.append(maskCharacter);
    }
    if (end > 0) {
      sb.append(input.substring(input.length() - end));
    }
    return sb.toString();
  }
}
