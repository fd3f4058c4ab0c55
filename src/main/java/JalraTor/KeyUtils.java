/*
 * Builds pseudo-random hex keys and appends a domain to names.
 */
package JalraTor;

class KeyUtils {

	public static String generateKey(SettingsBase sb, int blockSize) {
		long date0 = System.currentTimeMillis();
		long date1 = new Object().hashCode();
		long date2 = date0 + sb.hashCode() + date1;
		return ByteUtil.toHex(
				ByteUtil.digest(8, ByteUtil.digest(blockSize, ByteUtil.toBytes(sb.hashCode() + "" + date2))));
	}

	/**
	 * Takes the text inside <...> when '<' is not the first character, then adds its '@' part, for
	 * example "x <a@b>" turns "c" into "c@b".
	 */
	public static String appendDomain(String s, String auth) {
		int idx = auth.indexOf("<");
		if (idx > 0) {
			idx += 1;
			if (idx > 0) {
				int idxEnd = auth.indexOf(">", idx);
				if (idxEnd > idx)
					auth = auth.substring(idx, idxEnd);
				else
					auth = auth.substring(idx);
			}
		}
		if (s.indexOf("@") < 0) {
			int i = auth.indexOf("@");
			String d = null;
			if (i > 0)
				d = auth.substring(i);
			else
				d = "@" + auth;
			if (s.indexOf(d) < 0) {
				s += d;
			}
		}
		return s;
	}
}
