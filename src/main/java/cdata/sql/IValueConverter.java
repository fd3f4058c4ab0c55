/*
 * Converts an arbitrary value to a requested Java or driver type, with one method for each target
 * type. Each method also takes a nullValue argument of that target type. Any of the methods may
 * throw on a failed conversion.
 */
package cdata.sql;

import JalraTor.DateTimeValue;

import java.math.BigDecimal;
import java.nio.charset.Charset;

public interface IValueConverter
{
	public String getValueAsString(Object o, String nullValue) throws Exception;
	public long getValueAsLong(Object o, long nullValue) throws Exception;
	public int getValueAsInt(Object o, int nullValue) throws Exception;
	public short getValueAsShort(Object o, short nullValue) throws Exception;
	public byte getValueAsByte(Object o, byte nullValue) throws Exception;
	/**
	 * Binary conversion is the only form that also takes a Charset.
	 */
	public byte[] getValueAsBinary(Object o, Charset encoding, byte[] nullValue) throws Exception;
	public boolean getValueAsBoolean(Object o, boolean nullValue) throws Exception;
	public double getValueAsDouble(Object o, double nullValue) throws Exception;
	public float getValueAsFloat(Object o, float nullValue) throws Exception;
	public BigDecimal getValueAsDecimal(Object o, BigDecimal nullValue) throws Exception;
	public DateTimeValue getValueAsRSBDateTime(Object o, DateTimeValue nullValue) throws Exception;
	/**
	 * The generic form picks its target from an int type code and a length, not from the method
	 * name.
	 */
	public Object getValueAsObject(Object o, int type, int length, Object nullValue) throws Exception;
}
