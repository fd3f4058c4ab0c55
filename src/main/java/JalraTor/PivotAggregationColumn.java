/*
 * Gathers values for a pivot, keeping for each group a NodeMap from a property selector to the
 * values collected for that property. createAggregator hands out a PivotAggregator, getAccumulator
 * seeds an empty map for a new slot, and computeValue adds each incoming property and value pair
 * to that map.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlFormulaColumn;

class PivotAggregationColumn extends AggregateFormulaColumn {
    public static final String PIVOT_AGGREGATION = "_@@@PIVOT_AGGREGATION@@@_";
    public static final String PIVOT_COUNT_AGGREGATION = "_@@@PIVOT_COUNT_AGGREGATION@@@_";

    public PivotAggregationColumn(SqlFormulaColumn column, ExprNode expr) {
        super(column, expr);
    }
    
    @Override
    protected Aggregator createAggregator(ChannelAccess id, ExecutionContext context) throws Exception {
        return new PivotAggregator(this, id.getColumnInfo(-1, 1), context);
    }

    class PivotAggregator extends Aggregator {
        public PivotAggregator(final PivotAggregationColumn instanceField, final ColumnInfo columnInfo, final ExecutionContext context) {
            super(instanceField, columnInfo, context);
        }

        @Override
        protected ResettableCounter getAccumulator(ValueList list, final int index, final boolean isEmptyInput) {
            ResettableCounter result = super.getAccumulator(list, index, isEmptyInput);

            // When the accumulator slot is absent, a fresh map is started so computeValue always
            // finds a NodeMap.
            if (list.size() <= index) {
                result.setValue(new NodeMap(this.getColumnInfo()));
            }

            return result;
        }

        @Override
        protected Value computeValue(ResettableCounter argument, Value value) throws Exception {
            // Each input is a two-item list, with the property in slot 0 and its value in slot 1;
            // the selector built from the property is the map key.
            ValueList list = (ValueList)value;
            Value property = list.get(0);
            Value propertyValue = list.get(1);
            NodeSelector nameTest = PivotResultSet.selectorFor(property);
            NodeMap valuesByName = (NodeMap)argument.getValue();
            ItemContainer2 existingValue = valuesByName.lookup(nameTest);
            // The first value seen for a selector creates its FlagRecord and stores it, so later
            // values found under the same key are added to that record.
            if (existingValue == null) {
                existingValue = new FlagRecord(0, true, nameTest);
                valuesByName.store(nameTest, existingValue);
            }
            existingValue.addItem(propertyValue);
            // Returns the same accumulator, whose map has been updated in place.
            return argument;
        }
    }
}
