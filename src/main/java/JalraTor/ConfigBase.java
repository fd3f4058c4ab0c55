package JalraTor;

/**
 * A named configuration entry with a text value and a display label.
 */
public class ConfigBase implements Cloneable {
	protected String name;
	protected String labelText;
	protected String valueText;

	public ConfigBase(String name, String label, String value) {
		this.name = name;
		this.labelText = label;
		this.valueText = value;
	}

	public String getValueText() {
		return valueText;
	}

	public void setValueText(String value) {
		valueText = value;
	}

	public String getLabelText() {
		return labelText;
	}

	public void setLabelText(String label) {
		labelText = label;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
