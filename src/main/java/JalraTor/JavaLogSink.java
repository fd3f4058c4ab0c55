/*
 * Log sink that sends each line to a java.util.logging Logger named by the text after the JAVALOG
 * prefix. It maps levels 0 to 5 onto WARNING through FINEST.
 */
package JalraTor;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

class JavaLogSink extends AbstractLogSink {
	
	private Logger logger;
	
	public JavaLogSink(String name, String arg, Vector pages) {
		super(name, arg, pages);

		// The arg must start with the prefix, because the prefix length is cut off blindly; a
		// shorter arg makes substring throw.
		String jlogName = arg.substring(LogHandle.JAVALOG_PREFIX.length());
		
		if (jlogName.length() == 0)
			jlogName = "Northwind";
		
		logger = Logger.getLogger(jlogName);
	}

	@Override
	protected void write(int level, String line, boolean appendNewLine)
			throws Exception {
		Level lvl = toLevel(level);
		
		logger.logp(lvl, "driver", getName(), line);
	}

	/**
	 * Nothing to open, since the Logger is obtained in the constructor.
	 */
	@Override
	protected void open() throws Exception {
		
	}

	@Override
	protected void close() throws Exception {
	
	}
	
	/**
	 * Higher numbers are more verbose: 3 gives FINE, and a negative value or one above 5 gives
	 * OFF.
	 */
	private Level toLevel(int level) {
		switch (level) {
		case 5:
			return Level.FINEST;
		case 4:
			return Level.FINER;
		case 3:
			return Level.FINE;
		case 2:
			return Level.CONFIG;
		case 1:
			return Level.INFO;
		case 0:
			return Level.WARNING;
		default:
			return Level.OFF;
		}
	}
}
