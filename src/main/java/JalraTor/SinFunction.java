package JalraTor;

public class SinFunction extends NamespaceFormatter implements SqlNameMapper {
   @Override
   public String describe() {
      return "<rsb:info title='SIN ( float_expression )' desc='Returns the trigonometric sine of the angle in radians.'><ns prefix=SqlMath        name=http://formatters.example/formatters/string /><input name='float_expression' desc='The float expression specifying the angle in radians.' required='true' /><output desc='The trigonometric sine.' xs:type='double'/></rsb:info>";
   }

   @Override
   public String format3(String[] args) throws ConnectorException {
      if (args.length != 1) {
         throw ErrorFactory4.create("SIN", "You must set one parameter.", new Object[0]);
      } else {
         // The one-element array serves as the out-parameter that tryParseDouble fills.
         double[] value = new double[1];
         if (!NumberUtils.tryParseDouble(args[0], value)) {
            NumberUtils.throwNumberCastError("SIN", args[0]);
         }

         // Concatenating with "" gives the Double.toString form, so the input "0" returns "0.0".
         return Math.sin(value[0]) + "";
      }
   }
}
