/*
 * A sequence with tag 0x30 whose children are decoded as GeneralNameElements and must all be
 * GeneralNameElements when encoded.
 */
package JalraTor;

class ExtensionsElement extends AbstractSequence {
	public ExtensionsElement() {
		expectedTag = 0x30;
	}

	@Override
	public void encodeTo(DerWriter w) throws ProtocolException {
		DerWriter iw = new DerWriter();
		for (int i = 0; i < children.size(); i++) {
			// Only GeneralNameElements can be added to an extensions element.
			if (!(children.get(i) instanceof GeneralNameElement))
				throw new ProtocolException(222,
						"Type validation error in Extensions.");
			((GeneralNameElement) children.get(i)).encodeTo(iw);
		}
		// The children's bytes are wrapped under the expected tag before being written out.
		iw.wrap(expectedTag);
		w.write(iw.toByteArray());
	}

	@Override
	protected BerElement createElement() {
		return new GeneralNameElement();
	}
}
