package JalraTor;

/**
 * Writes what a SignedData holds to the log of a signing stream: a summary at level 2 and the DER
 * encoding at level 3. As with the streams' own messages, an entry goes out only while the channel
 * takes data and its level reaches the entry's.
 */
class SignedDataLogger {

	public static void logSummary(BinaryChannel log, String category, SignedData signedData) {
		if (!isLogged(log, 2))
			return;
		int certificates = signedData.certificates.isDefinite() ? signedData.certificates.childCount() : 0;
		log.logEntry(2, "SignedData: " + signedData.digestAlgorithms.childCount() + " digest algorithm(s), "
				+ certificates + " certificate(s), " + signedData.signerInfos.childCount() + " signer(s)", category);
	}

	public static void logDetails(BinaryChannel log, String category, SignedData signedData) {
		if (!isLogged(log, 3))
			return;
		log.logEntry(3, "SignedData: " + ByteUtil.toHex(signedData.getValueBytes()), category);
	}

	private static boolean isLogged(BinaryChannel log, int level) {
		return log != null && log.available() >= level && log.isClosed();
	}
}
