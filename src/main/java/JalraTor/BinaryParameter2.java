/*
 * Holds a named configuration parameter with a text value, a label and an optional byte payload;
 * the text and label accessors delegate to the base class, while the bytes live in the local data
 * field.
 */
package JalraTor;

public class BinaryParameter2 extends ConfigBase {
	protected byte[] data;

	public BinaryParameter2() {
		this("", "", "");
	}

	public BinaryParameter2(String atr) {
		this(atr, "", "");
	}

	public BinaryParameter2(String atr, String alias, String strValue) {
		super(atr, alias, strValue);
	}

	/**
	 * Uses atr as both the attribute name and the alias, and stores bytes exactly as given,
	 * without the decoding that setData applies.
	 */
	public BinaryParameter2(byte[] bytes, String atr, String strValue) {
		super(atr, atr, strValue);
		data = bytes;
	}

	public String getValue() {
		return getValueText();
	}

	public void setValue(String strValue) {
		setValueText(strValue);
	}

	public String getLabel() {
		return getLabelText();
	}

	public void setLabel(String strLabel) {
		setLabelText(strLabel);
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] bytes) {
		// Encoded input is first decoded with ByteUtil.decode(8, ...), and the stored array is the
		// result of ByteUtil.copy rather than the argument itself.
		if (ByteUtil.isEncoded(bytes))
			bytes = ByteUtil.decode(8, bytes);

		data = ByteUtil.copy(bytes);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
