/*
 * A DoubleValue with a display label whose public setValue does nothing, so the stored value
 * changes only through applyValue.
 */
package JalraTor;

public class OptionValue extends DoubleValue {
    public static OptionValue ONE = new OptionValue(1, "1");
    public static OptionValue NULL_VALUE = new OptionValue(null, "<null>");
    public static OptionValue ZERO_POSITIVE = new OptionValue(0, "0", 4, false);
    public static OptionValue ZERO_NEGATIVE = new OptionValue(0, "0", -5, false);
    private String label;

    public OptionValue(Object value, String label) {
        this(value, label, -99, false);
    }

    public OptionValue(Object value, String label, int sqlType, boolean flag) {
        super(value, sqlType, flag);
        this.label = label;
    }

    /**
     * Keeps value and label but passes getParamID() where the constructor takes sqlType, and
     * always false as the flag.
     */
    public Value copy() throws Exception {
        return new OptionValue(getValue(), this.label, getParamID(), false);
    }

    @Override
    public void setValue(Object value) {
    }

    public void applyValue(Object value) {
        super.setValue(value);
    }

    @Override
    public String toString() {
        // A null label prints as NULL_VALUE's label, "<null>".
        return this.label == null ? NULL_VALUE.toString() : this.label;
    }
}
