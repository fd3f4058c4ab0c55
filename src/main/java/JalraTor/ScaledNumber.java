/*
 * Holds a decimal number as unscaled digits times ten to an exponent, with the sign kept in a
 * separate flag. It renders the number as raw digits with E±exponent, in plain form or in
 * scientific form. toBigDecimal cuts the digits down to a maximum precision, without rounding,
 * before it converts. The digit string is computed once and cached for every later call.
 */
package JalraTor;

import java.math.BigDecimal;
import java.math.BigInteger;

public class ScaledNumber {
	private BigInteger unscaledValue;
	/**
	 * The value is the unscaled digits times 10 to this power, so digits 12345 with exponent -2
	 * mean 123.45.
	 */
	private int exponent;
	/**
	 * These are selectors for format; any value other than plainFormat or scientificFormat
	 * produces the raw form.
	 */
	public static int rawFormat = 0;
	public static int plainFormat = 1;
	public static int scientificFormat = 2;
	private String digitCache;
	private boolean positive;

	public ScaledNumber(String unscaledValue, int exponent, boolean positive) {
		this(new BigInteger(unscaledValue), exponent, positive);
	}

	public ScaledNumber(BigInteger unscaledValue, int exponent, boolean positive) {
		this.unscaledValue = unscaledValue;
		this.exponent = exponent;
		this.positive = positive;
	}

	private String digits() {
		if(this.digitCache == null) {
			this.digitCache = this.unscaledValue.toString();
		}

		return this.digitCache;
	}

	public int getExponent() {
		return this.exponent;
	}

	/**
	 * Counts digit positions: for a positive exponent the appended zeros count, and for a negative
	 * one the larger of digit count and fraction length counts. For example, 123 with exponent 2
	 * gives 5, and 123 with exponent -5 (0.00123) gives 5.
	 */
	public int precision() {
		int length = this.digits().length();
		return this.exponent < 0? (-this.exponent > length? -this.exponent: length): length + this.exponent;
	}

	public boolean isPositive() {
		return this.positive;
	}

	public BigDecimal toBigDecimal(int maxPrecision) {
		// A non-positive limit gives zero; a number that already fits is parsed from its raw form
		// below.
		if(maxPrecision <= 0) {
			return BigDecimal.valueOf(0L);
		} else if(this.precision() > maxPrecision) {
			String text = this.digits();
			// position of the decimal point relative to the start of the digits
			int pointPos = text.length() + this.getExponent();
			String intPart;
			String fracPart;
			// For a value below 1, the leading fraction zeros count toward the limit. With digits
			// 12345, exponent -7 (0.0012345) and maxPrecision 4, pointPos is -2, so the fraction
			// is "00" plus "12", giving 0.0012.
			if(pointPos <= 0) {
				intPart = "0";
				if(maxPrecision <= -pointPos) {
					fracPart = "0";
				} else if(maxPrecision >= text.length() + -pointPos) {
					fracPart = this.zeros(-pointPos) + text;
				} else {
					fracPart = this.zeros(-pointPos) + text.substring(0, maxPrecision - -pointPos);
				}
			} else if(pointPos >= text.length()) {
				fracPart = "0";
				if(maxPrecision <= text.length()) {
					intPart = text.length() == maxPrecision? text: text.substring(0, maxPrecision);
				} else if(maxPrecision >= pointPos) {
					intPart = pointPos == text.length()? text: text + this.zeros(pointPos - text.length());
				} else {
					intPart = text + this.zeros(maxPrecision - text.length());
				}
			} else if(maxPrecision <= pointPos) {
				intPart = text.substring(0, pointPos == maxPrecision? pointPos: maxPrecision);
				fracPart = "0";
			} else if(maxPrecision >= text.length()) {
				intPart = text.substring(0, pointPos);
				fracPart = text.substring(pointPos, text.length());
			} else {
				intPart = text.substring(0, pointPos);
				fracPart = text.substring(pointPos, maxPrecision);
			}

			// The sign comes only from the flag; BigDecimal then parses text such as "-123.4".
			String number = (this.isPositive()? "": "-") + intPart + "." + fracPart;
			return new BigDecimal(number);
		} else {
			// The raw form, for example 12345E-2, is valid BigDecimal input.
			String plain = this.toString();
			return new BigDecimal(plain);
		}
	}

	public String format(int style) {
		String text = this.digits();
		StringBuilder plainBuilder;
		if(style == plainFormat) {
			int exp = this.exponent;
			// Trailing zeros are folded into the exponent first, so 1200 with exponent -1 becomes
			// 12 with exponent 1, which prints as 120.
			int trailing = this.countTrailingZeros(text);
			if(trailing > 0) {
				text = text.substring(0, text.length() - trailing);
				exp += trailing;
			}

			plainBuilder = new StringBuilder();
			if(exp == 0) {
				if(!this.positive) {
					plainBuilder.append("-");
				}

				plainBuilder.append(text);
			} else if(exp > 0) {
				if(!this.positive) {
					plainBuilder.append("-");
				}

				plainBuilder.append(text);
				plainBuilder.append(this.zeros(exp));
			} else {
				// A negative exponent places the point inside or before the digits. Digits 12345
				// with exponent -2 give 123.45. Digit 5 with exponent -3 gives pointPos -2, which
				// becomes 0.005.
				int pointPos = text.length() - -exp;
				if(pointPos == 0) {
					plainBuilder.insert(0, "0.");
					plainBuilder.append(text);
				} else if(pointPos > 0) {
					plainBuilder.append(text);
					plainBuilder.insert(pointPos, ".");
				} else {
					plainBuilder.append(text);
					plainBuilder.insert(0, this.zeros(-pointPos));
					plainBuilder.insert(0, "0.");
				}

				if(!this.positive) {
					plainBuilder.insert(0, "-");
				}
			}

			return plainBuilder.toString();
		} else {
			StringBuilder builder;
			if(style == scientificFormat) {
				int exp = this.exponent;
				int value = this.countTrailingZeros(text);
				if(value > 0) {
					text = text.substring(0, text.length() - value);
					exp += value;
				}

				builder = new StringBuilder();
				builder.append(text);
				// One digit stays before the point. A single digit gets ".0", so 5 prints as 5.0.
				builder.insert(1, ".");
				if(text.length() == 1) {
					builder.append("0");
				}

				if(exp >= 0) {
					// The printed exponent is the digits after the point plus the exponent. For
					// digits 12345 with exponent -2 it is 4 - 2 = 2, giving 1.2345E+2. A zero
					// result prints no suffix.
					value = text.length() - 1 + exp;
					if(value > 0) {
						builder.append("E+");
						builder.append(value);
					}
				} else {
					value = text.length() - 1 - -exp;
					if(value > 0) {
						builder.append("E+");
						builder.append(value);
					} else if(value < 0) {
						builder.append("E-");
						builder.append(-value);
					}
				}

				if(!this.positive) {
					builder.insert(0, "-");
				}

				return builder.toString();
			} else {
				builder = new StringBuilder();
				if(!this.positive) {
					builder.append("-");
				}

				// The raw form keeps trailing zeros and prints the stored exponent unchanged, for
				// example 12345E-2.
				builder.append(text);
				if(this.exponent != 0) {
					if(this.exponent > 0) {
						builder.append("E+");
						builder.append(this.exponent);
					} else {
						builder.append("E-");
						builder.append(-this.exponent);
					}
				}

				return builder.toString();
			}
		}
	}

	@Override
	public String toString() {
		return this.format(rawFormat);
	}

	/**
	 * A zero or negative count gives an empty string.
	 */
	private String zeros(int count) {
		StringBuilder builder = new StringBuilder();

		while(count-- > 0) {
			builder.append('0');
		}

		return builder.toString();
	}

	private int countTrailingZeros(String text) {
		int count = 0;

		// The scan stops at index 1, so the first two characters are never stripped; "100" counts
		// one zero and becomes "10".
		for(int pos = text.length() - 1; pos > 1 && text.charAt(pos) == 48; --pos) {
			++count;
		}

		return count;
	}
}
