package JalraTor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * The client side of an NTLM handshake (MS-NLMP): with no challenge, createToken makes the
 * NEGOTIATE message; given the server's CHALLENGE, it makes the AUTHENTICATE message for the user
 * and password. LM response mode two answers with NTLMv2 and LMv2 responses; mode one with NTLMv1
 * and LM ones, or the NTLMv1 response twice when no LM response is to be sent.
 */
class NtlmContext
{
	private static final int NEGOTIATE_UNICODE = 0x00000001;
	private static final int NEGOTIATE_OEM = 0x00000002;
	private static final int REQUEST_TARGET = 0x00000004;
	private static final int NEGOTIATE_NTLM = 0x00000200;
	private static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000;
	private static final int NEGOTIATE_TARGET_INFO = 0x00800000;
	private static final int CLIENT_FLAGS = NEGOTIATE_UNICODE | NEGOTIATE_OEM | REQUEST_TARGET | NEGOTIATE_NTLM
			| NEGOTIATE_ALWAYS_SIGN;
	private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.ISO_8859_1);
	private static final int AV_EOL = 0;
	private static final int AV_CHANNEL_BINDINGS = 10;
	// Seconds from 1601-01-01, where FILETIME starts, to 1970-01-01.
	private static final long FILETIME_EPOCH_SECONDS = 11644473600L;

	private boolean lmModeTwo;
	private boolean noLmResponseNtlmV1;
	private boolean usePlatformApi;
	private boolean useSecurityContext;
	private Certificate2 securityContext;
	private String workstation = "";

	public NtlmContext(boolean lmModeTwo)
	{
		this.lmModeTwo = lmModeTwo;
	}

	public boolean isLmModeTwo()
	{
		return lmModeTwo;
	}

	public void setLmModeTwo(boolean lmModeTwo)
	{
		this.lmModeTwo = lmModeTwo;
	}

	public boolean isNoLmResponseNtlmV1()
	{
		return noLmResponseNtlmV1;
	}

	public void setNoLmResponseNtlmV1(boolean noLmResponseNtlmV1)
	{
		this.noLmResponseNtlmV1 = noLmResponseNtlmV1;
	}

	public void setUsePlatformApi(boolean usePlatformApi)
	{
		this.usePlatformApi = usePlatformApi;
	}

	/**
	 * The credentials the platform API logs on with, in place of a user and password.
	 */
	public Certificate2 getSecurityContext()
	{
		return securityContext;
	}

	public void setSecurityContext(Certificate2 securityContext)
	{
		this.securityContext = securityContext;
	}

	public void setUseSecurityContext(boolean useSecurityContext)
	{
		this.useSecurityContext = useSecurityContext;
	}

	public String getWorkstation()
	{
		return workstation;
	}

	public void setWorkstation(String workstation)
	{
		this.workstation = workstation == null ? "" : workstation;
	}

	/**
	 * The next token of the handshake. A user given as DOMAIN\name takes its domain from there
	 * when no domain is given. With channel bindings, an NTLMv2 response binds itself to them.
	 */
	public byte[] createToken(String mechanism, String user, String domain, String password, String target,
			byte[] challenge, byte[] channelBindings)
	{
		if (!"NTLM".equalsIgnoreCase(mechanism))
			throw new ProtocolException(104, "Unsupported security package: " + mechanism);
		if (usePlatformApi || useSecurityContext)
			throw new ProtocolException(105, "The platform NTLM API is not available here.");
		if (challenge == null || challenge.length == 0)
			return negotiate();
		String name = user == null ? "" : user;
		String realm = domain == null ? "" : domain;
		int slash = name.indexOf('\\');
		if (slash >= 0) {
			if (realm.length() == 0)
				realm = name.substring(0, slash);
			name = name.substring(slash + 1);
		}
		try {
			return authenticate(challenge, name, realm, password == null ? "" : password, channelBindings);
		}
		catch (GeneralSecurityException ex) {
			throw new ProtocolException(ex, "Cannot answer the NTLM challenge: " + ex.getMessage());
		}
	}

	private static byte[] negotiate()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(SIGNATURE, 0, SIGNATURE.length);
		writeInt(out, 1);
		writeInt(out, CLIENT_FLAGS);
		// Neither domain nor workstation is supplied: two empty buffers pointing past the header.
		writeBuffer(out, 0, 32);
		writeBuffer(out, 0, 32);
		return out.toByteArray();
	}

	private byte[] authenticate(byte[] challenge, String user, String domain, String password, byte[] channelBindings)
			throws GeneralSecurityException
	{
		if (challenge.length < 32 || !Arrays.equals(Arrays.copyOf(challenge, 8), SIGNATURE) || readInt(challenge, 8, 4) != 2)
			throw new ProtocolException(106, "Invalid NTLM challenge.");
		int serverFlags = readInt(challenge, 20, 4);
		byte[] serverChallenge = Arrays.copyOfRange(challenge, 24, 32);
		byte[] targetInfo = new byte[0];
		if ((serverFlags & NEGOTIATE_TARGET_INFO) != 0 && challenge.length >= 48) {
			int length = readInt(challenge, 40, 2);
			int offset = readInt(challenge, 44, 4);
			if (offset + length <= challenge.length)
				targetInfo = Arrays.copyOfRange(challenge, offset, offset + length);
		}
		byte[] ntHash = md4(password.getBytes(StandardCharsets.UTF_16LE));
		byte[] lmResponse;
		byte[] ntResponse;
		if (lmModeTwo) {
			byte[] key = hmacMd5(ntHash, (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
			byte[] clientChallenge = new byte[8];
			new SecureRandom().nextBytes(clientChallenge);
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			blob.write(new byte[] { 1, 1, 0, 0, 0, 0, 0, 0 }, 0, 8);
			writeLong(blob, (System.currentTimeMillis() / 1000 + FILETIME_EPOCH_SECONDS) * 10000000L);
			blob.write(clientChallenge, 0, 8);
			writeInt(blob, 0);
			byte[] info = channelBindings == null ? targetInfo : bind(targetInfo, channelBindings);
			blob.write(info, 0, info.length);
			writeInt(blob, 0);
			byte[] temp = blob.toByteArray();
			ntResponse = concat(hmacMd5(key, concat(serverChallenge, temp)), temp);
			lmResponse = concat(hmacMd5(key, concat(serverChallenge, clientChallenge)), clientChallenge);
		}
		else {
			ntResponse = desl(ntHash, serverChallenge);
			lmResponse = noLmResponseNtlmV1 ? ntResponse : desl(lmHash(password), serverChallenge);
		}
		boolean unicode = (serverFlags & NEGOTIATE_UNICODE) != 0;
		byte[][] fields = { lmResponse, ntResponse, text(domain, unicode), text(user, unicode), text(workstation, unicode),
				new byte[0] };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(SIGNATURE, 0, SIGNATURE.length);
		writeInt(out, 3);
		int offset = 64;
		for (byte[] field : fields) {
			writeBuffer(out, field.length, offset);
			offset += field.length;
		}
		writeInt(out, (serverFlags & CLIENT_FLAGS) | (unicode ? NEGOTIATE_UNICODE : NEGOTIATE_OEM));
		for (byte[] field : fields)
			out.write(field, 0, field.length);
		return out.toByteArray();
	}

	/**
	 * The server's target information with an MsvAvChannelBindings pair, the MD5 hash of the
	 * bindings, put in before its end.
	 */
	private static byte[] bind(byte[] targetInfo, byte[] channelBindings) throws GeneralSecurityException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos + 4 <= targetInfo.length && readInt(targetInfo, pos, 2) != AV_EOL) {
			int length = readInt(targetInfo, pos + 2, 2);
			out.write(targetInfo, pos, Math.min(4 + length, targetInfo.length - pos));
			pos += 4 + length;
		}
		writeShort(out, AV_CHANNEL_BINDINGS);
		writeShort(out, 16);
		out.write(MessageDigest.getInstance("MD5").digest(channelBindings), 0, 16);
		writeShort(out, AV_EOL);
		writeShort(out, 0);
		return out.toByteArray();
	}

	private static byte[] text(String value, boolean unicode)
	{
		return value.getBytes(unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
	}

	private static byte[] md4(byte[] data)
	{
		MD4Digest digest = new MD4Digest();
		digest.update(data, 0, data.length);
		byte[] hash = new byte[16];
		digest.doFinal(hash, 0);
		return hash;
	}

	private static byte[] hmacMd5(byte[] key, byte[] data) throws GeneralSecurityException
	{
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		return mac.doFinal(data);
	}

	/**
	 * The LM hash: the password in upper case, cut or padded to 14 bytes, each half the DES key
	 * that encrypts "KGS!@#$%".
	 */
	private static byte[] lmHash(String password) throws GeneralSecurityException
	{
		byte[] key = Arrays.copyOf(password.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.ISO_8859_1), 14);
		byte[] magic = "KGS!@#$%".getBytes(StandardCharsets.ISO_8859_1);
		return concat(des(key, 0, magic), des(key, 7, magic));
	}

	/**
	 * The 16-byte key padded to 21 bytes, each third the DES key that encrypts the challenge.
	 */
	private static byte[] desl(byte[] key, byte[] challenge) throws GeneralSecurityException
	{
		byte[] padded = Arrays.copyOf(key, 21);
		return concat(concat(des(padded, 0, challenge), des(padded, 7, challenge)), des(padded, 14, challenge));
	}

	/**
	 * Encrypts one block with DES, under the 56-bit key at offset spread over eight bytes.
	 */
	private static byte[] des(byte[] key, int offset, byte[] block) throws GeneralSecurityException
	{
		byte[] spread = new byte[8];
		long bits = 0;
		for (int i = 0; i < 7; i++)
			bits = (bits << 8) | (key[offset + i] & 0xff);
		for (int i = 0; i < 8; i++)
			spread[i] = (byte) (((bits >>> (49 - 7 * i)) & 0x7f) << 1);
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(spread, "DES"));
		return cipher.doFinal(block);
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}

	private static int readInt(byte[] data, int offset, int count)
	{
		int value = 0;
		for (int i = count - 1; i >= 0; i--)
			value = (value << 8) | (data[offset + i] & 0xff);
		return value;
	}

	private static void writeShort(ByteArrayOutputStream out, int value)
	{
		out.write(value & 0xff);
		out.write((value >>> 8) & 0xff);
	}

	private static void writeInt(ByteArrayOutputStream out, int value)
	{
		writeShort(out, value);
		writeShort(out, value >>> 16);
	}

	private static void writeLong(ByteArrayOutputStream out, long value)
	{
		writeInt(out, (int) value);
		writeInt(out, (int) (value >>> 32));
	}

	/**
	 * A security buffer: the length twice, then where the bytes start in the message.
	 */
	private static void writeBuffer(ByteArrayOutputStream out, int length, int offset)
	{
		writeShort(out, length);
		writeShort(out, length);
		writeInt(out, offset);
	}
}
