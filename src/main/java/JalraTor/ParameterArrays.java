/*
 * Gives a read-only view of one parameter set, holding input and output column descriptors and the
 * position passed at construction. The indexed getters check bounds and report a bad index as
 * PacketException code 3, with the index in the message.
 */
package JalraTor;

class ParameterArrays extends AbstractBulkBase {
    private ColumnDescriptor5[] inputParams;
    private ColumnDescriptor5[] outputParams;
    private int position;
    private int depth;

    public ParameterArrays(int position, ColumnDescriptor5[] inputParams, ColumnDescriptor5[] outputParams) {
        this.inputParams = inputParams;
        this.outputParams = outputParams;
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }

    public int getOutputCount() {
        return this.outputParams.length;
    }

    public int getInputCount() {
        return this.inputParams.length;
    }

    public ColumnDescriptor5 getOutputParam(int index) throws PacketException {
        // Valid indexes run from 0 to getOutputCount() - 1, so with two outputs, index 2 throws.
        if (index > -1 && index < this.getOutputCount()) {
            return this.outputParams[index];
        } else {
            throw new PacketException(3, ErrorFactory4.format("The index '{0}' is out of range.", new Object[]{Integer.valueOf(index)}));
        }
    }

    public ColumnDescriptor5 getInputParam(int index) throws PacketException {
        if (index > -1 && index < this.getInputCount()) {
            return this.inputParams[index];
        } else {
            throw new PacketException(3, ErrorFactory4.format("The index '{0}' is out of range.", new Object[]{Integer.valueOf(index)}));
        }
    }
}
