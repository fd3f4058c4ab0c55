/*
 * Holds the fields of a JWE header and converts them to and from their wire form. Algorithm and
 * encryption names are stored as small integer ids through paired name/id lookup tables, agreement
 * info and the PBES2 salt are kept as byte buffers, and the ephemeral key is kept as an EcKeyPair.
 * Setters that take strings decode their input on the way in, and appendFields, called through
 * JoseHeaderBase, writes each non-empty field back out in a fixed order. The id predicates such as
 * isPbes2 and isEcdh group ids by the numbering that keyWrapAlgorithmId assigns, so that numbering
 * and those predicates must change together.
 */
package JalraTor;

import java.util.Vector;

/**
 * The {@code JweHeader} class represents the decoded, parsed header of a JWE message.
 */
class JweHeader extends JoseHeaderBase {
	/**
	 * Key-management id from keyWrapAlgorithmId's table; -1 means the name was not recognized.
	 */
	private int algorithmId;
	/**
	 * Content-encryption id from encryptionAlgorithmId's table (0 to 5), or -1 for an unrecognized
	 * name.
	 */
	private int encryptionId;
	private TextBuffer compression = new TextBuffer();
	private TextBuffer partyU = new TextBuffer();
	private TextBuffer partyV = new TextBuffer();
	private EcKeyPair ecKey = new EcKeyPair();
	private BinaryBuffer pbes2Salt = new BinaryBuffer();
	private int pbes2Count;
	/**
	 * Explicit key length in bytes; zero or less makes getKeyLength fall back to the length
	 * implied by encryptionId.
	 */
	private int keyLength;

	public JweHeader() {
		// Puts every field into its default state, so a new header starts as RSA1_5 with
		// A128CBC-HS256.
		reset();
	}

	public int getAlgorithmId() {
		return algorithmId;
	}

	public String getAlgorithm() {
		return JweHeader.keyWrapAlgorithmName(algorithmId);
	}

	public void setAlgorithmId(int algorithmId) {
		this.algorithmId = algorithmId;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithmId = JweHeader.keyWrapAlgorithmId(algorithm);
	}

	public void setCompression(String compression) {
		this.compression.setText(compression);
	}

	public String getCompression() {
		return compression.getText();
	}

	public void setPartyU(String partyU) {
		// A value prefixed with "[b64]" or "[B64]" is treated as encoded binary rather than
		// literal text; see decodeField.
		JweHeader.decodeField(partyU, this.partyU);
	}

	public void setPartyU(byte[] partyU) {
		this.partyU.setBytes(partyU);
	}

	public byte[] getPartyU() {
		return partyU.getBytes();
	}

	public String getPartyUText() {
		return partyU.getText();
	}

	public void setPartyV(String partyV) {
		JweHeader.decodeField(partyV, this.partyV);
	}

	public void setPartyV(byte[] partyV) {
		this.partyV.setBytes(partyV);
	}

	public byte[] getPartyV() {
		return partyV.getBytes();
	}

	public String getPartyVText() {
		return partyV.getText();
	}

	public void setEcKey(JsonWriter writer) {
		JweHeader.decodeEcKey(writer, ecKey);
	}

	public void setEcKey(EcKeyPair ecKey) {
		this.ecKey.copyFrom(ecKey);
	}

	public void exportEcKey(TextBuffer output) {
		JweHeader.encodeEcKey(this.ecKey, output);
	}

	public EcKeyPair getEcKey() {
		return ecKey;
	}

	public void setPbes2Salt(byte[] salt) {
		pbes2Salt.insertBytes(salt);
	}

	public byte[] getPbes2Salt() {
		return pbes2Salt.getBytes();
	}

	public void setPbes2Count(int count) {
		this.pbes2Count = count;
	}

	public int getPbes2Count() {
		return pbes2Count;
	}

	public void setEncryption(String encryption) {
		this.setEncryptionId(JweHeader.encryptionAlgorithmId(encryption));
	}

	public void setEncryptionId(int encryptionId) {
		this.encryptionId = encryptionId;
	}

	public int getEncryptionId() {
		return encryptionId;
	}

	public String getEncryption() {
		return JweHeader.encryptionAlgorithmName(encryptionId);
	}

	public int getKeyLength() {
		// For example, with keyLength 0 and encryptionId 2 this returns 64.
		return (keyLength > 0) ? keyLength : getDefaultKeyLength();
	}

	/**
	 * Returns the content key size in bytes for the encryption id. The CBC-HMAC ids get twice the
	 * AES key size because that combined key holds both a MAC half and an AES half, so
	 * A128CBC-HS256 gives 32. GCM ids give the AES size alone, and unknown ids fall back to 16.
	 */
	public int getDefaultKeyLength() {
		switch (encryptionId) {
		case 0: // A128CBC-HS256
			return 32;
		case 1: // A192CBC-HS384
			return 48;
		case 2: // A256CBC-HS512
			return 64;
		case 3: // A128GCM
			return 16;
		case 4: // A192GCM
			return 24;
		case 5: // A256GCM
			return 32;
		default:
			return 16;
		}
	}

	public boolean isPbes2() {
		// Ids 14 to 16 are the three PBES2 names in keyWrapAlgorithmId; the other predicates
		// follow the same table.
		return (algorithmId == 14) || (algorithmId == 15) || (algorithmId == 16);
	}

	public boolean isDirect() {
		return (algorithmId == 6);
	}

	public boolean isRsa() {
		return (algorithmId == 0) || (algorithmId == 1) || (algorithmId == 2);
	}

	public boolean isEcdh() {
		return (algorithmId == 7) || (algorithmId == 8) || (algorithmId == 9) || (algorithmId == 10);
	}

	public boolean isAesKw() {
		return (algorithmId == 3) || (algorithmId == 4) || (algorithmId == 5);
	}

	public boolean isAesGcmKw() {
		return (algorithmId == 11) || (algorithmId == 12) || (algorithmId == 13);
	}

	public boolean isUnknownAlgorithm() {
		return (algorithmId == -1);
	}

	public boolean isGcmEncryption() {
		return (encryptionId == 3) || (encryptionId == 4) || (encryptionId == 5);
	}

	public boolean isCbcEncryption() {
		return (encryptionId == 0) || (encryptionId == 1) || (encryptionId == 2);
	}

	public boolean isUnknownEncryption() {
		return (encryptionId == -1);
	}

	@Override
	public void reset() {
		// Clears the base class state first, then this class's buffers and ids.
		super.reset();
		compression.clear();
		partyU.clear();
		partyV.clear();
		ecKey.clear();
		pbes2Salt.clear();
		pbes2Count = 0;
		algorithmId = 0; // RSA 1.5
		encryptionId = 0; // AES-128-CBC-HMAC-SHA-256
		keyLength = 0;
	}

	@Override
	protected void appendFields(Vector fields) {
		// One scratch buffer serves every formatted field, so each use clears it before writing.
		TextBuffer sb = new TextBuffer();
		
		// alg is written unconditionally, so an unknown algorithm id still produces the field,
		// carrying the empty name that keyWrapAlgorithmName returns.
		addField(fields, "alg", getAlgorithm(), 2);
			
		String encryption = getEncryption();
		// An id of -1, or any id past 5, maps to an empty name, so enc is left out.
		if (!ByteUtil.isNullOrEmpty(encryption)) {
			addField(fields, "enc", encryption, 2);
		}
		if (compression.length() > 0) {
			addField(fields, "zip", compression.getText(), 2);
		}
		if (!ecKey.isEmpty()) {
			sb.clear();
			exportEcKey(sb);
			// The epk value is JSON text from encodeEcKey; it is passed with kind 0, while the
			// text fields use 2 and the numeric p2c uses 3.
			addField(fields, "epk", sb.getText(), 0);
		}
		if (partyU.length() > 0) {
			sb.clear();
			// Binary apu, apv and p2s bytes go through StringUtil2.writeFormatted before being
			// stored as field text.
			StringUtil2.writeFormatted(partyU.getBytes(), 0, partyU.length(), sb);
			addField(fields, "apu", sb.getText(), 2);
		}
		if (partyV.length() > 0) {
			sb.clear();
			StringUtil2.writeFormatted(partyV.getBytes(), 0, partyV.length(), sb);
			addField(fields, "apv", sb.getText(), 2);
		}
		if (pbes2Count > 0) {
			sb.clear();
			sb.append(pbes2Count);
			addField(fields, "p2c", sb.getText(), 3);
		}
		if (pbes2Salt.length() > 0) {
			sb.clear();
			StringUtil2.writeFormatted(pbes2Salt.getBytes(), 0, pbes2Salt.length(), sb);
			addField(fields, "p2s", sb.getText(), 2);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Delegates to JoseHeaderBase.clone and widens it to public.
		return super.clone();
	}
	
	/**
	 * Encodes an EC key to JWK format.
	 * 
	 * @param ecKey
	 *            the key to encode
	 * @param output
	 *            the ouput location for the encoded data
	 */
	public static void encodeEcKey(EcKeyPair ecKey, TextBuffer output) {
		String curveName;

		// Only curve ids 0, 1, 2 and 10 have JWK names; any other id throws ProtocolException code
		// 101 before anything is written to output.
		int curve = ecKey.getCurve();
		if (curve == 0) {
			curveName = "P-256";
		} else if (curve == 1) {
			curveName = "P-384";
		} else if (curve == 2) {
			curveName = "P-521";
		} else if (curve == 10) {
			curveName = "secp256k1";
		} else {
			throw new ProtocolException(101, "Invalid EC curve.");
		}

		JsonWriter jw = new JsonWriter(null, new Object());

		jw.startObject();
		jw.writeNamedValue("kty", "EC", 2);
		jw.writeNamedValue("crv", curveName, 2);

		// Point x.
		TextBuffer sb = new TextBuffer();
		// Only x and y are written, so the private value that decodeEcKey's "d" branch sets is
		// never part of the encoded key.
		byte[] x = ecKey.getX();
		StringUtil2.writeFormatted(x, 0, x.length, sb);

		jw.writeNamedValue("x", sb.getText(), 2);

		// Point y.
		byte[] y = ecKey.getY();
		sb.clear();
		StringUtil2.writeFormatted(y, 0, y.length, sb);
		jw.writeNamedValue("y", sb.getText(), 2);

		jw.endObject();

		// Output is appended to, not replaced, which is why appendFields clears its buffer before
		// calling exportEcKey.
		output.append(jw.getOutput());
	}

	/**
	 * Decodes an EC key from a JWK object. This method traverses the specified
	 * {@link JsonWriter} and uses the elements to reconstruct the decoded key.
	 * 
	 * @param jw
	 *            the JsonWriter representing the JWK
	 * @param ecKey
	 *            the destination EcKeyPair to store the decoded key information
	 */
	public static void decodeEcKey(JsonWriter jw, EcKeyPair ecKey) {
		TextBuffer savedPath = new TextBuffer();
		// The writer's current position is saved here and restored after the walk, because probing
		// entries moves it.
		savedPath.setText(jw.getElementValue());

		TextBuffer base64 = new TextBuffer();
		TextBuffer nextPath = new TextBuffer();
		// Members are probed by one-based index. The first probe is "[1]" and each later one is
		// relative, so the loop goes on to "../[2]", then "../[3]", until isNameKnown reports no
		// match.
		int elementIndex = 1;
		TextBuffer elementPath = new TextBuffer();
		TextBuffer elementName = new TextBuffer();
		
		// Walk the entries in this object.
		nextPath.setText("[1]");
		while (jw.isNameKnown(nextPath.getText())) {
			elementIndex++;

			// In this walk getNamePath supplies the member name and getErrorMessage supplies the
			// member's text value.
			elementPath.setText(jw.getNamePath());
			elementName.setText(jw.getErrorMessage());

			if (elementPath.equals("kty")) {
				if (!elementName.equals("EC")) {
					// A kty other than EC stops the walk, keeping whatever members were already
					// decoded.
					break; // Invalid.
				}
			} else if (elementPath.equals("crv")) {
				if (elementName.equals("P-256")) {
					ecKey.setCurve(0);
				} else if (elementName.equals("P-384")) {
					ecKey.setCurve(1);
				} else if (elementName.equals("P-521")) {
					ecKey.setCurve(2);
				} else if (elementName.equals("secp256k1")) {
					// An unrecognized crv name leaves the key's curve as it was.
					ecKey.setCurve(10);
				}
			} else if (elementPath.equals("x")) {
				base64.clear();
				StringUtil2.writeBase64Url(elementName.getText(), base64);
				ecKey.setX(base64.getBytes(), 0, base64.length());
			} else if (elementPath.equals("y")) {
				base64.clear();
				StringUtil2.writeBase64Url(elementName.getText(), base64);
				ecKey.setY(base64.getBytes(), 0, base64.length());
			} else if (elementPath.equals("d")) {
				base64.clear();
				StringUtil2.writeBase64Url(elementName.getText(), base64);
				// The "d" member fills the private value through setW.
				ecKey.setW(base64.getBytes(), 0, base64.length());
			}

			nextPath.setText("../[");
			nextPath.append(elementIndex);
			nextPath.append(']');
		}

		jw.setPath(savedPath.getText());

		// Wipes the buffers that held key text and decoded key bytes before returning.
		elementName.wipe();
		base64.wipe();
	}
	
	private static int keyWrapAlgorithmId(String algorithm) {
		TextBuffer sb = new TextBuffer();
		sb.setText(algorithm);
		// Ids here mirror keyWrapAlgorithmName so that a name round-trips; for example, "A256KW"
		// gives 5 and 5 gives "A256KW".
		if (sb.matches("RSA1_5")) {
			return 0;
		} else if (sb.matches("RSA-OAEP")) {
			return 1;
		} else if (sb.matches("RSA-OAEP-256")) {
			return 2;
		} else if (sb.matches("A128KW")) {
			return 3;
		} else if (sb.matches("A192KW")) {
			return 4;
		} else if (sb.matches("A256KW")) {
			return 5;
		} else if (sb.matches("dir")) {
			return 6;
		} else if (sb.matches("ECDH-ES")) {
			return 7;
		} else if (sb.matches("ECDH-ES+A128KW")) {
			return 8;
		} else if (sb.matches("ECDH-ES+A192KW")) {
			return 9;
		} else if (sb.matches("ECDH-ES+A256KW")) {
			return 10;
		} else if (sb.matches("A128GCMKW")) {
			return 11;
		} else if (sb.matches("A192GCMKW")) {
			return 12;
		} else if (sb.matches("A256GCMKW")) {
			return 13;
		} else if (sb.matches("PBES2-HS256+A128KW")) {
			return 14;
		} else if (sb.matches("PBES2-HS384+A192KW")) {
			return 15;
		} else if (sb.matches("PBES2-HS512+A256KW")) {
			return 16;
		}
		// Unmatched names return -1, the value isUnknownAlgorithm tests for.
		return -1;
	}

	private static String keyWrapAlgorithmName(int algorithmId) {
		switch (algorithmId) {
		case 0:
			return "RSA1_5";
		case 1:
			return "RSA-OAEP";
		case 2:
			return "RSA-OAEP-256";
		case 3:
			return "A128KW";
		case 4:
			return "A192KW";
		case 5:
			return "A256KW";
		case 6:
			return "dir";
		case 7:
			return "ECDH-ES";
		case 8:
			return "ECDH-ES+A128KW";
		case 9:
			return "ECDH-ES+A192KW";
		case 10:
			return "ECDH-ES+A256KW";
		case 11:
			return "A128GCMKW";
		case 12:
			return "A192GCMKW";
		case 13:
			return "A256GCMKW";
		case 14:
			return "PBES2-HS256+A128KW";
		case 15:
			return "PBES2-HS384+A192KW";
		case 16:
			return "PBES2-HS512+A256KW";
		default:
			// Unknown ids, including -1, give the empty string.
			return "";
		}
	}

	private static int encryptionAlgorithmId(String encryption) {
		TextBuffer sb = new TextBuffer();
		sb.setText(encryption);
		if (sb.matches("A128CBC-HS256"))
			return 0;
		else if (sb.matches("A192CBC-HS384"))
			return 1;
		else if (sb.matches("A256CBC-HS512"))
			return 2;
		else if (sb.matches("A128GCM"))
			return 3;
		else if (sb.matches("A192GCM"))
			return 4;
		else if (sb.matches("A256GCM"))
			return 5;
		// Unmatched names return -1, which isUnknownEncryption detects and encryptionAlgorithmName
		// turns into the empty string that appendFields uses to skip enc.
		return -1;
	}

	private static String encryptionAlgorithmName(int encryptionId) {
		switch (encryptionId) {
		case 0:
			return "A128CBC-HS256";
		case 1:
			return "A192CBC-HS384";
		case 2:
			return "A256CBC-HS512";
		case 3:
			return "A128GCM";
		case 4:
			return "A192GCM";
		case 5:
			return "A256GCM";
		default:
			return "";
		}
	}
	
	private static void decodeField(String value, TextBuffer dest) {
		boolean rawBinary;
		
		// The text is stored first so the prefix test can run on dest itself.
		dest.setText(value);
		
		rawBinary = dest.startsWith("[b64]") || dest.startsWith("[B64]");
		if (rawBinary) {
			TextBuffer sb2 = new TextBuffer();
			// Drops the five-character prefix, so "[b64]abc" leaves "abc", and writes the result
			// of StringUtil2.writeBase64Url on that remainder back into dest in place of the
			// prefixed text.
			sb2.setText(dest.substring(5));
			dest.clear();
			StringUtil2.writeBase64Url(sb2.getText(), dest);
		}
	}
}
