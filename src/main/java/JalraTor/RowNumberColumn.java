package JalraTor;

import cdata.sql.ColumnInfo;

public class RowNumberColumn extends VarpAggregator {

	public RowNumberColumn(AggregateFormulaColumn formulaColumn, ColumnInfo outputInfo, ExecutionContext qc) {
		super(formulaColumn, outputInfo, qc);
	}
	

	@Override
	protected long computeDivisor(ResettableCounter counter) {
		return (counter.getCount() - 1L);
	}
}
