/*
 * Reads and writes a keybox file (magic "KBXf") that holds OpenPGP public keys as a run of
 * checksummed blobs. parse moves one shared cursor, offset, through the byte array using the
 * private read helpers; the unsigned, skip and range readers check bounds first and throw
 * ProtocolException on truncation. After the 32-byte header blob, key blobs are read until the
 * data ends. Only type-2 blobs with a matching checksum add keys to the keys vector. The optional
 * listener receives log text and events. writeKeyRing writes a header and then one blob per key
 * pair.
 */
package JalraTor;

import java.io.IOException;
import java.util.Vector;

class PublicKeyRingParser extends ElementBase
{
	/**
	 * The bytes being parsed; offset is the cursor into them, shared by every read helper.
	 */
	private byte[] data;
	private int offset;
	private long createdAt;
	private long lastMaintenanceRun;
	private int flags;
	/**
	 * Cleared at the start of each parse and returned as the same object by getKeys, so callers
	 * see later parses.
	 */
	private Vector keys = new Vector();
	private BaseSchemaProvider listener = null;
	
	public void setListener(BaseSchemaProvider listener)
	{
		this.listener = listener;
	}
	
	public Vector getKeys()
	{
		return keys;
	}
		
	public PublicKeyRingParser()
	{
		createdAt = 0;
		lastMaintenanceRun = 0;
		flags = 0;
		offset = 0;
		listener = null;
	}

	public void parse(byte[] data)
	{
		BinaryBuffer magic = new BinaryBuffer();

		this.data = data;
		offset = 0;
		keys.clear();		
		// The header blob is 32 bytes: length (4), type (1), version (1), flags (2), magic (4), a
		// reserved int, created-at, last-maintenance and two more ints.
		int blobLen = readInt();
		int blobType = readByte();
		
		// A first blob of any type other than 1 is rejected as not being a keybox.
		if (blobType != 1)
			throw new ProtocolException(147, PgpUtil.errorMessage(147));
		
		readByte();
		flags = readUnsignedShort();
		readInto(4, magic);		
		
		if (!magic.equalsText("KBXf"))
			throw new ProtocolException(147, PgpUtil.errorMessage(147));
		
		readInt();
		createdAt = readInt();
		lastMaintenanceRun = readInt();
		readInt();
		readInt();
		
		// The diagnostic text is built only when the listener has log level 2 enabled.
		if (hasFlag())
		{
			TextBuffer sb = new TextBuffer();
			sb.setFormat("Found First blob. Length: %d, Flags: %d, Created at: %d, Last maintenance run: %d", blobLen, flags, createdAt, lastMaintenanceRun);
			notifyMessage(sb.getText());
		}		
	
		// Each readKeyBlob call ends with offset at its blob's start plus its length, so the loop
		// stops at the end of the data or throws on a truncated blob.
		while (offset < data.length)
		{
			readKeyBlob();		
		}
	}
	
	public static void writeKeyRing(String file, Vector keys) throws IOException
	{
		TextBuffer dir = new TextBuffer();
		if (PgpUtil.fileExists(file))
		{
			PgpUtil.readFile(file, dir);
		}
		
		BinaryBuffer buffer = new BinaryBuffer();

		// A file whose text is longer than 32 characters supplies the header from that text,
		// limited to 32. Missing or shorter files get a fresh header from writeHeader.
		if (dir.length() <= 32)
			writeHeader(buffer);
		else
			buffer.insertStringPrefix(dir.getText(), 32);
		
		for(int i = 0; i < keys.size(); i++)
		{
			writeKeyBlob(((PgpKeyPair)keys.get(i)).getPublicKey(), buffer);
		}
		
		PgpUtil.writeFile(file, buffer.getBytes(), buffer.length());
	}
	
	public static boolean hasKeyRing(String configLocation)
	{
		// A directory counts only if it contains pubring.kbx. Any other path counts if its name
		// ends with pubring.kbx, without checking that it exists.
		if (PgpUtil.isDirectory(configLocation))
		{
			TextBuffer sb = new TextBuffer();
			PgpUtil.combinePath(configLocation, "pubring.kbx", sb);
			
			return PgpUtil.fileExists(sb.getText());
		}
		else
		{
			TextBuffer sb = new TextBuffer();
			sb.setText(configLocation);
			
			return sb.endsWith("pubring.kbx");
		}
	}
	
	private void readKeyBlob()
	{
		// Offsets stored inside the blob, such as key ids, user ids and the key data, are relative
		// to this start position.
		int startOffset = offset;
		
		int blobLen = readInt();
		byte blobType = readByte();
		byte blobVersion = readByte();
		int blobFlags = readUnsignedShort();
			
		// These two fields locate the encoded key data inside the blob; the offset is checked
		// against the cursor further down.
		int certInfoOffset = readInt();
		int certInfoLen = readInt();

		int cnkeys = readUnsignedShort();
		int cinfolen = readUnsignedShort();
		boolean hasFlag = hasFlag();
		
		BinaryBuffer currentThumbprint = new BinaryBuffer();
		BinaryBuffer currentKeyId = new BinaryBuffer();
		TextBuffer sb = new TextBuffer();
		
		Vector keyIds = new Vector();

		if (hasFlag)
		{
			sb.appendFormat("Found key blob. Length: %d, Type: %s, Version: %d, Blob-Flags: %d, ",  blobLen, keyTypeName(blobType), blobVersion, blobFlags);
			sb.appendFormat("Data-Offset: %d, Data-Length: %d, Key-Count: %d, Key-Info-Length: %d.\r\n", certInfoOffset, certInfoLen, cnkeys, cinfolen);
		}

		// Each key-info record is cinfolen bytes: a 20-byte fingerprint, a 4-byte key-id offset, 2
		// bytes of flags and 2 reserved bytes, which make up the 28 bytes read, followed by
		// padding.
		for (int i = 0; i < cnkeys; i++)
		{
			currentThumbprint.clear();
			currentKeyId.clear();
			ensureAvailable(cinfolen);
			
			readInto(20, currentThumbprint); // thumbprint
			
			int keyIdOffset = readInt();				
			int keyFlags = readUnsignedShort();
			readUnsignedShort();

			skip(cinfolen - 28);
			currentKeyId.clear();						
	
			// The 8-byte key id is copied from the stored blob-relative offset, not from the
			// cursor.
			currentKeyId.insertBytesRange(data, startOffset + keyIdOffset, 8);				
			PendingPacket keyInfo = new PendingPacket();
			keyInfo.reset(currentThumbprint.getBytes(), 20, currentKeyId, keyFlags);
			
			keyIds.add(keyInfo);
			
			if (hasFlag)
			{
				sb.appendFormat("\t[%d] Key-Fingerprint: ", new Object[]{i});
				sb.appendHex(currentThumbprint.getBytes(), 0, 20);
				sb.appendFormat(" Key-Flags: %d, Key-Kid-Offset: %d, Key-Kid: ", keyFlags, keyIdOffset);
				sb.appendHex(currentKeyId.getBytes(), 0, currentKeyId.length());
				sb.append("\r\n");
			}
		}
		
		// A length-prefixed serial number follows the key-info records.
		BinaryBuffer hh = new BinaryBuffer();
		int serialNumberLen = readUnsignedShort();
		readInto(serialNumberLen, hh);
		
		if (hasFlag)
		{
			sb.append("Serial-Number: ");
			sb.appendHex(hh.getBytes(), 0, hh.length());
			sb.append(", ");
		}
		
		int cuids = readUnsignedShort();
		int cuidinfolen = readUnsignedShort();
		
		if (hasFlag)
		{
			sb.appendFormat("Uid-Count: %d, Uid-Info-Length: %d\r\n", cuids, cuidinfolen);
		}
		
		// Each user-id record is cuidinfolen bytes, of which 12 are read: offset, length, flags
		// and validity.
		for (int i = 0; i < cuids; i++)
		{
			ensureAvailable(cuidinfolen);
			
			int uid_off = readInt();
			int uid_len = readInt();
			int uid_flags = readUnsignedShort();
			int uid_validity = readUnsignedShort();
		
			skip(cuidinfolen - 12);
			// The user-id text goes into currentKeyId only for the log line; that buffer is
			// cleared before the public-key bytes are read.
			currentKeyId.insertBytesRange(data, startOffset + uid_off, uid_len);				
		
			if (hasFlag)
			{
				sb.appendFormat("\t[%d] Uid-Offset: %d, Uid-Length: %d, Uid-Flags: %d, Uid-Validity: %d, Uid: %s\r\n", 
						new Object[] {i, uid_off, uid_len, uid_flags, uid_validity, currentKeyId.getText() });				
			}
		}
		
		// A signature count and an ignored info length are followed by one 4-byte entry per
		// signature, all skipped.
		int csignatures = readUnsignedShort();
		readUnsignedShort();
		
		for (int i = 0; i < csignatures; i++)
		{
			readInt();
		}
				
		// Fixed trailer fields are skipped: two single bytes, a short and three ints, then a
		// length-prefixed public-key block.
		readUnsignedByte();
		readUnsignedByte();
		readUnsignedShort();
		readInt();
		readInt();
		readInt();
		int cpubkey = readInt();
				
		currentKeyId.clear();
		readInto(cpubkey, currentKeyId);

		// The encoded key data must start exactly where the cursor now stands. A mismatch throws,
		// which aborts the whole parse.
		if (startOffset + certInfoOffset != offset)
			throw new ProtocolException(147, PgpUtil.errorMessage(147));		

		BinaryBuffer cert = new BinaryBuffer();
		readInto(certInfoLen, cert);

		// The blob's last 20 bytes are the checksum. For example, a blob starting at 32 with
		// length 500 is skipped up to 512, and its checksum is read from 512 to 532.
		int skipLen = startOffset + blobLen - 20 - offset;
		if (skipLen < 0)
			throw new ProtocolException(147, PgpUtil.errorMessage(147));
		skip(skipLen);

		currentKeyId.clear();
		readInto(20, currentKeyId); // checksum
		
		if (hasFlag)
		{
			sb.append("Checksum: ");
			sb.appendHex(currentKeyId.getBytes(), 0, currentKeyId.length());
			
			notifyMessage(sb.getText());
		}			
	
		// Calculate blob's hash and compare it with the stored checksum

		boolean fine = verifyChecksum(data, startOffset, blobLen - 20, currentKeyId.getBytes(), currentKeyId.length());

		// A bad checksum is reported to the listener and this blob's keys are dropped. Parsing
		// continues because offset is already past the blob.
		if (!fine)
		{
			sb.setFormat("Key blob with base offset of %d has invalid checksum.", startOffset);
			notifyListener(147, sb.getText());
			return;
		}

		// Only OpenPGP blobs (type 2) are decoded, so X509 blobs are read and skipped. Each
		// fingerprint that parseKeys reports goes to the listener as its own event.
		if (blobType == 2)
		{
			StringList keyFingerprints = new StringList();
			
			PgpKey.parseKeys(cert.getBytes(), cert.length(), keys, true, keyFingerprints);
			
			if (keyFingerprints.size() > 0)
			{
				for(int i = 0; i < keyFingerprints.size(); i++)
				{
					notifyListener(117, keyFingerprints.get(i));
				}			
			}
		}
	}


	private static boolean verifyChecksum(byte[] data, int offset, int len, byte[] checksum, int checksumLength)
	{
		byte[] sha1 = null;
		
		try
		{
			CryptoFacade md = new CryptoFacade();
			md.initHash("SHA1");
			md.updateHashRange(data, offset, len, true);
			sha1 = md.getDigest();
		}
		catch(CryptoException ex)
		{
		}
		
		if (ByteUtil.arraysEqual(checksum, sha1))
			return true;
		
		// A checksum with four leading zero bytes holds an MD5 hash in the remaining bytes.
		
		if ((checksum[0] == 0) && (checksum[1] == 0) && (checksum[2] == 0) && (checksum[3] == 0))
		{		
			try
			{
				CryptoFacade md = new CryptoFacade();
				md.initHash("MD5");
				md.updateHashRange(data, offset, len, true);
				sha1 = md.getDigest();
			}
			catch(CryptoException ex)
			{
			}
		
			// Bytes 4 onward are compared with the MD5 digest; with a 20-byte checksum, that
			// covers all 16 MD5 bytes.
			for (int i = 4; i < checksumLength; i++)
			{
				if (checksum[i] != sha1[i - 4]) 
					return false;
			}

			return true;
		}
		
		return false;
	}
	
	private int readUnsignedByte()
	{
		return readUnsigned(1);
	}
	
	private int readUnsignedShort()
	{
		return readUnsigned(2);
	}

	private int readInt()
	{
		return readUnsigned(4);
	}
	
	/**
	 * Big-endian read of 1, 2 or 4 bytes that moves the shared cursor forward by the same amount.
	 */
	private int readUnsigned(int bytes)
	{
		ensureAvailable(bytes);
		
		int v = PgpUtil.readBigEndian(data, offset, bytes);
		offset += bytes;
		
		return v;
	}
	
	/**
	 * Reads one signed byte straight from the array, without calling ensureAvailable.
	 */
	private byte readByte()
	{
		byte b = data[offset];
		offset++;

		return b;
	}
	
	private void skip(int bytes)
	{
		ensureAvailable(bytes);
		offset += bytes;
	}
	
	private void readInto(int bytes, BinaryBuffer buf)
	{
		ensureAvailable(bytes);

		buf.appendBytesRange(data, offset, bytes);
		offset += bytes;
	}

	/**
	 * All truncation errors share this one ProtocolException, which ends parse.
	 */
	private void ensureAvailable(int bytes) throws ProtocolException
	{
		if (offset + bytes > data.length)
			throw new ProtocolException(147, PgpUtil.errorMessage(147));
	}

	private String keyTypeName(int keyType)
	{
		if (keyType == 2)
			return "OpenPGP";
		else if (keyType == 3)
			return "X509";
		else if (keyType == 1)
			return "FirstBlob";
		else
			return "";
	}
	
	private void notifyListener(int code, String message)
	{
		if (listener != null)
			listener.fireEvent(code, message);		
	}

	/**
	 * Mirrors the 32-byte header that parse reads. It stores length 32, type and version, a flags
	 * value, the magic, a zero int, the current time in seconds twice, and two zero ints.
	 */
	private static void writeHeader(BinaryBuffer buffer)
	{
		byte[] zeroed = new byte[4];
		
		int currentTime = (int)(PgpUtil.currentTimeMillis() / 1000);

		writeInt(32, buffer);
		buffer.appendChar((char)1);
		buffer.appendChar((char)1);
		buffer.appendChar((char)0);
		buffer.appendChar((char)2);
		buffer.appendString("KBXf");
		buffer.appendBytesPrefix(zeroed, 4);
		writeInt(currentTime, buffer);
		writeInt(currentTime, buffer);
		buffer.appendBytesPrefix(zeroed, 4);
		buffer.appendBytesPrefix(zeroed, 4);
	}
	
	/**
	 * Builds one type-2 blob. Zeroed placeholders stand in for the length, data-offset and
	 * data-length fields until putInt patches them once the sizes are known. A SHA-1 of the blob
	 * is then appended as its checksum.
	 */
	private static void writeKeyBlob(PgpKey key, BinaryBuffer buffer)
	{
		byte[] zeroed = new byte[20];
		TextBuffer sb = new TextBuffer();
		
		// Start of this blob in the buffer; every patched field position and every blob-relative
		// offset counts from here.
		int offset = buffer.length();

		Vector subkeys = key.getSubkeys();
		
		buffer.appendBytesPrefix(zeroed, 4);
		buffer.appendByte((byte)(2));
		buffer.appendByte((byte)(1));
		writeShort(0, buffer);
		
		buffer.appendBytesPrefix(zeroed, 4);
		buffer.appendBytesPrefix(zeroed, 4);

		// One 28-byte key-info record for the primary key, plus one per subkey.
		int cnkeys = subkeys.size() + 1;					
		int cinlen = 28;
		
		writeShort(cnkeys, buffer);
		writeShort(cinlen, buffer);
		
		for(int i = 0; i < cnkeys; i++)
		{
			sb.clear();
			
			if (i == 0)
				key.writeFingerprint(sb, false);
			else
				((UserIdEntry)subkeys.get(i - 1)).writeFingerprint(sb);				
			
			// Fingerprints shorter than 20 bytes are left-padded with zeros to fill the fixed
			// slot.
			if (sb.length() < 20)
			{
				buffer.appendBytesPrefix(zeroed, 20 - sb.length());
			}
			
			buffer.appendBytesPrefix(sb.getData(), sb.length());
			// The key-id offset points 12 bytes into the record's own fingerprint, at its last 8
			// bytes. For record 1 that is 20 + 28 + 12 = 60 from the blob start, since 20 header
			// bytes precede the records.
			writeInt(20 + (cinlen * i) + 12, buffer);
			buffer.appendBytesPrefix(zeroed, 2);
			buffer.appendBytesPrefix(zeroed, 2);
		}					

		// The serial number is empty: only a zero length prefix is written.
		buffer.appendBytesPrefix(zeroed, 2);

		Vector ids = key.getUserIds();
		int numUids = ids.size();
		int uids_len = 0;
		// Each user-id record is 12 bytes; flags1 is both the size written and the stride used
		// when the user-id offsets are patched later.
		int flags1 = 12;

		writeShort(numUids, buffer);
		writeShort(flags1, buffer);
		
		// Absolute buffer position of the first user-id record, whose offset fields are filled in
		// after the key data exists.
		int len2 = buffer.length();
		
		for(int i = 0; i < numUids; i++)
		{
			UserIdPacket userId = (UserIdPacket)ids.get(i);

			uids_len += userId.getSignatureCount();			
			String s = userId.getUserIdName();
			
			buffer.appendBytesPrefix(zeroed, 4);
			writeInt(s.length(), buffer);				
			buffer.appendBytesPrefix(zeroed, 2);
			buffer.appendBytesPrefix(zeroed, 2);
		}
		
		// One zeroed 4-byte signature slot per key, plus one per user-id signature.
		int csignatures = cnkeys + uids_len;
		
		writeShort(csignatures, buffer);
		writeShort(4, buffer);
		
		for(int i = 0; i < csignatures; i++)
		{
			buffer.appendBytesPrefix(zeroed, 4);
		}
		
		buffer.appendChar((char)0);
		buffer.appendChar((char)0);
		
		buffer.appendBytesPrefix(zeroed, 2);
		
		writeInt(0, buffer);
		writeInt(0, buffer);
		writeInt((int)(key.getCreationTime() / 1000), buffer);
		writeInt(0, buffer);
		
		// Size of everything before the key data. It is stored at offset + 8 as the data offset
		// that parse compares with its cursor.
		int len = buffer.length() - offset;
		
		sb.clear();
		PgpKey.encode(key, sb);

		int cpubkey = sb.length();

		buffer.appendStringPrefix(sb.getText(), cpubkey);
		
		// The total length includes the 20-byte checksum appended at the end.
		int totalLen = buffer.length() + 20 - offset;
		
		byte[] bb = buffer.getBytes();
		
		putInt(totalLen, bb, offset);		
		putInt(len, bb, offset + 8);
		putInt(cpubkey, bb, offset + 12);
		
		for(int i = 0; i < numUids; i++)
		{	
			UserIdPacket userId = (UserIdPacket)ids.get(i);		
			// Each user-id offset is found by searching the encoded key text for the name, then
			// shifted by len to become blob-relative.
			int uids_off1 = len + sb.indexOf(userId.getUserIdName());
			
			putInt(uids_off1, bb, len2 + flags1 * i);
		}

		int blobLen = buffer.length() - offset;
		byte[] checksum = null;
				
		try
		{				
			CryptoFacade md = new CryptoFacade();
			md.initHash("SHA1");
			md.updateHashRange(buffer.getBytesFrom(offset), 0, blobLen, true);			
			checksum = md.getDigest();
		}
		catch(CryptoException ex)
		{
		}

		// The SHA-1 covers the blob without the checksum, which is the range verifyChecksum hashes
		// on read.
		buffer.appendBytes(checksum);
	}
	
	/**
	 * Big-endian, in the byte order readUnsigned expects.
	 */
	private static void writeShort(int value, BinaryBuffer buffer)
	{
		buffer.appendByte((byte)((value >> 8) & 255));
		buffer.appendByte((byte)(value & 255));
	}
	
	private static void writeInt(int value, BinaryBuffer buffer)
	{
		buffer.appendByte((byte)((value >> 24) & 255));
		buffer.appendByte((byte)((value >> 16) & 255));
		buffer.appendByte((byte)((value >> 8) & 255));
		buffer.appendByte((byte)(value & 255));
	}
	
	/**
	 * Overwrites four bytes in place so that placeholder fields can be patched after the fact.
	 */
	private static void putInt(int value, byte[] array, int index)
	{
		array[index] = (byte)(value >> 24 & 255);
		array[index + 1] = (byte)(value >> 16 & 255);
		array[index + 2] = (byte)(value >> 8 & 255);
		array[index + 3] = (byte)(value & 255);
	}
		
	private void notifyMessage(String message)
	{
		if (listener != null) 
		{
			listener.log(message);
		}		
	}
	
	/**
	 * Log level 2 gates all diagnostic text; with no listener it is off.
	 */
	private boolean hasFlag()
	{
		return listener == null ? false : listener.isLogEnabled(2);
	}	
}
