package JalraTor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * A log destination shared by the LogHandles that name it. A file (TYPE_FILE) is written here,
 * started afresh under a name with the date and time appended once it reaches its size limit;
 * standard output, java.util.logging and a LogWriter2 callback are written through their
 * AbstractLogSink; event sinks hand each line to their NameIndexListener. A destination that
 * fails to write stops being active.
 */
public class LogSink7 {

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private final String name;
	private final String path;
	private final int type;
	private AbstractLogSink target;
	private NameIndexListener listener;
	private Writer file;
	private long fileSize;
	private long sizeLimit;
	private int limit = -1;
	private int references;
	private boolean failed;

	public LogSink7(String name, String path, int type) {
		this.name = name;
		this.path = path;
		this.type = type;
		if (type == LogHandle.TYPE_STDOUT)
			attach(new ConsoleLogger(name, path, new Vector()));
		else if (type == LogHandle.TYPE_JAVALOG)
			attach(new JavaLogSink(name, path, new Vector()));
	}

	private void attach(AbstractLogSink sink) {
		try {
			sink.open();
			target = sink;
		} catch (Exception e) {
			failed = true;
		}
	}

	public synchronized void acquire() {
		references++;
	}

	public synchronized int getReferenceCount() {
		return references;
	}

	/**
	 * The size in bytes at which a log file is started afresh; 0 or less keeps one file.
	 */
	public void setSizeLimit(long sizeLimit) {
		this.sizeLimit = sizeLimit;
	}

	/**
	 * The longest message text logged; longer text is cut. Negative means no limit.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return !failed && path != null && path.length() > 0;
	}

	/**
	 * Whether lines written now reach their destination: a callback or event sink needs its
	 * receiver first.
	 */
	public boolean isActive() {
		if (failed)
			return false;
		if (type == LogHandle.TYPE_FILE)
			return true;
		if (type == LogHandle.TYPE_SINK)
			return listener != null;
		return target != null;
	}

	public boolean accepts(String stackTrace) {
		return isActive();
	}

	public void write(NameIndexListener receiver) {
		this.listener = receiver;
	}

	public void write(LogWriter2 callback) {
		attach(new StdOutCallbackSession(name, path, new Vector(), callback));
	}

	/**
	 * Part of a line, written as it is.
	 */
	public void write(String chunk) {
		emit(-1, chunk, true);
	}

	public void writeRaw(String message) {
		emit(-1, message + LINE_SEPARATOR, true);
	}

	public void writeEvent(String message) {
		emit(-1, timestamp() + "\tEVENT\t" + message, false);
	}

	public void log(int level, String message, String[] arguments, boolean levelSpecified) {
		log(level, message, arguments, null, null, levelSpecified);
	}

	/**
	 * One line: time, connection, level (when specified) and the message with its {0}-style
	 * arguments filled in, then the stack trace on the lines below.
	 */
	public void log(int level, String message, String[] arguments, String stackTrace, String connectionID, boolean levelSpecified) {
		String text = arguments != null && arguments.length > 0 ? MessageFormat.format(message, (Object[]) arguments) : message;
		if (text != null && limit >= 0 && text.length() > limit)
			text = text.substring(0, limit);
		StringBuilder line = new StringBuilder(timestamp()).append('\t');
		if (connectionID != null)
			line.append('[').append(connectionID).append("]\t");
		if (levelSpecified)
			line.append(level).append('\t');
		line.append(text);
		if (stackTrace != null)
			line.append(LINE_SEPARATOR).append(stackTrace);
		emit(level, line.toString(), false);
	}

	private static String timestamp() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date());
	}

	private synchronized void emit(int level, String line, boolean raw) {
		if (failed || line == null)
			return;
		try {
			if (type == LogHandle.TYPE_FILE) {
				if (file == null) {
					File f = new File(path);
					fileSize = f.length();
					file = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8);
				}
				String text = raw ? line : line + LINE_SEPARATOR;
				file.write(text);
				file.flush();
				fileSize += text.getBytes(StandardCharsets.UTF_8).length;
				if (sizeLimit > 0 && fileSize >= sizeLimit)
					rotate();
			} else if (type == LogHandle.TYPE_SINK) {
				if (listener != null)
					listener.onName(line, level);
			} else if (target != null) {
				target.write(level, line, raw);
			}
		} catch (Exception e) {
			failed = true;
		}
	}

	/**
	 * A log file at its size limit is closed and moved aside under its name with the date and
	 * time appended; the next line starts a new file.
	 */
	public synchronized void rotate() {
		if (type != LogHandle.TYPE_FILE || file == null || sizeLimit <= 0 || fileSize < sizeLimit)
			return;
		try {
			file.close();
			file = null;
			File current = new File(path);
			String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
			String fileName = current.getName();
			int dot = fileName.lastIndexOf('.');
			String rotated = dot > 0 ? fileName.substring(0, dot) + "-" + stamp + fileName.substring(dot) : fileName + "-" + stamp;
			if (!current.renameTo(new File(current.getParentFile(), rotated)))
				throw new IOException("Unable to rotate the log file " + path);
			fileSize = 0;
		} catch (IOException e) {
			failed = true;
		}
	}

	public synchronized void flush() {
		try {
			if (file != null)
				file.flush();
			else if (type == LogHandle.TYPE_STDOUT)
				System.out.flush();
		} catch (IOException e) {
			failed = true;
		}
	}
}
