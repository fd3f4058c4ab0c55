/*
 * Encodes a set of Certificate3 children as one DER element tagged 0x31. Decoding creates each
 * child through createElement.
 */
package JalraTor;

/**
 * A set of Certificate3 elements, written with tag 0x31.
 */
class CertificateSetElement extends AbstractSequence {
	public CertificateSetElement() {
		this.expectedTag = 0x31;
	}
	
	@Override
	public void encodeTo(DerWriter writer) throws ProtocolException {
		// The children are gathered in a scratch writer so they can be wrapped as one unit before
		// reaching the caller's writer.
		DerWriter writer2 = new DerWriter();
		
		for(int i=0; i<this.children.size(); i++) {
			if (!(this.children.get(i) instanceof BerElement)) {
				throw new ProtocolException(222, "Type validation error in ExtendedCertificatesAndCertificates.");
			}
			
			((Certificate3) this.children.get(i)).writeTo(writer2);
		}
		
		writer2.wrap(this.expectedTag);
		writer.write(writer2.toByteArray());
	}
	
	@Override
	protected BerElement createElement() {
		return new Certificate3();
	}
}
