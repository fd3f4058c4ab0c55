/*
 * Maps between dotted object identifier strings and algorithm names for hashes, key encryption and
 * signatures, and gives block cipher key sizes. Lookups compare exact strings, with no trimming or
 * normalization.
 */
package JalraTor;

class OidMapper {

	public static String safeHashNameFromOid(String oid) {
		try {
			// Any exception, including the one for an unknown identifier or a null oid, becomes an
			// empty string.
			return hashNameFromOid(oid);
		} catch (Exception ex) {
			return "";
		}
	}

	public static String hashNameFromOid(String oid) {
		if (oid.equals("1.2.840.113549.2.5")) {
			return "md5";
		}
		// Several identifiers map to one name here and below, so oidFromHashName cannot give them
		// all back: for each name it returns only the first identifier listed here.
		if (oid.equals("1.3.14.3.2.26") || oid.equals("1.2.840.113549.1.1.5")) {
			return "sha1";
		}

		if (oid.equals("2.16.840.1.101.3.4.2.1")
				|| oid.equals("1.2.840.113549.1.1.11")
				|| oid.equals("2.16.840.1.101.3.4.3.2")) {
			return "sha256";
		}

		if (oid.equals("2.16.840.1.101.3.4.2.2")
				|| oid.equals("1.2.840.113549.1.1.12")) {
			return "sha384";
		}

		if (oid.equals("2.16.840.1.101.3.4.2.3")
				|| oid.equals("1.2.840.113549.1.1.13")) {
			return "sha512";
		}

		if (oid.equals("2.16.840.1.101.3.4.2.4")
				|| oid.equals("1.2.840.113549.1.1.14")) {
			return "sha224";
		}

		throw new ProtocolException("Unknown hash oid:" + oid);
	}

	public static String oidFromHashName(String hashAlg) {
		// Names match ignoring case, and each one except md5 also accepts a hyphenated form such
		// as "SHA-256".
		if (hashAlg.equalsIgnoreCase("md5")) {
			return "1.2.840.113549.2.5";
		}

		if (hashAlg.equalsIgnoreCase("sha1")
				|| hashAlg.equalsIgnoreCase("sha-1")) {
			return "1.3.14.3.2.26";
		}

		if (hashAlg.equalsIgnoreCase("sha256")
				|| hashAlg.equalsIgnoreCase("sha-256")) {
			return "2.16.840.1.101.3.4.2.1";
		}

		if (hashAlg.equalsIgnoreCase("sha384")
				|| hashAlg.equalsIgnoreCase("sha-384")) {
			return "2.16.840.1.101.3.4.2.2";
		}

		if (hashAlg.equalsIgnoreCase("sha512")
				|| hashAlg.equalsIgnoreCase("sha-512")) {
			return "2.16.840.1.101.3.4.2.3";
		}

		if (hashAlg.equalsIgnoreCase("sha224")
				|| hashAlg.equalsIgnoreCase("sha-224")) {
			return "2.16.840.1.101.3.4.2.4";
		}

		throw new ProtocolException("Unknown hash oid:" + hashAlg);
	}

	public static String keyEncryptionNameFromOid(String oid) {
		// Any identifier other than the one listed, including unknown ones, falls back to
		// RSAES-PKCS1-v1_5 rather than failing.
		if (oid.equals("1.2.840.113549.1.1.7")) {
			return "RSAES-OAEP";
		} else {
			return "RSAES-PKCS1-v1_5";
		}
	}

	public static String signatureNameFromOid(String oid) {
		// Likewise, anything but the listed identifier is reported as RSASSA-PKCS1-v1_5.
		if (oid.equals("1.2.840.113549.1.1.10")) {
			return "RSASSA-PSS";
		} else {
			return "RSASSA-PKCS1-v1_5";
		}
	}

	/**
	 * Returns the key size in bits for a block encryption algorithm.
	 * 
	 * @param blockEncAlg
	 *            algorithm OID
	 * @return key length in bits, or -1 if unknown.
	 */
	public static int keySizeFromOid(String blockEncAlg) {
		if (blockEncAlg.equals("1.2.840.113549.3.2")) {
			return 128;
		}
		if (blockEncAlg.equals("1.2.840.113549.3.7")) {
			return 192;
		}
		if(blockEncAlg.equals("1.3.14.3.2.7")){
			return 64;
		}
		if(blockEncAlg.equals("1.2.840.113549.3.4")){
			return 128;
		}

		// aes encryption
		// these are for different variants of aes
		if (blockEncAlg.equals("2.16.840.1.101.3.4.1.2")) {
			return 128;
		}
		if (blockEncAlg.equals("2.16.840.1.101.3.4.1.22")) {
			return 192;
		}
		if (blockEncAlg.equals("2.16.840.1.101.3.4.1.42")) {
			return 256;
		}

		// Returning -1 lets callers detect an unrecognized cipher without an exception, unlike
		// hashNameFromOid.
		return -1;

	}

}
