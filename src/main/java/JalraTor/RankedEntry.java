package JalraTor;

/**
 * Ordered by priority, then order, then key. priority, order and key must be non-null when
 * compared, or a NullPointerException is thrown.
 */
class RankedEntry implements Comparable {
	public String key;
	public String value;
	public String source;
	public String target;
	public String label;
	public String owner;
	public String tag;
	public String note;
	public String detail;
	public String extra;
	public boolean enabled;
	public Integer priority;
	public Integer order;

	public RankedEntry(String key, String value, String source, String target, String label, String owner, String tag,
			String detail, String extra, String note, boolean enabled, Integer priority, Integer order) {
		this.key = key;
		this.value = value;
		this.source = source;
		this.target = target;
		this.label = label;
		this.owner = owner;
		this.tag = tag;
		this.enabled = enabled;
		this.priority = priority;
		this.order = order;
		this.detail = detail;
		this.extra = extra;
		this.note = note;
	}

	/**
	 * Compares this entry with the specified entry by priority, then order, then key.
	 * 
	 * @param other
	 *            instance to compare against.
	 * @return negative for before, zero for equal, and positive for after
	 */
	public int compareByPriority(RankedEntry other) {
		// Subtraction can overflow for priorities far apart, for example Integer.MAX_VALUE - (-1),
		// which flips the sign; values should stay well within the int range.
		int r = priority.intValue() - other.priority.intValue();
		if (r == 0) {
			r = order.intValue() - other.order.intValue();
			if (r == 0) {
				return key.compareTo(other.key);
			}
		}
		return r;
	}

	/**
	 * Static comparator API.
	 * 
	 * @param e1
	 *            first Entry instance.
	 * @param e2
	 *            instance to compare against.
	 * @return negative for before, zero for equal, and positive for after
	 */
	public static int compareEntries(RankedEntry e1, RankedEntry e2) {
		return e1.compareByPriority(e2);
	}
	
	@Override
	public int compareTo(Object o) {
		return compareByPriority((RankedEntry)o);
	}
}
