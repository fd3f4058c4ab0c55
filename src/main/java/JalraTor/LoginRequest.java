/*
 * Encodes a login request as nested DER structures: an integer that is 1 only for a non-null,
 * non-empty token, the user name in an inner sequence, the salt, and the token under tag 0x81 when
 * present.
 */
package JalraTor;

class LoginRequest extends BerElement
{
	String user;
	byte[] salt;
	byte[] token;
	
	public LoginRequest() {
		expectedTag = 0x30;
	}
	
	@Override
	public void encodeTo(DerWriter contentWriter) throws ProtocolException {
		boolean hasToken = token != null && token.length > 0;

		DerWriter flags = new DerWriter();
		flags.beginSequence();
		flags.writeInteger(hasToken ? 1 : 0);
		flags.beginSequence();
		flags.addOctetString(user);
		flags.endSequence();
		flags.beginTagged(4);
		flags.write(salt, 4);
		flags.endSequence();
		if (hasToken)
			flags.write(token, 0x81);

		flags.endSequence();
		
		contentWriter.write(flags.toByteArray());
	}
}
