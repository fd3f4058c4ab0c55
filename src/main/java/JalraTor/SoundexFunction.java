/*
 * Computes a four-character sound code for a single value. The value is turned into an upper-cased
 * string, its first character is kept as is, and the following characters map to digits. Letters
 * without a digit are skipped, and the result is padded with '0' to four characters.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class SoundexFunction extends BaseFunction  {


	public SoundexFunction() {
		super("SOUNDEX", 12, 1, 1);
	}


	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args_) throws Exception {
		this.checkArgCount(args_);

		// Null and empty-string inputs both give "0000" without reaching charAt(0).
		if (args_[0] == null) return "0000";
		else {
			if (args_[0] instanceof String && ((String) args_[0]).length() == 0) return "0000";
			else {
				String strSrc = sharedUtils.getValueAsString(args_[0], null).toUpperCase();
				String strResult = "" + strSrc.charAt(0);
				// Every coded letter adds a digit, repeats included, and the loop stops once four
				// characters exist. For example, "MILLER" gives M, 4, 4, 6, so the result is
				// "M446".
				for (int i=  1; i < strSrc.length() && strResult.length() < 4; i++) {
					switch (strSrc.charAt(i)) {
						case 'B':
						case 'F':
						case 'P':
						case 'V':
							strResult += '1';
							break;
						case 'C':
						case 'G':
						case 'J':
						case 'K':
						case 'Q':
						case 'S':
						case 'X':
						case 'Z':
							strResult += '2';
							break;
						case 'D':
						case 'T':
							strResult += '3';
							break;
						case 'L':
							strResult += '4';
							break;
						case 'M':
						case 'N':
							strResult += '5';
							break;
						case 'R':
							strResult += '6';
							break;
						default:
							break;
					}
				}
				// Short inputs are padded. For example, "LEE" gives only "L", which becomes
				// "L000".
				while (strResult.length() < 4) {
					strResult += '0';
				}
				return strResult;
			}
		}

	}

}
