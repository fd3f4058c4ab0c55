/*
 * Formatter for RAND: with no parameters it returns the unseeded random value from NumberUtils as
 * text, otherwise it parses the first parameter as an integer seed and returns the seeded value;
 * any parameters after the first are ignored.
 */
package JalraTor;

public class RandFunction extends NamespaceFormatter implements SqlNameMapper {

  @Override
  public String describe() {
    return "<rsb:info title='RAND ( [ integer_seed ] )' desc='Returns a pseudorandom float value from 0 through 1, exclusive.'><ns prefix=SqlMath        name=http://www.rssbus.com/formatters/string /><input name='seed' desc='The optional integer expression that specifies the seed value. If seed is not specified, a seed value at random will be assigned.' /><output desc='The random number generated.' xs:type='double'/></rsb:info>";
  }


  @Override
  public String format3(String[] parameter) throws ConnectorException {
    if (parameter.length == 0)
      return "" + NumberUtils.randomValue();

    // One-slot array that tryParseInt fills with the parsed seed.
    int[] seed = new int[1];
    if (!NumberUtils.tryParseInt(parameter[0], seed)) {
      NumberUtils.throwIntegerCastError("RAND", parameter[0]);
    }
    return "" + NumberUtils.randomValueSeeded(seed[0]);
  }
}
