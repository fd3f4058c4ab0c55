/*
 * Holds one result-set column's metadata: the name, type name and label in reusable TextBuffers,
 * plus nullability, length, scale, precision and display size. reset() returns every field to its
 * unset state but keeps the same buffer objects. clone() gives the copy buffers of its own, so
 * editing one descriptor's text leaves the other unchanged.
 */
package JalraTor;

import java.sql.JDBCType;

public class ColumnDescriptor implements Cloneable
{
	private boolean nullable;
	private long length;
	private TextBuffer name;
	private TextBuffer typeName;
	private TextBuffer label;
	private long scale;
	private long precision;
	private long displaySize;

	public ColumnDescriptor()
	{
		name = new TextBuffer();
		typeName = new TextBuffer();
		label = new TextBuffer();
		reset();
	}

	/**
	 * A result set column of a metadata call: its name, its size and its java.sql.Types code, kept
	 * as the type's name.
	 */
	public ColumnDescriptor(String name, int size, int sqlType)
	{
		this();
		setName(name);
		setLength(size);
		// JDBCType.valueOf throws IllegalArgumentException for a code that is not a java.sql.Types
		// value; Types.VARCHAR (12) gives "VARCHAR".
		setTypeName(JDBCType.valueOf(sqlType).getName());
	}

	public void reset()
	{
		nullable = false;
		// -1 is the unset value for all four sizes; the three-argument constructor sets only
		// length, so scale, precision and display size stay -1.
		length = (this.precision = this.scale = this.displaySize = -1L);
		name.clear();
		typeName.clear();
		label.clear();
	}

	public boolean isNullable()
	{
		return nullable;
	}

	public void setNullable(boolean isNullable)
	{
		nullable = isNullable;
	}

	public long getLength()
	{
		return length;
	}

	public void setLength(long value)
	{
		length = value;
	}

	public String getName()
	{
		return name.getText();
	}

	public void setName(String value)
	{
		name.setText(value);
	}

	public String getTypeName()
	{
		return typeName.getText();
	}

	public void setTypeName(String value)
	{
		typeName.setText(value);
	}

	public String getLabel()
	{
		return label.getText();
	}

	public void setLabel(String value)
	{
		label.setText(value);
	}

	public long getScale()
	{
		return scale;
	}

	public void setScale(long value)
	{
		scale = value;
	}

	public long getPrecision()
	{
		return precision;
	}

	public void setPrecision(long value)
	{
		precision = value;
	}

	public long getDisplaySize()
	{
		return displaySize;
	}

	public void setDisplaySize(long value)
	{
		displaySize = value;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The clone gets its own name, type and label buffers, holding the original's text.
		ColumnDescriptor copy = (ColumnDescriptor) super.clone();
		copy.name = new TextBuffer();
		copy.name.setText(name.getText());
		copy.typeName = new TextBuffer();
		copy.typeName.setText(typeName.getText());
		copy.label = new TextBuffer();
		copy.label.setText(label.getText());
		return copy;
	}
}
