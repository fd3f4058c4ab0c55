package JalraTor;

public class CharFunction2 extends NamespaceFormatter implements SqlNameMapper {
    public CharFunction2() {
    }

    @Override
    public String describe() {
        return "<rsb:info title='CHAR(integer_expression)' desc='Converts the integer ASCII code to the corresponding character.'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name='integer_expression' desc='The integer from 0 through 255.' req=true /><output desc='The character corresponding to the specified ASCII code. A value of null is returned if the integer is not in the range from 0 to 255.'/></rsb:info>";
    }

    @Override
    public String format3(String[] arg) throws ConnectorException {
        if (arg.length != 1) {
            throw new ConnectorException("CHAR", ErrorFactory4.formatMessage("You must set one parameter."));
        } else {
            if (null == arg[0]) {
                return "\u0000";
            } else {
                int iValue = -1;

                try {
                    iValue = Integer.parseInt(arg[0]);
                } catch (Exception e) {
                }

                return iValue >= 0 && iValue <= 255 ? "" + (char)iValue : null;
            }
        }
    }
}
