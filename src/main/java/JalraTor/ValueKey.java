/*
 * Stores a name/value pair with an integer mode, keeping the name and value in two TextBuffers.
 * The constructors that take no mode set it to 2. clone gives the copy its own buffers, so a later
 * setName or setValue on one object doesn't change the other. equals compares the raw name and
 * value contents and the mode.
 */
package JalraTor;

public class ValueKey extends ElementBase
{

	private TextBuffer nameKey = new TextBuffer();
	private TextBuffer valueKey = new TextBuffer();
	private int mode;
	
	public ValueKey() {
		super();
		this.mode = 2;
	}

	public ValueKey(String name, String value)
	{
		super();
		this.nameKey.setText(name);
		this.valueKey.setText(value);
		this.mode = 2;
	}

	public ValueKey(String name, String value, int mode)
	{
		super();
		this.nameKey.setText(name);
		this.valueKey.setText(value);
		this.mode = mode;
	}

	public String getName()
	{
		return this.nameKey.getText();
	}
	
	public void setName(String keyName)
	{
		this.nameKey.setText(keyName);
	}

	public String getValue()
	{
		return this.valueKey.getText();
	}
	
	public void setValue(String value)
	{
		this.valueKey.setText(value);
	}
	
	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		ValueKey copy = (ValueKey) super.clone();
		copy.nameKey = new TextBuffer();
		copy.nameKey.setText(this.nameKey.getText());
		copy.valueKey = new TextBuffer();
		copy.valueKey.setText(this.valueKey.getText());
		return copy;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof ValueKey) {
			ValueKey otherKey = (ValueKey) obj;
			// equalsRaw compares buffer contents rather than buffer identity, so separately built
			// keys with equal text and mode are equal.
			return otherKey.nameKey.equalsRaw(this.nameKey.getRaw())
					&& otherKey.valueKey.equalsRaw(this.valueKey.getRaw())
					&& otherKey.mode == this.mode;
		}
		
		// Objects that are not a ValueKey fall back to the base class's equality.
		return super.equals(obj);
	}
	
}
