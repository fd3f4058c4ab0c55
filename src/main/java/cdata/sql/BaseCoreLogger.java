package cdata.sql;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

/**
 * Base of the loggers that write to an outside logging library: it filters by verbosity and
 * formats each message; a subclass writes the text.
 */
public abstract class BaseCoreLogger implements ILogger
{
	protected int logLevel;
	protected final String parameters;

	protected BaseCoreLogger(String parameters)
	{
		this.parameters = parameters;
	}

	protected abstract void write(int level, String message);

	protected abstract boolean isAvailable();

	protected abstract void appendPrefix(StringBuilder builder);

	@Override
	public int getVerbosity()
	{
		return logLevel;
	}

	@Override
	public boolean isEnabled(int level, ILogModule module)
	{
		return isAvailable() && level <= logLevel;
	}

	@Override
	public void log(int level, ILogModule module, String format, Object... params)
	{
		if (!isEnabled(level, module))
			return;
		emit(level, params == null || params.length == 0 ? format : MessageFormat.format(format, params));
	}

	/**
	 * Logs bytes as hexadecimal, sixteen to a line.
	 */
	@Override
	public void log(int level, ILogModule module, byte[] data, int offset, int sz)
	{
		if (!isEnabled(level, module))
			return;
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < sz; i++) {
			if (i > 0)
				hex.append(i % 16 == 0 ? '\n' : ' ');
			hex.append(String.format("%02X", data[offset + i] & 0xFF));
		}
		emit(level, hex.toString());
	}

	@Override
	public void log(int level, ILogModule module, Throwable error)
	{
		if (!isEnabled(level, module))
			return;
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		emit(level, trace.toString());
	}

	private void emit(int level, String message)
	{
		StringBuilder builder = new StringBuilder();
		appendPrefix(builder);
		builder.append(message);
		write(level, builder.toString());
	}
}
