/*
 * Holds a value together with a parameter slot id, which is -99 when none is given; copyWithSlot
 * builds a new instance with the same value under another slot and requires that value to be
 * non-null.
 */
package JalraTor;

public class DoubleValue
    extends ColumnTypes
    implements Value {
  private int paramID;

  public DoubleValue(Object value) {
    this(value, -99, false);
  }

  public DoubleValue(Object value, int paramID, boolean isSetAsParameter) {
    super(value, isSetAsParameter);

    this.paramID = paramID;
  }

  @Override
  public int getParamID() {
    return paramID;
  }

  protected DoubleValue copyWithSlot(int paramID, boolean isSetAsParameter) {
    Assertions.assertTrueWithMessage(!isNull(),
                                     "When copied, the value must be not null");
    return new DoubleValue(getValue(), paramID, isSetAsParameter);
  }
}
