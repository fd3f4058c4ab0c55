package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * LZW in the Unix compress (.Z) format: the header 1F 9D and a flags byte (block mode, 16-bit
 * codes), then codes packed low bit first. Codes start 9 bits wide and grow with the table; they
 * go in groups of eight, and a group is padded out whenever the width changes or the table is
 * cleared. Progress is reported as a percentage through the listener's onCode.
 */
class LzwCodec
{
	private static final int MAX_BITS = 16;
	private static final int MAX_MAX_CODE = 1 << MAX_BITS;
	private static final int CLEAR = 256;
	private static final int FIRST = 257;

	public static void compress(InputStream in, OutputStream out, TransferListener listener, long total)
		throws IOException
	{
		out.write(0x1F);
		out.write(0x9D);
		out.write(MAX_BITS | 0x80);
		Progress progress = new Progress(listener, total);
		CodeWriter writer = new CodeWriter(out);
		HashMap<Integer, Integer> table = new HashMap<Integer, Integer>();
		int ent = in.read();
		if (ent < 0)
			return;
		progress.add(1);
		int c;
		while ((c = in.read()) >= 0)
		{
			progress.add(1);
			int key = (ent << 8) | c;
			Integer known = table.get(key);
			if (known != null)
			{
				ent = known.intValue();
				continue;
			}
			writer.write(ent);
			ent = c;
			if (writer.freeEnt < MAX_MAX_CODE)
				table.put(key, writer.freeEnt++);
		}
		writer.write(ent);
		writer.finish();
	}

	public static void decompress(InputStream in, OutputStream out, TransferListener listener, long total)
		throws IOException
	{
		if (in.read() != 0x1F || in.read() != 0x9D)
			throw new IOException("Not in compress (.Z) format.");
		int flags = in.read();
		if (flags < 0)
			throw new IOException("Not in compress (.Z) format.");
		int maxBits = flags & 0x1F;
		boolean blockMode = (flags & 0x80) != 0;
		if (maxBits < 9 || maxBits > MAX_BITS)
			throw new IOException("Unsupported code width: " + maxBits + " bits.");
		int maxMaxCode = 1 << maxBits;

		Progress progress = new Progress(listener, total);
		CodeReader reader = new CodeReader(in, progress);
		int[] prefix = new int[maxMaxCode];
		byte[] suffix = new byte[maxMaxCode];
		for (int i = 0; i < 256; i++)
			suffix[i] = (byte) i;
		byte[] stack = new byte[maxMaxCode];

		int nBits = 9;
		int maxCode = (1 << nBits) - 1;
		int freeEnt = blockMode ? FIRST : 256;
		int oldCode = -1;
		int finChar = 0;
		while (true)
		{
			if (freeEnt > maxCode)
			{
				if (!reader.skipToGroupEnd(nBits))
					break;
				nBits++;
				maxCode = nBits == maxBits ? maxMaxCode : (1 << nBits) - 1;
			}
			int code = reader.read(nBits);
			if (code < 0)
				break;
			if (oldCode == -1)
			{
				if (code >= 256)
					throw new IOException("Invalid compressed data.");
				finChar = oldCode = code;
				out.write(code);
				continue;
			}
			if (code == CLEAR && blockMode)
			{
				freeEnt = FIRST - 1;
				if (!reader.skipToGroupEnd(nBits))
					break;
				nBits = 9;
				maxCode = (1 << nBits) - 1;
				continue;
			}
			int inCode = code;
			int sp = stack.length;
			if (code >= freeEnt)
			{
				if (code > freeEnt)
					throw new IOException("Invalid compressed data.");
				stack[--sp] = (byte) finChar;
				code = oldCode;
			}
			while (code >= 256)
			{
				stack[--sp] = suffix[code];
				code = prefix[code];
			}
			finChar = code;
			stack[--sp] = (byte) finChar;
			out.write(stack, sp, stack.length - sp);
			if (freeEnt < maxMaxCode)
			{
				prefix[freeEnt] = oldCode;
				suffix[freeEnt] = (byte) finChar;
				freeEnt++;
			}
			oldCode = inCode;
		}
	}

	private static class Progress
	{
		private final TransferListener listener;
		private final long total;
		private long done = 0;
		private int percent = -1;

		Progress(TransferListener listener, long total)
		{
			this.listener = listener;
			this.total = total;
		}

		void add(int count)
		{
			done += count;
			if (listener == null || total <= 0)
				return;
			int now = (int) Math.min(100, done * 100 / total);
			if (now != percent)
			{
				percent = now;
				listener.onCode(now);
			}
		}
	}

	/** Packs codes low bit first into groups of eight codes, nBits bytes a group. */
	private static class CodeWriter
	{
		private final OutputStream out;
		private final byte[] group = new byte[MAX_BITS];
		private int offset = 0;
		private int nBits = 9;
		private int maxCode = (1 << 9) - 1;
		int freeEnt = FIRST;

		CodeWriter(OutputStream out)
		{
			this.out = out;
		}

		void write(int code) throws IOException
		{
			for (int i = 0; i < nBits; i++, offset++)
			{
				if (((code >>> i) & 1) != 0)
					group[offset >> 3] |= (byte) (1 << (offset & 7));
			}
			if (offset == nBits << 3)
				flushGroup();
			// The width grows once the next free code no longer fits; the group in progress is
			// padded out first, as readers expect.
			if (freeEnt > maxCode)
			{
				if (offset > 0)
					flushGroup();
				nBits++;
				maxCode = nBits == MAX_BITS ? MAX_MAX_CODE : (1 << nBits) - 1;
			}
		}

		private void flushGroup() throws IOException
		{
			out.write(group, 0, nBits);
			java.util.Arrays.fill(group, (byte) 0);
			offset = 0;
		}

		void finish() throws IOException
		{
			if (offset > 0)
				out.write(group, 0, (offset + 7) >> 3);
			offset = 0;
		}
	}

	/** Reads codes low bit first, counting the bits of the current group. */
	private static class CodeReader
	{
		private final InputStream in;
		private final Progress progress;
		private long bits = 0;
		private int count = 0;
		private long groupBits = 0;

		CodeReader(InputStream in, Progress progress)
		{
			this.in = in;
			this.progress = progress;
		}

		private boolean fill(int needed) throws IOException
		{
			while (count < needed)
			{
				int b = in.read();
				if (b < 0)
					return false;
				progress.add(1);
				bits |= ((long) b) << count;
				count += 8;
			}
			return true;
		}

		/** The next code, or -1 when the data ends (a shorter tail is padding). */
		int read(int nBits) throws IOException
		{
			if (!fill(nBits))
				return -1;
			int code = (int) (bits & ((1L << nBits) - 1));
			bits >>>= nBits;
			count -= nBits;
			groupBits += nBits;
			return code;
		}

		/** Skips the padding up to the end of the current group; false when the data ends. */
		boolean skipToGroupEnd(int nBits) throws IOException
		{
			long size = (long) nBits << 3;
			int skip = (int) ((size - groupBits % size) % size);
			groupBits = 0;
			while (skip > 0)
			{
				int step = Math.min(skip, 32);
				if (!fill(step))
					return false;
				bits >>>= step;
				count -= step;
				skip -= step;
			}
			return true;
		}
	}
}
