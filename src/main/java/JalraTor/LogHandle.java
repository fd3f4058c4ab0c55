/*
 * Opens shared log sinks by path and wraps each one in a per-caller handle that keeps its own
 * verbosity threshold. open and attach classify the path by prefix, canonicalize plain file paths,
 * and look the sink up in a static registry keyed by the upper-cased name, so repeated opens of
 * one name share a sink. open registers new sinks and adds a reference on every call, while attach
 * does neither. close rotates, flushes and unregisters a sink only once its reference count is
 * zero. The log overloads filter by threshold before delegating to the sink.
 */
package JalraTor;

import cdata.sql.ILogModule;
import cdata.sql.ILogger;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Hashtable;

public class LogHandle implements ILogger {

	public static final int TYPE_FILE = 1;
	public static final int TYPE_STDOUT = 2;
	public static final int TYPE_SINK = 3;
	public static final int TYPE_JAVALOG = 4;
        public static final int TYPE_CUSTOM = 5;

	public static final String SINK_PREFIX = "SINKEVENT://";
	public static final String STDOUT_PREFIX = "STDOUT://";
	public static final String JAVALOG_PREFIX = "JAVALOG://";
	public static final String CUSTOM_PREFIX = "CUSTOM://";

	private LogSink7 sink;

	private static final int DEFAULT_LIMIT = 25000;

        /**
         * Highest level this handle passes on to the sink; a level of -1 bypasses it.
         */
        private int threshold;
	private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/**
	 * Maps upper-cased names to LogSink7 instances; open, attach and close all synchronize on this
	 * table.
	 */
	private static Hashtable HANDLES = new Hashtable();

	private LogHandle(LogSink7 sink, int threshold) {
		this.sink = sink;
                this.threshold=threshold;
	}

	public void write(String chunk) {
		sink.write(chunk);
	}

	public void write(NameIndexListener line) {
            sink.write(line);
	}

	public void write(LogWriter2 line) {
		sink.write(line);
	}
	

	public String getName() {
		return sink.getName();
	}

	public String getLabel() {
		return sink.getName();
	}
        public int getThreshold(){
            return this.threshold;
        }

	/**
	 * Raw write to this log file
	 */
	public void writeRaw(String message) {
		sink.writeRaw(message);
	}
	
	/**
	 * Write the given event message to this log file
	 */
	public void writeEvent(String message) {
		sink.writeEvent(message);
	}

	public static LogHandle open(String prefix, String path, int threshold, String limitString, int limit) {
		synchronized (HANDLES) {
			LogSink7 sink = null;

			int type = typeOf(path);
			String resolved = resolvePath(path, type); //get canonical path
	
			// An empty resolved path, or a file path whose canonicalization failed, skips the
			// registry and leaves the returned handle with a null sink.
			if (resolved != null && resolved.length() > 0) {
				// the registry key is built from the path as given, not the resolved one
				String name;
				if (prefix != null)
					name = prefix + path;
				else
					name = path;
	
				// Upper-casing makes lookup ignore case: "Log.txt" and "LOG.TXT" with the same
				// prefix share one sink.
				name = name.toUpperCase();
	
				if (HANDLES.containsKey(name)) {
					sink = (LogSink7) HANDLES.get(name);
					// Each open of an existing sink adds a reference, which close checks before it
					// releases the sink.
					sink.acquire();
				} else {
					sink = new LogSink7(name, resolved, type);
	
					// The size and entry limits are applied only when the sink is created; later
					// opens with other limits keep the first settings.
					sink.setSizeLimit(StringUtils.parseSize(limitString));
	
					sink.setLimit(limit);
	
					sink.acquire();
	
					HANDLES.put(name, sink);
				}
			}
	
			return new LogHandle(sink, threshold);
		}
	}
	
	/**
	 * Form with no name prefix and an entry limit of -1.
	 */
	public static LogHandle open(String path, int threshold, String limitString) {
		return open(null, path, threshold, limitString, -1);
	}
	
	/**
	 * Only TYPE_FILE paths are canonicalized; prefixed paths pass through unchanged, and a
	 * canonicalization failure yields null.
	 */
	private static String resolvePath(String path, int type) {
		String ret = path;
		if (ret != null && type == TYPE_FILE) {
			File f = new File(ret);
			try {
				ret = f.getCanonicalPath();
			} catch (IOException ioe) {
				ret = null;
			}
		}
		
		return ret;
	}

	/**
	 * Create a LogHandle for the LogSink registered under the given path,
	 * or for a new unregistered LogSink if none is registered.
	 */
	public static LogHandle attach(String path) {
		synchronized (HANDLES) {
			LogSink7 sink = null;

			int type = typeOf(path);
			String given = path;
			path = resolvePath(path, type); //get canonical path
			
			if (path != null && path.length() > 0) {
				// Unlike open, the key never carries a prefix, a new sink is neither registered
				// nor acquired, and the handle's threshold is 0.
				String name = given.toUpperCase();
	
				if (HANDLES.containsKey(name)) {
					sink = (LogSink7) HANDLES.get(name);
				} else {
					sink = new LogSink7(name, path, type);
				}	
			}
			return new LogHandle(sink, 0);
		}
	}
	
	/**
	 * The name is looked up as given, so it has to match the registry key: upper-cased and
	 * including any prefix.
	 */
	public static void close(String name) {
		synchronized (HANDLES) {
			if (!StringUtils3.isNullOrEmpty(name)) {
				if (HANDLES.containsKey(name)) {
					LogSink7 sink = (LogSink7) HANDLES.get(name);
					// A sink that still has references stays open and registered.
					int ids = sink.getReferenceCount();
	
					if (sink != null && ids == 0) {
						sink.rotate();
						sink.flush();
	
						if (HANDLES.containsKey(name))
							HANDLES.remove(name);
					}
				}
			}
		}
	}

	public void flush() {
		sink.flush();
	}

	public void log(int level, String message, String stackTrace, String connectionID) {
		log(level, message, null, stackTrace, connectionID, true);
	}

	public void log(int level, String message) {
		log(level, message, null, true);
	}

	public void log(int level, String message, String[] arguments,
			String stackTrace, String connectionID) {
		log(level, message, arguments, stackTrace, connectionID, true);
	}

	public void log(int level, String message, String[] arguments) {
		log(level, message, arguments, true);
	}

	/**
	 * The sink's accepts check runs first. Then, with threshold 2, level 3 is dropped while levels
	 * 2 and -1 pass.
	 */
	public void log(int logLevel, String message, String[] arguments, String stackTrace, String connectionID, boolean level_specified) {
		if (!sink.accepts(stackTrace))
			return;
		if(logLevel!=-1&&logLevel>this.threshold)
                  return;
		sink.log(logLevel, message, arguments, stackTrace, connectionID, level_specified);
		
	}
	
	public void log(int logLevel, String message, String[] arguments,
			boolean level_specified) {
		// Returns early for a null message or an inactive sink.
		if (!sink.isActive() || message == null)
			return;
		if(logLevel!=-1&&logLevel>this.threshold)
                  return;
		sink.log(logLevel, message, arguments, level_specified);
	}

	public boolean isEnabled() {
		return sink.isEnabled();
	}

	public int getVerbosity() {
		return threshold;
	}

	/**
	 * The module is not consulted; only the threshold and the sink's activity decide.
	 */
	public boolean isEnabled(int level, ILogModule module) {
		return level <= threshold && sink.isActive();
	}

	public void log(int level, ILogModule module, String format, Object... params) {
		// MessageFormat runs only when parameters exist, so a message without them keeps its
		// braces and quotes literally.
		if (isEnabled(level, module))
			log(level, params == null || params.length == 0 ? format : MessageFormat.format(format, params), null, module.connId());
	}

	public void log(int level, ILogModule module, byte[] data, int offset, int sz) {
		// Copies the bytes from offset to offset+sz and logs them as hex; the hex is built even
		// when the level is disabled, because the check happens in the format overload.
		log(level, module, StringUtils3.toHex(Arrays.copyOfRange(data, offset, offset + sz)));
	}

	public void log(int level, ILogModule module, Throwable error) {
		// Logs the throwable's toString as the message and its stack trace in the separate trace
		// argument.
		if (isEnabled(level, module))
			log(level, error.toString(), StringUtils.getStackTrace(error), module.connId());
	}

	private void rotate() {
		sink.rotate();
	}

	/**
	 * Prefixes are tested in this order, and a path with none of them is treated as a file path.
	 */
	public static int typeOf(String path) {
		if (StringUtils3.startsWith(path, SINK_PREFIX, true))
			return TYPE_SINK;

		if (StringUtils3.startsWith(path, STDOUT_PREFIX, true))
			return TYPE_STDOUT;

		if (StringUtils3.startsWith(path, JAVALOG_PREFIX, true))
			return TYPE_JAVALOG;

		if (StringUtils3.startsWith(path, CUSTOM_PREFIX, true))
			return TYPE_CUSTOM;

		return TYPE_FILE;
	}
}
