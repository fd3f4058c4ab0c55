/*
 * Accumulates batch outcomes: merge appends another result's per-row counts after the rows already
 * held and adds its success and error totals. rowCounts grows by doubling as needed.
 */
package JalraTor;

public class BatchResult 
{
  public int successCount = 0;
  public int errorCount = 0;
  public Exception lastError;
  public int[] rowCounts;


public void merge(BatchResult toMerge)
{
	ensureCapacity(toMerge.successCount + toMerge.errorCount);
	if (toMerge.rowCounts != null)
		System.arraycopy(toMerge.rowCounts, 0, this.rowCounts, this.successCount + errorCount,
				toMerge.successCount + toMerge.errorCount);
	else
	{
		for (int i = 0; i < toMerge.successCount; i++)
			rowCounts[this.successCount + errorCount + i] = 1;
	}
	this.successCount += toMerge.successCount;
	this.errorCount += toMerge.errorCount;
	if (toMerge.lastError != null)
		lastError = toMerge.lastError;

}

private void ensureCapacity(int minCapacity) 
{
	if (rowCounts == null)
		rowCounts = new int[1024];

	// Doubles from 1024 until the array holds the used rows plus minCapacity; e.g. 1000 used plus
	// 100 new grows 1024 to 2048. A doubling that overflows is clamped to Integer.MAX_VALUE.
	while (rowCounts.length < minCapacity + this.successCount + this.errorCount) 
	{
		if (rowCounts.length == Integer.MAX_VALUE)
			return;

		int newCap = rowCounts.length << 1;
		if (newCap < 0)
			newCap = Integer.MAX_VALUE;

		int[] newData = new int[newCap];
		System.arraycopy(rowCounts, 0, newData, 0, this.successCount + this.errorCount);
		rowCounts = newData;
	}
}
}
