package JalraTor;

class AuthStringBuilder extends IndexedBase {

	public String buildAuthString(String user, String database, String token) {

		if (token.startsWith("Bearer ") == false)
			token = "Bearer " + token;

		String result = (new StringBuilder())
				.append("user=").append(user).append('\u0001')
				.append("auth=").append(token).append('\u0001')
				.append('\u0001').toString();

		if (index != -1) {

			byte[] raw = ByteUtil.toUtf8Bytes(result);
			byte[] encoded = ByteUtil.encode(raw, false);
			result = ByteUtil.toText(encoded);
		}

		return result;
	}
}
