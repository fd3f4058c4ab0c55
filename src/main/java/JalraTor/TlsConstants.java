package JalraTor;

/**
 * TLS protocol constants: finished labels and senders, CertificateVerify contexts, the TLS 1.3
 * HKDF label prefix, alert descriptions and the digest of each signature scheme.
 */
class TlsConstants {

	public static final byte[] clientFinishedLabel = ByteUtil.toBytes("client finished");
	public static final byte[] serverFinishedLabel = ByteUtil.toBytes("server finished");

	public static final byte[] ssl3ClientSender = { 0x43, 0x4C, 0x4E, 0x54 };
	public static final byte[] ssl3ServerSender = { 0x53, 0x52, 0x56, 0x52 };

	public static final byte[] clientCertVerifyContext = ByteUtil.toBytes("TLS 1.3, client CertificateVerify");
	public static final byte[] serverCertVerifyContext = ByteUtil.toBytes("TLS 1.3, server CertificateVerify");

	public static final String HKDF_LABEL_PREFIX = "tls13 ";

	public static byte[] concat(byte[] first, byte[] second) {
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * The digest name of a TLS 1.3 signature scheme code (its high byte names the hash).
	 */
	public static String getDigestName(int scheme) {
		switch (scheme) {
		case 0x0804:
		case 0x0809:
			return "SHA256";
		case 0x0805:
		case 0x080A:
			return "SHA384";
		case 0x0806:
		case 0x080B:
			return "SHA512";
		}
		switch (scheme >> 8) {
		case 2:
			return "SHA1";
		case 3:
			return "SHA224";
		case 4:
			return "SHA256";
		case 5:
			return "SHA384";
		case 6:
			return "SHA512";
		default:
			throw new ProtocolException(202, "Unsupported signature scheme: " + scheme);
		}
	}

	/**
	 * The text of a TLS alert, with its code appended when withCode is set.
	 */
	public static String describeAlert(int alert, boolean withCode) {
		String text;
		switch (alert) {
		case 0: text = "Close notify"; break;
		case 10: text = "Unexpected message"; break;
		case 20: text = "Bad record MAC"; break;
		case 21: text = "Decryption failed"; break;
		case 22: text = "Record overflow"; break;
		case 30: text = "Decompression failure"; break;
		case 40: text = "Handshake failure"; break;
		case 42: text = "Bad certificate"; break;
		case 43: text = "Unsupported certificate"; break;
		case 44: text = "Certificate revoked"; break;
		case 45: text = "Certificate expired"; break;
		case 46: text = "Certificate unknown"; break;
		case 47: text = "Illegal parameter"; break;
		case 48: text = "Unknown CA"; break;
		case 49: text = "Access denied"; break;
		case 50: text = "Decode error"; break;
		case 51: text = "Decrypt error"; break;
		case 70: text = "Protocol version"; break;
		case 71: text = "Insufficient security"; break;
		case 80: text = "Internal error"; break;
		case 86: text = "Inappropriate fallback"; break;
		case 90: text = "User canceled"; break;
		case 109: text = "Missing extension"; break;
		case 110: text = "Unsupported extension"; break;
		case 112: text = "Unrecognized name"; break;
		case 113: text = "Bad certificate status response"; break;
		case 115: text = "Unknown PSK identity"; break;
		case 116: text = "Certificate required"; break;
		case 120: text = "No application protocol"; break;
		default: text = "Unknown alert"; break;
		}
		return withCode ? text + " (" + alert + ")" : text;
	}
}
