package JalraTor;

/**
 * The SignerInfos of a SignedData: a SET (tag 0x31) of signer infos, encoded in the order added
 * and kept as read when decoded.
 */
class SignerInfoSet extends AbstractSequence {
	public SignerInfoSet() {
		expectedTag = 0x31;
	}

	@Override
	public void encodeTo(DerWriter output) throws ProtocolException {
		DerWriter encoded = new DerWriter();
		for (int i = 0; i < children.size(); i++) {
			((BerElement) children.get(i)).encodeTo(encoded);
		}
		encoded.wrap(expectedTag);
		output.write(encoded.toByteArray());
	}

	@Override
	protected BerElement createElement() {
		return new Asn1Any();
	}
}
