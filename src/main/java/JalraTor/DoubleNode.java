/*
 * Counter node holding a Value, which onReset sets to a DoubleValue of 0, and a data object, which
 * onReset clears.
 */
package JalraTor;

public class DoubleNode extends ResettableCounter {

  Value value;

  private Object data;

  public DoubleNode() {
    super(null);
    this.reset();
  }
  
  @Override
  protected void onReset() {
    value = new DoubleValue(Double.valueOf(0d));
    setData(null);
  }

  /**
   * The copy shares the same data reference but gets a fresh DoubleValue built from this node's
   * current value.
   */
  @Override
  protected ResettableCounter newInstance() {
    DoubleNode value = new DoubleNode();

    value.setData(getData());
    value.value = new DoubleValue(this.value.getValue());

    return value;
  }

  public Value getValue() {
    return value;
  }

  public void setValue(Value newValue) {
    value = newValue;
  }

  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    this.data = data;
  }

}
