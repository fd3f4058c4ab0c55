package JalraTor;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES through the Java security providers, in the mode given by number: 0 CBC, 1 ECB, 2 OFB,
 * 3 CFB, 4 CTS, 5 8OFB, 6 GCM, 7 8CFB. The block modes pad as the padding number says: 0 PKCS7,
 * 1 zeros, 2 none, 3 ANSI X9.23, 4 ISO 10126; GCM keeps its tag apart from the cipher text.
 */
public class CipherBase
{
	private static final String[] MODE_NAMES = { "CBC", "ECB", "OFB", "CFB", "CTS", "OFB8", "GCM", "CFB8" };
	private static final int PADDING_PKCS7 = 0;
	private static final int PADDING_ZEROS = 1;
	private static final int PADDING_NONE = 2;
	private static final int PADDING_ANSIX923 = 3;
	private static final int PADDING_ISO10126 = 4;
	private static final int BLOCK = 16;

	protected final Object owner;
	protected final Object context;
	private int mode;
	private int padding;
	private int keySize;
	private int tagBits = 128;
	private byte[] key = new byte[0];
	private byte[] iv = new byte[0];
	private byte[] aad = new byte[0];
	private byte[] tag = new byte[0];
	private byte[] input = new byte[0];
	private byte[] output = new byte[0];
	private Cipher stream;
	// What the open stream has taken in, and, when decrypting with a padding added here, the
	// last block it gave out, held back until the end shows whether it carries the padding.
	private long taken;
	private byte[] heldBack = new byte[0];

	public CipherBase()
	{
		this(null, null, 0);
	}

	public CipherBase(Object owner, Object context, int mode)
	{
		this.owner = owner;
		this.context = context;
		setMode(mode);
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		if (mode < 0 || mode >= MODE_NAMES.length)
			throw new ProtocolException("The Enum value '" + mode + "' is invalid.");
		this.mode = mode;
		this.stream = null;
	}

	public int getPadding()
	{
		return padding;
	}

	public void setPadding(int padding)
	{
		if (padding < PADDING_PKCS7 || padding > PADDING_ISO10126)
			throw new ProtocolException("The Enum value '" + padding + "' is invalid.");
		this.padding = padding;
		this.stream = null;
	}

	/**
	 * The length in bits of the key made when none is set.
	 */
	public void setKeySize(int keySize)
	{
		this.keySize = keySize;
	}

	public byte[] getKey()
	{
		return key;
	}

	public void setKey(byte[] key)
	{
		this.key = key == null ? new byte[0] : key;
		this.stream = null;
	}

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv == null ? new byte[0] : iv;
		this.stream = null;
	}

	public void setAad(byte[] aad)
	{
		this.aad = aad == null ? new byte[0] : aad;
	}

	public void setTagBits(int tagBits)
	{
		this.tagBits = tagBits;
	}

	public byte[] getTag()
	{
		return tag;
	}

	public void setTag(byte[] tag)
	{
		this.tag = tag == null ? new byte[0] : tag;
	}

	public void setInput(byte[] input)
	{
		this.input = input == null ? new byte[0] : input;
	}

	public byte[] getOutput()
	{
		return output;
	}

	public void encryptData()
	{
		stream = null;
		output = run(Cipher.ENCRYPT_MODE, input, false);
	}

	public void decryptData()
	{
		stream = null;
		output = run(Cipher.DECRYPT_MODE, input, false);
	}

	/**
	 * When more follows, data is one piece of a longer message: the cipher goes on from the last
	 * piece and gives what it can so far. The last piece, or a whole message, finishes it.
	 */
	public byte[] encryptData(byte[] data, boolean more)
	{
		output = run(Cipher.ENCRYPT_MODE, data, more);
		return output;
	}

	public byte[] decryptData(byte[] data, boolean more)
	{
		output = run(Cipher.DECRYPT_MODE, data, more);
		return output;
	}

	private byte[] run(int direction, byte[] data, boolean more)
	{
		boolean gcm = MODE_NAMES[mode].equals("GCM");
		boolean padHere = isBlockMode() && padding != PADDING_PKCS7 && padding != PADDING_NONE;
		try
		{
			if (stream == null)
			{
				stream = open(direction, gcm);
				taken = 0;
				heldBack = new byte[0];
			}
			if (padHere && direction == Cipher.ENCRYPT_MODE && !more)
				data = pad(data, taken + data.length);
			taken += data.length;
			if (more)
			{
				byte[] part = stream.update(data);
				part = part == null ? new byte[0] : part;
				if (!padHere || direction == Cipher.ENCRYPT_MODE)
					return part;
				byte[] all = concat(heldBack, part);
				int keep = Math.min(BLOCK, all.length);
				heldBack = Arrays.copyOfRange(all, all.length - keep, all.length);
				return Arrays.copyOf(all, all.length - keep);
			}
			Cipher last = stream;
			stream = null;
			if (!gcm && padHere && direction == Cipher.DECRYPT_MODE)
				return unpad(concat(heldBack, last.doFinal(data)));
			if (!gcm)
				return last.doFinal(data);
			if (direction == Cipher.DECRYPT_MODE)
			{
				byte[] sealed = Arrays.copyOf(data, data.length + tag.length);
				System.arraycopy(tag, 0, sealed, data.length, tag.length);
				return last.doFinal(sealed);
			}
			byte[] sealed = last.doFinal(data);
			int textLength = sealed.length - tagBits / 8;
			tag = Arrays.copyOfRange(sealed, textLength, sealed.length);
			return Arrays.copyOf(sealed, textLength);
		}
		catch (GeneralSecurityException ex)
		{
			stream = null;
			throw new ProtocolException(ex);
		}
	}

	private Cipher open(int direction, boolean gcm) throws GeneralSecurityException
	{
		if (key.length == 0)
		{
			if (keySize <= 0)
				throw new ProtocolException("No key specified.");
			key = new byte[keySize / 8];
			new SecureRandom().nextBytes(key);
		}
		String name = MODE_NAMES[mode];
		String scheme = isBlockMode() && padding == PADDING_PKCS7 ? "PKCS5Padding" : "NoPadding";
		Cipher cipher = Cipher.getInstance("AES/" + name + "/" + scheme);
		SecretKeySpec spec = new SecretKeySpec(key, "AES");
		if (gcm)
		{
			cipher.init(direction, spec, new GCMParameterSpec(tagBits, iv));
			cipher.updateAAD(aad);
		}
		else if (name.equals("ECB"))
			cipher.init(direction, spec);
		else if (iv.length > 0)
			cipher.init(direction, spec, new IvParameterSpec(iv));
		else
		{
			cipher.init(direction, spec);
			iv = cipher.getIV();
		}
		return cipher;
	}

	private boolean isBlockMode()
	{
		return MODE_NAMES[mode].equals("CBC") || MODE_NAMES[mode].equals("ECB");
	}

	/**
	 * The last piece of a message of total bytes, padded to whole blocks: zeros only where the
	 * message falls short of a block; ANSI X9.23 zeros and ISO 10126 random bytes always, a whole
	 * block when none falls short, the last byte counting the bytes added.
	 */
	private byte[] pad(byte[] data, long total)
	{
		int count = BLOCK - (int) (total % BLOCK);
		if (padding == PADDING_ZEROS)
			return Arrays.copyOf(data, data.length + count % BLOCK);
		byte[] padded = Arrays.copyOf(data, data.length + count);
		if (padding == PADDING_ISO10126)
		{
			byte[] noise = new byte[count - 1];
			new SecureRandom().nextBytes(noise);
			System.arraycopy(noise, 0, padded, data.length, noise.length);
		}
		padded[padded.length - 1] = (byte) count;
		return padded;
	}

	private byte[] unpad(byte[] data)
	{
		if (padding == PADDING_ZEROS)
		{
			int end = data.length;
			while (end > 0 && data[end - 1] == 0)
				end--;
			return Arrays.copyOf(data, end);
		}
		int count = data.length == 0 ? 0 : data[data.length - 1] & 0xff;
		boolean valid = count >= 1 && count <= BLOCK && count <= data.length;
		for (int i = data.length - count; valid && padding == PADDING_ANSIX923 && i < data.length - 1; i++)
			valid = data[i] == 0;
		if (!valid)
			throw new ProtocolException("Invalid padding.");
		return Arrays.copyOf(data, data.length - count);
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}
}
