package cdata.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class BaseCoreLoggerTest
{
	private static final class Capture extends BaseCoreLogger
	{
		final List<String> lines = new ArrayList<String>();

		Capture(int level)
		{
			super("");
			logLevel = level;
		}

		@Override
		protected void write(int level, String message)
		{
			lines.add(level + ":" + message);
		}

		@Override
		protected boolean isAvailable()
		{
			return true;
		}

		@Override
		protected void appendPrefix(StringBuilder builder)
		{
			builder.append("[x] ");
		}
	}

	@Test
	void writesOnlyUpToItsVerbosityWithPrefixAndArguments()
	{
		Capture logger = new Capture(2);
		logger.log(1, null, "rows: {0}", 3);
		logger.log(3, null, "too detailed");
		assertEquals(List.of("1:[x] rows: 3"), logger.lines);
	}

	@Test
	void writesBytesAsHexSixteenToALine()
	{
		Capture logger = new Capture(5);
		byte[] data = new byte[18];
		data[1] = (byte) 0xAB;
		logger.log(1, null, data, 1, 17);
		assertEquals("1:[x] AB 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00\n00", logger.lines.get(0));
	}
}
