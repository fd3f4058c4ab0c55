package JalraTor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Reads and writes files that are plain or encrypted behind an 8-byte header, with the secret's iv
 * or key used as the cipher input depending on level.
 */
public class ProtectedFiles
{
	/**
	* Encrypted with the secret's iv.
	*/
	public static final int LEVEL_PRIVATE = 0;
	/**
	* Encrypted with the secret's key.
	*/
	public static final int LEVEL_SHARED = 1;
	/**
	* No file protection - no encryption.
	*/
	public static final int LEVEL_PLAIN = 2;

	/**
	* File magic - RSBENC
	*/
	public static final byte[] HEADER = new byte[]	{ 0, 82, 83, 66, 69, 78, 67, 0 };

	/**
	 * Only serves as the wait target while polling a lock file.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Checks for the file protection header.
	 * @param fileName File to check.
	 * @return <code>true</code> if protected or <code>false</code> for not protected.
	 * @throws DataFormatException An error occurred.
	 */
	public static boolean isProtectedFile(String fileName)
	throws DataFormatException
	{
		InputStream input = null;

		try
		{
			input = new FileInputStream(fileName);
			byte[] header = new byte[HEADER.length];

			int cur = 0;

			// Reads can return fewer bytes than asked, so the loop fills the header until all 8
			// bytes are in.
			while(cur < HEADER.length)
			{
				int length = 0;

				try
				{
					length = input.read(header, cur, HEADER.length - cur);
				}
				catch(Exception e)
				{
					throw new DataFormatException(e);
				}

				// A file shorter than the header is treated as unprotected, not as an error.
				if(length <= 0)
					return false;
				cur += length;
			}

			for(int i = 0; i < header.length; i++)
			{
				if(HEADER[i] != header[i])
					return false;
			}

			return true;
		}
		catch(Exception e)
		{
			throw new DataFormatException(e);
		}
		finally
		{
			if(input != null) try
			{
				input.close();
			}
			catch(Exception e){}
		}
	}

	/**
	 * Wraps an input stream to allow decryption/unwrapping.
	 * @param baseStream
	 * @param secret
	 * @param mode
	 * @return A stream that performs the decryption/unwrapping.
	 * @throws ConnectorException
	 */
	private static InputStream wrapInput(InputStream baseStream, FileUtilSecret secret, int mode)
	throws ConnectorException
	{
		if(mode != LEVEL_PLAIN)
		{
			try
			{
				// Input for a protected level is assumed to start with the header, which is
				// skipped rather than checked here.
				baseStream.skip(HEADER.length);
			}
			catch(Exception e)
			{
				throw new DataFormatException(e);
			}
		}

		switch(mode)
		{
			case LEVEL_PRIVATE:
				// LEVEL_PRIVATE uses secret.iv as the cipher input and LEVEL_SHARED uses
				// secret.key, so data must be read with the same level it was written with.
				return new BlockCipherInputStream(baseStream, secret.iv);
			case LEVEL_SHARED:
				return new BlockCipherInputStream(baseStream, secret.key);
			case LEVEL_PLAIN:
				return new BufferedInputStream(baseStream);
			default:
				throw new DataFormatException("Invalid file protection level");
		}
	}

	/**
	 * Wraps an output stream to allow encryption/wrapping.
	 * @param baseStream
	 * @param secret
	 * @param mode
	 * @return A stream that performs the encryption, wrapping.
	 * @throws ConnectorException
	 */
	private static OutputStream wrapOutput(OutputStream baseStream, FileUtilSecret secret, int mode)
	throws ConnectorException
	{
		if(mode != LEVEL_PLAIN)
		{
			try
			{
				// The header is written before the cipher stream wraps the output, so it stays
				// readable for isProtectedFile and unprotect.
				baseStream.write(HEADER, 0, HEADER.length);
			}
			catch(Exception e)
			{
				throw new DataFormatException(e);
			}
		}

		switch(mode)
		{
			case LEVEL_PRIVATE:
				return new BlockCipherOutputStream(baseStream, secret.iv);
			case LEVEL_SHARED:
				return new BlockCipherOutputStream(baseStream, secret.key);
			case LEVEL_PLAIN:
				return new BufferedOutputStream(baseStream);
			default:
				throw new DataFormatException("Invalid file protection level");
		}
	}

	/**
	 * Reads the complete input stream and returns all data as a string.
	 * @param stream
	 * @param codeset
	 * @return A string containing the complete stream.
	 * @throws ConnectorException
	 */
	public static String readAll(InputStream stream, String codeset)
	throws ConnectorException
	{
		StringBuilder contents = new StringBuilder();
		char[] block = new char[8192];
		InputStreamReader stream1 = null;

		try
		{
			// A null codeset uses the platform default charset.
			if(codeset == null)
				stream1 = new InputStreamReader(stream);
			else
				stream1 = new InputStreamReader(stream, codeset);

			int read = 0;

			while(true)
			{
				read = stream1.read(block, 0, block.length);

				if(read == -1)
					break;
				contents.append(block, 0, read);
			}
		}
		catch(Exception e)
		{
			throw new DataFormatException(e);
		}
		finally
		{
			try
			{
				// Closing the reader also closes the stream passed in.
				if(stream1 != null) stream1.close();
			}
			catch(IOException e){}
		}

		return contents.toString();
	}

	/**
	 * Writes all data to the output stream and closes it.
	 * @param stream
	 * @param data
	 * @param start
	 * @param range
	 * @throws ConnectorException
	 */
	public static void writeAll(OutputStream stream, byte[] data, int start, int range)
	throws ConnectorException
	{
		try
		{
			// The stream is always closed, even after a failed write; for cipher streams the close
			// is what finishes the data.
			stream.write(data, start, range);
		}
		catch(Exception e)
		{
			throw new DataFormatException(e);
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch(Exception e){}
		}
	}

	/**
	 * Writes a string to the output stream and closes it.
	 * @param stream
	 * @param str
	 * @param codeset
	 * @throws ConnectorException
	 */
	public static void writeString(OutputStream stream, String str, String codeset)
	throws ConnectorException
	{
		OutputStreamWriter writer = null;

		try
		{
			if(codeset == null)
				writer = new OutputStreamWriter(stream);
			else
				writer = new OutputStreamWriter(stream, codeset);
			writer.write(str);
		}
		catch(Exception e)
		{
			throw new DataFormatException(e);
		}
		finally
		{
			try
			{
				if(writer != null) writer.close();
			}
			catch(IOException e){}
		}
	}

	/**
	 * Decrypts and strips the header from a chunk of protected bytes.  Data
	 * without the protection header is returned as is.  Protected data
	 * cannot be read with LEVEL_PLAIN.
	 * @param secret
	 * @param buffer
	 * @param level
	 * @return A byte array.
	 * @throws ConnectorException
	 */
	public static byte[] unprotect(FileUtilSecret secret, byte[] buffer, int level)
	throws ConnectorException
	{
		// Without an encrypted secret every level becomes plain, so protected input is then
		// rejected.
		if(!secret.encrypted)
			level = LEVEL_PLAIN;

		// Buffers shorter than the header, or without it, are returned unchanged.
		boolean needProcess = buffer.length >= HEADER.length;

		if(needProcess)
		{
			for(int i = 0; i < HEADER.length; i++)
			{
				if(HEADER[i] != buffer[i])
				{
					needProcess = false;
					break;
				}
			}
		}

		if(needProcess)
		{
			// Asking to read header-marked data as plain is an error rather than returning
			// ciphertext.
			if(level == LEVEL_PLAIN)
				throw new DataFormatException("Cannot read protected data in public mode");
			InputStream input = new ByteArrayInputStream(buffer);
			return StringUtils3.readFully(wrapInput(input, secret, level));
		}
		else
			return buffer;
	}

	/**
	 * Prepends the file protection header and encrypts the data.
	 * @param secret
	 * @param buffer
	 * @param level
	 * @return A byte array.
	 * @throws ConnectorException
	 */
	public static byte[] protect(FileUtilSecret secret, byte[] buffer, int level)
	throws ConnectorException
	{
		if(!secret.encrypted)
			level = LEVEL_PLAIN;

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// writeAll closes the filtered stream, so the whole output is in the byte array before
		// toByteArray is called.
		OutputStream filtered = wrapOutput(output, secret, level);
		writeAll(filtered, buffer, 0, buffer.length);
		return output.toByteArray();
	}

	/**
	 * Opens an input stream.  When using LEVEL_PRIVATE or LEVEL_SHARED, file
	 * is read through a decrypting filter stream that will also remove any file
	 * protection header found to be present.
	 * @param session
	 * @param fileName
	 * @param level
	 * @return An input stream.
	 * @throws ConnectorException
	 */
	public static InputStream openInput(OperationContext session, String fileName, int level)
	throws ConnectorException
	{
		try
		{
			FileUtilSecret secret = ConnectionStringParser.getFileSecret(session);

			if(!secret.encrypted)
				level = LEVEL_PLAIN;

			// The file is opened twice: once to check the header, then again to read it.
			boolean needProcess = isProtectedFile(session == null ? StringUtils3.resolvePath(fileName) : session.getStrPath(fileName));

			if(needProcess)
			{
				if(level == LEVEL_PLAIN)
					throw new DataFormatException("Cannot read protected file in public mode");
			}
			else
				level = LEVEL_PLAIN;

			InputStream is = StringUtils3.getFileSystem(session).openRead(fileName, "r", false);
			return wrapInput(is, secret, level);
		}
		catch(ConnectorException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new DataFormatException(e);
		}
	}

	/**
	 * Opens an input stream on a local file.
	 * @param secret
	 * @param fileName
	 * @param level
	 * @return An input stream.
	 * @throws ConnectorException
	 */
	public static InputStream openInput(FileUtilSecret secret, String fileName, int level)
	throws ConnectorException
	{
		try
		{
			if(!secret.encrypted)
				level = LEVEL_PLAIN;

			fileName = StringUtils3.resolvePath(fileName);
			boolean needProcess = isProtectedFile(fileName);

			if(needProcess)
			{
				if(level == LEVEL_PLAIN)
					throw new DataFormatException("Cannot read protected file in public mode");
			}
			else
				level = LEVEL_PLAIN;

			InputStream is;

			try
			{
				is = new FileInputStream(fileName);
			}
			catch(Exception e)
			{
				throw new DataFormatException("Unable to open file for read: " + StringUtils3.getErrorMessage(e));
			}

			return wrapInput(is, secret, level);
		}
		catch(ConnectorException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new DataFormatException(e);
		}
	}

	/**
	 * Opens an output stream.  When using LEVEL_PRIVATE or LEVEL_SHARED, file
	 * is written through an encrypting filter stream that will also add a file
	 * protection header.
	 * @param session
	 * @param fileName
	 * @param level
	 * @param append True to append to the file, or false to create a new file.
	 * @return An output stream.
	 * @throws ConnectorException
	 */
	public static OutputStream openOutput(OperationContext session, String fileName, int level, boolean append)
	throws ConnectorException
	{
		try
		{
			// Appending is only allowed at plain level, since each protected write starts with a
			// new header and cipher stream; this check uses the level before it is lowered for an
			// unencrypted secret.
			if(append && (level != LEVEL_PLAIN))
				throw new DataFormatException("Cannot append to protected files");

			FileUtilSecret secret = ConnectionStringParser.getFileSecret(session);

			if(!secret.encrypted)
				level = LEVEL_PLAIN;

			// The last argument is true only when not appending.
			OutputStream os = StringUtils3.getFileSystem(session).openWrite(fileName, append ? "fw+" : "fw", !append);
			return wrapOutput(os, secret, level);
		}
		catch(ConnectorException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new DataFormatException(e);
		}
	}

	/**
	 * Creates an output file with write access.
	 * @param secret
	 * @param fileName
	 * @param level
	 * @param append True to append to the file, or false to create a new file.
	 * @return An output stream.
	 * @throws ConnectorException
	 */
	public static OutputStream openOutput(FileUtilSecret secret, String fileName, int level, boolean append)
	throws ConnectorException
	{
		try
		{
			if(append && (level != LEVEL_PLAIN))
				throw new DataFormatException("Cannot append to protected files");

			if(!secret.encrypted)
				level = LEVEL_PLAIN;

			fileName = StringUtils3.resolvePath(fileName);
			OutputStream os = new FileOutputStream(fileName, append);
			return wrapOutput(os, secret, level);
		}
		catch(ConnectorException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new DataFormatException(e);
		}
	}

	/**
	 * Opens and reads a file into a byte array.
	 * @param session
	 * @param fileName
	 * @param level
	 * @return A byte array containing the file contents.
	 * @throws ConnectorException
	 */
	public static byte[] readBytes(OperationContext session, String fileName, int level)
	throws ConnectorException
	{
		return StringUtils3.readFully(openInput(session, fileName, level));
	}

	public static byte[] readBytes(FileUtilSecret secret, String fileName, int level)
	throws ConnectorException
	{
		return StringUtils3.readFully(openInput(secret, fileName, level));
	}

	/**
	 * Opens a file and reads it using a particular codeset.
	 * @param session
	 * @param fileName
	 * @param level
	 * @param codeset
	 * @return A string containing the file contents.
	 * @throws ConnectorException
	 */
	public static String readString(OperationContext session, String fileName, int level, String codeset)
	throws ConnectorException
	{
		return readAll(openInput(session, fileName, level), codeset);
	}

	public static String readString(FileUtilSecret secret, String fileName, int level, String codeset)
	throws ConnectorException
	{
		return readAll(openInput(secret, fileName, level), codeset);
	}

	/**
	 * Opens a file and writes a block of bytes to it.
	 * @param session
	 * @param data
	 * @param fileName
	 * @param level
	 * @param append True to append to the file, or false to create a new file.
	 * @param start
	 * @param range
	 * @throws ConnectorException
	 */
	public static void writeBytes(OperationContext session, byte[] data, String fileName, int level, boolean append, int start, int range)
	throws ConnectorException
	{
		writeAll(openOutput(session, fileName, level, append), data, start, range);
	}

	public static void writeBytes(FileUtilSecret secret, byte[] data, String fileName, int level, boolean append, int start, int range)
	throws ConnectorException
	{
		writeAll(openOutput(secret, fileName, level, append), data, start, range);
	}

	/**
	 * Opens a file and writes a string to it in a particular codeset.
	 * @param session 
	 * @param text 
	 * @param fileName 
	 * @param level 
	 * @param append True to append to the file, or false to create a new file.
	 * @param charset null to use system default
	 * @param addLine True to add a line separator when appending.
	 * @throws ConnectorException
	 */
	public static void writeText(OperationContext session, String text, String fileName, int level, boolean append, String charset, boolean addLine)
	throws ConnectorException
	{
		// The separator is added after the text and only when appending, with CRLF as the fallback
		// when the property is not set.
		if(addLine && append)
			text += StringUtils3.getSystemProperty("line.separator", "\r\n");
		writeString(openOutput(session, fileName, level, append), text, charset);
	}

	public static void writeText(FileUtilSecret secret, String text, String fileName, int level, boolean append, String charset, boolean addLine)
	throws ConnectorException
	{
		if(addLine && append)
			text += StringUtils3.getSystemProperty("line.separator", "\r\n");
		writeString(openOutput(secret, fileName, level, append), text, charset);
	}

	public static OutputStream createOutput(OperationContext session, String fileName, int level)
	throws ConnectorException
	{
		return openOutput(session, fileName, level, false);
	}

	public static OutputStream createOutput(FileUtilSecret secret, String fileName, int level)
	throws ConnectorException
	{
		return openOutput(secret, fileName, level, false);
	}

	public static String readRaw(OperationContext session, String fileName, int level)
	throws ConnectorException
	{
		return readString(session, fileName, level, null);
	}

	public static String readRaw(FileUtilSecret secret, String fileName, int level)
	throws ConnectorException
	{
		return readString(secret, fileName, level, null);
	}

	public static String readUtf8(OperationContext session, String fileName, int level)
	throws ConnectorException
	{
		return readString(session, fileName, level, "utf-8");
	}

	public static String readUtf8(FileUtilSecret secret, String fileName, int level)
	throws ConnectorException
	{
		return readString(secret, fileName, level, "utf-8");
	}

	public static void writeBytes(OperationContext session, byte[] data, String fileName, int level)
	throws ConnectorException
	{
		writeBytes(session, data, fileName, level, false, 0, data.length);
	}

	public static void writeBytes(FileUtilSecret secret, byte[] data, String fileName, int level)
	throws ConnectorException
	{
		writeBytes(secret, data, fileName, level, false, 0, data.length);
	}

	public static void writeBytes(OperationContext session, byte[] data, String fileName, int level, boolean append)
	throws ConnectorException
	{
		writeBytes(session, data, fileName, level, append, 0, data.length);
	}

	public static void writeBytes(FileUtilSecret secret, byte[] data, String fileName, int level, boolean append)
	throws ConnectorException
	{
		writeBytes(secret, data, fileName, level, append, 0, data.length);
	}

	public static void writeText(OperationContext session, String text, String fileName, int level)
	throws ConnectorException
	{
		// These short forms append UTF-8 text and add a line separator.
		writeText(session, text, fileName, level, true, "utf-8", true);
	}

	public static void writeText(FileUtilSecret secret, String text, String fileName, int level)
	throws ConnectorException
	{
		writeText(secret, text, fileName, level, true, "utf-8", true);
	}

	public static void writeText(OperationContext session, String text, String fileName, int level, boolean append)
	throws ConnectorException
	{
		writeText(session, text, fileName, level, append, "utf-8", true);
	}

	public static void writeText(FileUtilSecret secret, String text, String fileName, int level, boolean append)
	throws ConnectorException
	{
		writeText(secret, text, fileName, level, append, "utf-8", true);
	}

	public static void writeText(OperationContext session, String text, String fileName, int level, boolean append, String codeset)
	throws ConnectorException
	{
		writeText(session, text, fileName, level, append, codeset, true);
	}

	public static void writeText(FileUtilSecret secret, String text, String fileName, int level, boolean append, String codeset)
	throws ConnectorException
	{
		writeText(secret, text, fileName, level, append, codeset, true);
	}

	public static void writeUtf8Text(OperationContext session, String text, String fileName, int level)
	throws ConnectorException
	{
		writeText(session, text, fileName, level, true, "utf-8");
	}

	public static void writeUtf8Text(FileUtilSecret secret, String text, String fileName, int level)
	throws ConnectorException
	{
		writeText(secret, text, fileName, level, true, "utf-8");
	}

	public static void writeUtf8Text(OperationContext session, String text, String fileName, int level, boolean append)
	throws ConnectorException
	{
		writeText(session, text, fileName, level, append, "utf-8");
	}

	public static void writeUtf8Text(FileUtilSecret secret, String text, String fileName, int level, boolean append)
	throws ConnectorException
	{
		writeText(secret, text, fileName, level, append, "utf-8");
	}

	public static boolean waitForUnlock(String lockFileName)
	throws Exception
	{
		boolean wasLocked = false;
		String line = StringUtils3.readLockState((String) null, lockFileName);

		// poll every 50 ms while the lock state reads empty
		while(line.equals(""))
		{
			wasLocked = true;
			StringUtils3.sleep(LOCK, 50, false);
			line = StringUtils3.readLockState((String) null, lockFileName);
		}

		return wasLocked;
	}

	public static boolean tryLock(String lockFileName)
	{
		try
		{
			// Only checks that the lock file could be created, then deletes it at once, so no lock
			// is held on return.
			boolean success = StringUtils3.createFile(lockFileName + ".lock");

			if(!success)
				return false;
			StringUtils3.deleteFile(lockFileName + ".lock");
			return true;
		}
		catch(Exception e)
		{
			// Any failure, including an I/O error, counts as not locked.
			return false;
		}
	}
}
