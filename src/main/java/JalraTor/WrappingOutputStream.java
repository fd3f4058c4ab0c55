/*
 * Presents an EncodedOutput as a plain OutputStream with StreamControl and forwards each call to
 * it. The four-argument constructor writes through a TeeOutputStream, so bytes reach both the
 * given stream and the sink. With the no-argument constructor the field stays null, and every
 * method throws NullPointerException until a subclass sets it.
 */
package JalraTor;

import java.io.IOException;
import java.io.OutputStream;

class WrappingOutputStream extends OutputStream implements StreamControl
{
	// Fields
	//---------------------------------------------------------------------
	protected EncodedOutput stream;

	// Constructors
    //---------------------------------------------------------------------
	public WrappingOutputStream()
	{
	}

	public WrappingOutputStream(OutputStream stream, EncoderStream parent, String name, ByteArrayWriter sink)
	{
		this.stream = new EncodedOutput(new TeeOutputStream(stream, sink), parent, name);
	}


	@Override
	public void setSize(long value)
	{
		this.stream.setSize(value);
	}

	@Override
	public void setDiscardData(boolean discardData)
	{
		this.stream.setDiscardData(discardData);
	}

	/**
	 * Works only if the held stream is a DeflateStreamWriter; otherwise the cast throws
	 * ClassCastException.
	 */
	@Override
	public void setWidth(int width)
	{
		((DeflateStreamWriter)this.stream).setWidth(width);
	}

	@Override
	public void setErase(boolean erase)
	{
		this.stream.getOutput().setErase(erase);
	}

	@Override
	public void setContext(StreamContext context) throws IOException
	{
		this.stream.setContext(context);
	}

	@Override
	public void finishBlock() throws IOException
	{
		this.stream.finishBlock();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		this.stream.writeBytes(b, off, len);
	}

	/**
	 * Only the low 8 bits of value are written, as OutputStream requires, and they go through the
	 * array form.
	 */
	@Override
	public void write(int value) throws IOException
	{
		byte[] b = new byte[1];
		b[0] = (byte)value;
		write(b, 0, 1);
	}

	@Override
	public void finish() throws IOException
	{
		this.stream.finish();
	}

	@Override
	public void close() throws IOException
	{
		this.stream.closeStream();
	}

	@Override
	public void setFields(String opFields)
	{
		this.stream.setFields(opFields);
	}
}
