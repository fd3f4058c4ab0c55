package JalraTor;

/**
 * This class is just a parsing of an order by item.
 *
 */
public class OrderByItem {

	private String name;

	private boolean ascending;

	/**
	 * To parse a spec.
	 */
	public OrderByItem(String spec) {
		// A null or empty spec leaves name null and ascending false.
		if (!StringUtils3.isNullOrEmpty(spec)) {
			// Only the first two space-separated tokens are used; an unrecognised direction means
			// ascending.
			String[] parts = spec.split(" ");
			if (parts.length == 1) {
				name = parts[0];
				ascending = true;
			} else {
				name = parts[0];
				String asc = parts[1];
				if (asc.equalsIgnoreCase("ASC")) {
					ascending = true;
				} else if (asc.equalsIgnoreCase("DESC")) {
					ascending = false;
				} else {
					// just default to ascending.
					ascending = true;
				}
			}
		}
	}

	/**
	 * Will not do any parsing on the string, simply called to copy a string it
	 * already knows to be parsed.
	 */
	public OrderByItem(String name, boolean ascending) {
		this.name = name;
		this.ascending = ascending;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the ascending
	 */
	public boolean isAscending() {
		return ascending;
	}

}
