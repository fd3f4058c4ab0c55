/*
 * Struct-typed data value whose copy builds an empty instance and fills it with copyFrom; clone
 * returns that copy.
 */
package JalraTor;

class StructValue extends DataValue {

	protected StructValue(Object newVal) {
		super(newVal, DataValue.ValueType.Struct);
	}
	
	private StructValue(){	
	}

	@Override
	public DataValue copy() {
		StructValue sval = new StructValue();
		sval.copyFrom(this);
		return sval;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}

}
