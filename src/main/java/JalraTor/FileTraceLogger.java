package JalraTor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The client-side log: appends each entry whose level is at most the verbosity to a file, as a
 * text line (format 0) or as a comma-separated record (format 1).
 */
final class FileTraceLogger implements TraceLogger2 {
	public static final int FORMAT_TEXT = 0;
	public static final int FORMAT_CSV = 1;

	private final String logFile;
	private final int logLevel;
	private final int logFormat;

	public FileTraceLogger(String logFile, int logLevel, int logFormat) {
		this.logFile = logFile;
		this.logLevel = logLevel;
		this.logFormat = logFormat;
	}

	@Override
	public void log(int level, String message, String detail, Object... args) {
		if (level > logLevel) {
			return;
		}
		String text = detail == null ? "" : detail;
		if (args != null && args.length > 0) {
			text = ErrorFactory4.format(text, args);
		}
		write(level, message, text);
	}

	@Override
	public void logBytes(int level, String message, String detail, byte[] data, int offset, int length) {
		if (level > logLevel) {
			return;
		}
		StringBuilder hex = new StringBuilder(detail == null ? "" : detail);
		for (int i = offset; i < offset + length && i < data.length; i++) {
			hex.append(i == offset ? ": " : " ");
			hex.append(Character.forDigit((data[i] >> 4) & 0xF, 16)).append(Character.forDigit(data[i] & 0xF, 16));
		}
		write(level, message, hex.toString());
	}

	private synchronized void write(int level, String tag, String text) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		String line;
		if (logFormat == FORMAT_CSV) {
			line = csv(time) + "," + level + "," + csv(tag) + "," + csv(text);
		} else {
			line = time + " [" + level + "] " + (StringUtils3.isNullOrEmpty(tag) ? "" : tag + ": ") + text;
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
			out.write(line);
			out.write(System.lineSeparator());
		} catch (IOException e) {
			// A log that cannot be written must not fail the work being logged.
		}
	}

	private static String csv(String value) {
		return "\"" + (value == null ? "" : value.replace("\"", "\"\"")) + "\"";
	}
}
