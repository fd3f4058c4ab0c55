package JalraTor;

public class ExpFunction extends NamespaceFormatter implements SqlNameMapper {
   @Override
   public String describe() {
      return "<rsb:info title='EXP ( float_expression )' desc='Returns the exponential value of the specified float expression.'><ns prefix=SqlMath        name=http://www.rssbus.com/formatters/string /><input name='float_expression' desc='The float expression.' required='true' /><output desc='The exponential value of float_expression.' xs:type='double'/></rsb:info>";
   }

   @Override
   public String format3(String[] args) throws ConnectorException {
      if (args.length != 1) {
         throw ErrorFactory4.create("EXP", "You must set one parameter.", new Object[0]);
      }
      double[] value = new double[1];
      if (!NumberUtils.tryParseDouble(args[0], value)) {
         NumberUtils.throwNumberCastError("EXP", args[0]);
      }
      return Math.exp(value[0]) + "";
   }
}
