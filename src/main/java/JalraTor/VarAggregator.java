/*
 * Differs from VarpAggregator only in its divisor, which is the count minus one; a count of 5
 * gives 4.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

public class VarAggregator extends VarpAggregator {

	public VarAggregator(AggregateFormulaColumn formulaColumn, ColumnInfo outputInfo, ExecutionContext qc) {
		super(formulaColumn, outputInfo, qc);
	}
	

	@Override
	protected long computeDivisor(ResettableCounter counter) {
		return (counter.getCount() - 1L);
	}
}
