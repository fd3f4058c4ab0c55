/*
 * Turns a pattern of bracketed character sets plus an optional {n} or {min,max} count into a
 * string filter. The constructor fills the include and exclude range lists. filter keeps each
 * character that matches, puts '_' in place of the others when '_' itself matches, and stops once
 * maxCount characters are written. For example, "[a-z_]{5}" turns "Ab c" into "_b_c".
 */
package JalraTor;

import java.util.ArrayList;
import java.util.List;

class CharacterFilter {
	private int minCount = -1;
	private int maxCount = -1;
	/**
	 * These lists stay null until the parser adds a range of that kind; matches treats a null
	 * include list as admitting every character that is not excluded.
	 */
	private List<CharRange> includeRanges;
	private List<CharRange> excludeRanges;

	public CharacterFilter(String pattern) throws Exception {
		boolean inExclude = false;

		for (int i = 0; i < pattern.length(); i++) {
			char value = pattern.charAt(i);
			if ('[' == value) {
				i += 1;
				value = pattern.charAt(i);
				inExclude = false;
				// A '^' right after '[' makes every range in this set an exclusion.
				if (value == '^') {
					inExclude = true;
					i += 1;
				}
				CharRange currentRange = null;
				int state = 0;
				while (i < pattern.length()) {
					value = pattern.charAt(i);
					if (value == ']')
						break;

					// state 1 means a '-' was just read, so the next character becomes the high
					// end of the last range: "a-z" gives one range a..z, while "az" gives two
					// single-character ranges.
					if (value == '-') {
						state = 1;
					} else {
						if (state == 1) {
							if (currentRange != null) {
								currentRange.high = value;
								currentRange = null;
							}
						} else {
							currentRange = newRange(inExclude);
							currentRange.low = value;
						}
						state = 0;
					}
					i++;
				}
			} else if (value == '{') {
				int end = -1;
				// The text between the braces is split on commas; the outer loop then walks over
				// those digits without effect, since only '[' and '{' start anything.
				if ((end = pattern.indexOf('}', i + 1)) > i) {
					String lh = pattern.substring(i + 1, end);
					String[] nums = StringUtils3.split(lh, false, ',');
					if (nums.length == 1) {
						if (!StringUtils.isEmpty(nums[0])) {
							this.minCount = StringUtils3.toInt(nums[0], -1);
							this.maxCount = this.minCount;
						}
					} else if (nums.length == 2) {
						if (!StringUtils.isEmpty(nums[0]))
							this.minCount = StringUtils3.toInt(nums[0], -1);
						if (!StringUtils.isEmpty(nums[1]))
							this.maxCount = StringUtils3.toInt(nums[1], -1);
					}
				}

			}

		}
	}

	public String filter(String value) {
		StringBuilder sb = new StringBuilder();

		char seperator = 0;
		// A character that fails is replaced by '_' only when the pattern itself admits '_';
		// otherwise it is dropped.
		if (matches('_'))
			seperator = '_';
		int len = value.length();
		for (int i = 0; i < len; i++) {
			char c = value.charAt(i);
			if (matches(c))
				sb.append(c);
			else if (seperator != 0)
				sb.append(seperator);

			// When maxCount is -1 there is no limit; otherwise the output stops once maxCount
			// characters are written.
			if (maxCount >= 0 && sb.length() >= maxCount)
				break;
		}
		return sb.toString();
	}

	private boolean matches(char value) {
		// Exclusions are checked first and win over inclusions.
		boolean result = this.includeRanges != null ? false : true;
		if (this.excludeRanges != null) {
			for (CharRange e : this.excludeRanges) {
				if (e.contains(value))
					return false;
			}
		}

		if (this.includeRanges != null) {
			for (CharRange e : this.includeRanges) {
				if (e.contains(value))
					return true;
			}
		}

		return result;
	}

	private CharRange newRange(boolean inExclude) {
		CharRange range = new CharRange();
		if (inExclude) {
			if (this.excludeRanges == null)
				this.excludeRanges = new ArrayList<CharRange>();
			this.excludeRanges.add(range);
		} else {
			if (this.includeRanges == null)
				this.includeRanges = new ArrayList<CharRange>();
			this.includeRanges.add(range);
		}
		return range;
	}

	class CharRange {
		public char low = 0;
		public char high = 0;

		public CharRange() {
		}

		public boolean contains(char value) {
			// A high of 0 marks a single-character range that matches low alone.
			if (this.high == 0)
				return value == this.low;

			return value >= this.low && value <= this.high;
		}
	}
}
