package JalraTor;

/**
 * Helper class for reporting percent completed.
 * This class is not thread-safe.  
 *
 */
class ProgressPercent {
	long total = 0;
	private int percent = -1;

	public void setTotal(long total) {
		this.total = total;
	}
	
	/**
	 * Returns -1 until a positive total and a positive current are seen, and after that the last
	 * value computed. For example, 50 of 200 gives 25. The result can exceed 100 when current is
	 * greater than total.
	 */
	int computePercent(long current) {
		if (total > 0 && current > 0) {
			// Multiplying by 100 before dividing keeps integer precision; this product overflows
			// only for values near Long.MAX_VALUE/100.
			percent = (int)( (current * 100) / total );
		}
		
		return percent;
	}

}
