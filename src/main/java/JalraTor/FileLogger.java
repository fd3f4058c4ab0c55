/*
 * Writes log data to a file on disk and sends the same bytes to an attached StreamWriter when one
 * is set. createFile must run first for the disk side: it expands the base name into a directory,
 * creates that directory, expands the file-name pattern and creates a ".log" file, adding a
 * numeric suffix when the name is taken. It then records the path, without extension, in
 * currentFile. Each write appends to currentFile plus the caller's extension, or skips the disk
 * when no file exists, and then forwards the bytes to the writer under an upper-case extension
 * key. The static lock and timestamp counters are shared by all instances, so concurrent loggers
 * do not pick the same name.
 */
package JalraTor;

import java.io.File;
import java.io.FileOutputStream;

/** Writes log information to disk and forwards it to an attached StreamWriter.
 *
 */
class FileLogger implements BinaryChannel
{
	/**
	 * Shared by every instance: it serializes file creation in createFile and the
	 * lastTimestamp/sequence update in getFilePath.
	 */
	private static Object LOCK = new Object();

	/**
	 * Path of the created log file without extension; empty means no file, and appendToFile then
	 * writes nothing to disk.
	 */
	private String currentFile = "";
	private String directory = "";
	private String baseName = "";
	private boolean enabled = false;
	private String fileNamePattern = "%Timestamp%";
	private boolean deleteExisting = false;
	private StreamWriter writer = null;
	private boolean ignoreErrors = false;

	/**
	 * Last timestamp handed out by getFilePath, and how many more calls have fallen in that same
	 * millisecond.
	 */
	private static String lastTimestamp = "";
	private static int sequence = 0;

	public static String getTimestamp()
	{
		return DateTimeValue3.formatNow("yyyy-MM-dd-HH-mm-ss-SSS");
	}

	public static String getCompactTimestamp()
	{
		return DateTimeValue3.formatNow("yyyyMMddHHmmss");
	}

	/**
	 * A null or blank format falls back to the compact yyyyMMddHHmmss form.
	 */
	public static String formatTimestamp(String format)
	{
		if (format != null && format.trim().length() != 0)
			return DateTimeValue3.formatNow(format);
		return getCompactTimestamp();
	}

	public FileLogger(StreamWriter w)
	{
		writer = w;
	}

	public void resetFile()
	{
		currentFile = "";
	}

	public boolean hasFile()
	{
		return !currentFile.equals("");
	}

	public boolean hasNoBaseName()
	{
		return baseName.length() == 0;
	}
	
	public boolean isIgnoreErrors()
	{
		return ignoreErrors;
	}
	
	public void setIgnoreErrors(boolean value)
	{
		ignoreErrors = value;
	}

	public String getFile()
	{
		return currentFile;
	}

	/**
	 * Returns the expanded directory once a file exists, otherwise the unexpanded base name.
	 */
	public String getActiveName()
	{
		if (hasFile())
			return directory;
		return baseName;
	}

	public void setDirectory(String value)
	{
		directory = value;
	}

	public String getBaseName()
	{
		return baseName;
	}

	public void setBaseName(String value)
	{
		baseName = value;
	}

	public String getFileNamePattern()
	{
		return fileNamePattern;
	}

	public void setFileNamePattern(String value)
	{
		fileNamePattern = value;
	}

	public boolean isDeleteExisting()
	{
		return deleteExisting;
	}

	public void setDeleteExisting(boolean value)
	{
		deleteExisting = value;
	}

	/**
	 * The disk copy keeps the full text; only the copy sent to the writer has its leading and
	 * trailing CRLF pairs removed.
	 */
	public void writeString(String fileExtension, String data) throws ProtocolException
	{
		if (data == null || data.length() == 0)
			return;

		byte[] bytes = ByteUtil.toBytes(data);
		appendToFile(fileExtension, bytes, 0, bytes.length);
		writeToWriter(fileExtension, bytes, 0, bytes.length, true);
	}

	/**
	 * data must not be null, since its length is read before writeRange's null check.
	 */
	public void writeBytes(String fileExtension, byte[] data) throws ProtocolException
	{
		writeRange(fileExtension, data, 0, data.length);
	}

	public void writeRange(String fileExtension, byte[] data, int offset, int length) throws ProtocolException
	{
		if (data == null || offset >= data.length || length <= 0)
			return;

		// Clamps the count to the bytes left past offset: length 10, offset 8, count 5 writes 2
		// bytes.
		length = Math.min(data.length - offset, length);
		if (length <= 0)
			return;

		appendToFile(fileExtension, data, offset, length);
		writeToWriter(fileExtension, data, offset, length, false);
	}

	public void createFile() throws ProtocolException
	{
		// The expanded directory is stored before any step can fail, so getActiveName reflects it
		// even when creation aborts.
		directory = expandPattern(writer, baseName);

		// Ensure path exists
		String path = directory;
		try
		{
			// The canonical path with a trailing separator lets the expanded file name be
			// concatenated straight onto it.
			path = (new File(path)).getCanonicalPath();
			if (!path.endsWith("" + java.io.File.separatorChar))
				path += java.io.File.separatorChar;

			File fDirectory = new File(path);
			fDirectory.mkdirs();
		}
		catch (Exception ex)
		{
			// With ignoreErrors set, the method returns and currentFile keeps its previous value.
			if (ignoreErrors)
				return;
			String message = "Cannot create log directory \"" + path + "\": " + ProtocolException.formatMessage(ex);
			throw new ProtocolException(701, message);
		}

		String pattern = fileNamePattern;

		if (pattern == null || pattern.length() <= 0)
			pattern = "%Timestamp%";

		path += expandPattern(writer, pattern);

		// Create the file
		synchronized (LOCK)
		{
			File f = new File(path + ".log");
			try
			{
				// If the original file exists, try numbered file names up to 2000
				if (f.exists() || !f.createNewFile())
				{
					// Numbering starts at 2, so the first duplicate becomes name-2.log;
					// createNewFile fails atomically if another process took the name first.
					int i = 2;
					boolean created = false;
					while(i <= 2000)
					{
						File temp = new File(path + '-' + i + ".log");
						if(!temp.exists() && temp.createNewFile())
						{
							created = true;
							break;
						}
						i++;
					}
					
					if(!created)
					{
						if (ignoreErrors)
							return;
						String message = "Cannot create log file in directory \"" + path + "\": access denied or too many duplicate logs detected.";
						throw new ProtocolException(701, message);
					}
					// The suffix goes into the stored path so it names the file actually created,
					// such as "...-3".
					path += "-" + i;
				}
			}
			catch (Exception ex)
			{
				if (ignoreErrors)
				{
					return;
				}
				String message = "Cannot create log file in directory \"" + path + "\": " + ProtocolException.formatMessage(ex);
				throw new ProtocolException(701, message);
			}
		}

		// The stored path has no extension; a later writeString(".log", ...) therefore targets
		// exactly the file created above.
		currentFile = path;

		if (deleteExisting)
		{
			try
			{
				File f = new File(currentFile + ".log");
				f.delete();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * With a file, this only appends the extension. Otherwise it builds a timestamped name in the
	 * default directory, and repeat calls within one millisecond get a counter appended: T, then
	 * T1, then T2. lastTimestamp stays unchanged on repeats, so the counter keeps rising.
	 */
	public String getFilePath(String fileExtension)
	{
		String result;

		if (!currentFile.equals(""))
			result = currentFile + fileExtension;
		else
		{
			synchronized (LOCK)
			{
				String timestamp = getTimestamp();

				if (timestamp.equals(lastTimestamp))
				{
					sequence++;
					timestamp += sequence;
				}
				else
				{
					lastTimestamp = timestamp;
					sequence = 0;
				}
				result = FileNameUtil.combine(FileNameUtil.getDefaultDirectory(), timestamp + fileExtension);
			}
		}

		return result;
	}

	/**
	 * Text between a pair of % signs is a symbol. Timestamp, Date and date:<format> are expanded
	 * here; any other symbol is offered to the writer's appendIfAbsent. Null and one-character
	 * patterns return unchanged. "logs/%Date%" gives "logs/" followed by the current date. If the
	 * writer rejects Foo, "%Foo%x" comes back as "%Foo%x".
	 */
	private String expandPattern(StreamWriter w, String pattern)
	{
		if (pattern == null || pattern.length() <= 1)
			return pattern;

		StringBuffer result = new StringBuffer();
		StringBuffer symbol = new StringBuffer();
		boolean inSymbol = false;

		char[] format = pattern.toCharArray();
		for (int i = 0; i < format.length; i++)
		{
			if (inSymbol)
			{
				if (format[i] == '%')
				{
					inSymbol = false;
					String symbolName = symbol.toString();
					symbol.setLength(0);

					if (symbolName.equalsIgnoreCase("Timestamp"))
						result.append(getTimestamp());
					else if (symbolName.equalsIgnoreCase("Date"))
						result.append(DateTimeValue3.formatNow("yyyy-MM-dd"));
					else if (symbolName.toLowerCase().startsWith("date:"))
						result.append(DateTimeValue3.formatNow(symbolName.substring(5)));
					else if (!w.appendIfAbsent(result, symbolName))
					{
						// Pattern was bad, reset symbol
						result.append('%' + symbolName);
						inSymbol = true;
					}
				}
				else
				{
					symbol.append(format[i]);
				}
			}
			else
			{
				if (format[i] == '%')
				{
					inSymbol = true;
				}
				else
				{
					result.append(format[i]);
				}
			}
		}

		// An unclosed symbol is restored as literal text: a trailing "%ab" comes back as "%ab".
		if (inSymbol)
			result.append('%');

		if (symbol.length() > 0)
			result.append(symbol.toString());

		return result.toString();
	}

	/**
	 * fileName must be non-empty; ".log" and "log" both become "LOG".
	 */
	private String normalizeExtension(String fileName)
	{
		// normalize extension
		if (fileName.charAt(0) == '.')
			return fileName.substring(1).toUpperCase();
		else
			return fileName.toUpperCase();
	}

	/**
	 * The stream is opened in append mode and closed on every call, so no handle stays open
	 * between writes.
	 */
	private void appendToFile(String fileExtension, byte[] binaryData, int offset, int length)
	{
		if (currentFile.length() == 0)
			return;

		FileOutputStream s = null;
		try
		{
			s = new FileOutputStream(currentFile + fileExtension, true);
			s.write(binaryData, offset, length);
		}
		catch (Exception ex)
		{
			if (ignoreErrors)
				return;
			String message = "Unable to write log file " + currentFile + ": " + ProtocolException.formatMessage(ex);
			throw new ProtocolException(701, message);
		}
		finally
		{
			if (s != null)
			{
				try
				{
					s.close();
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	/**
	 * Only string writes are trimmed. A string that is nothing but CRLF pairs sends nothing to the
	 * writer.
	 */
	private void writeToWriter(String fileExtension, byte[] binaryData, int offset, int length, boolean isString)
	{
		// If attached to a StreamWriter, send output there as well

		if (writer != null)
		{
			// Only for strings, trim off any leading or trailing CRLFs
			if (isString)
			{
				// Leading CRLFs
				while(length >= 2)
				{
					if(binaryData[offset] == SettingsBase.CRLF[0] && binaryData[offset + 1] == SettingsBase.CRLF[1])
					{
						offset += 2;
						length -= 2;
					}
					else
					{
						break;
					}
				}

				// Trailing CRLFs
				while(length >= 2)
				{
					if(binaryData[offset + length - 2] == SettingsBase.CRLF[0] && binaryData[offset + length - 1] == SettingsBase.CRLF[1])
					{
						length -= 2;
					}
					else
					{
						break;
					}
				}

				if (length <= 0)
					return;
			}

			// The whole array is passed without copying; any other range is first copied into an
			// exact-size array, because putBytes takes a whole array.
			if (offset == 0 && length == binaryData.length)
				writer.putBytes(normalizeExtension(fileExtension), binaryData);
			else
			{
				byte[] cur = new byte[length];
				System.arraycopy(binaryData, offset, cur, 0, length);
				writer.putBytes(normalizeExtension(fileExtension), cur);
			}
		}
	}

	@Override
	public void writeDataBytes(String fileNameExtension, byte[] buffer, int offset, int count)
	{
		// The extension is prefixed with ".dat": ".in" writes to currentFile + ".dat.in" and
		// reaches the writer as "DAT.IN".
		writeRange(".dat" + fileNameExtension, buffer, offset, count);
	}

	@Override
	public void readBytes(String fileNameExtension, byte[] buffer, int offset, int count)
	{
		// Incoming bytes are logged the same way as outgoing ones, but without the ".dat" prefix.
		writeRange(fileNameExtension, buffer, offset, count);
	}

	@Override
	public boolean isClosed()
	{
		return enabled;
	}

	public void setEnabled(boolean value)
	{
		enabled = value;
	}

	@Override
	public int available()
	{
		return 0;
	}

	@Override
	public void logEntry(int entryType, String message, String fileNameExtension)
	{
	}
}
