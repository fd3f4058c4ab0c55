/*
 * Decodes and encodes a constructed SEQUENCE made of two nested elements in order: a first-stage
 * element, then a second element whose tag is not checked. Encoding writes both into a separate
 * writer and copies its bytes out.
 */
package JalraTor;

class DualStageDecoder extends BerElement {
	FirstStage fs = new FirstStage();
	BerElement dr = new BerElement();
	
	public DualStageDecoder() {
		expectedTag = 48; // constructed SEQUENCE tag
		dr.setValidateTag(false);
	}
	@Override
	public void encodeTo(DerWriter dw) throws ProtocolException {
		DerWriter derWriter = new DerWriter();
		fs.encodeTo(derWriter);
		dr.encodeTo(derWriter);
		derWriter.finish();
		dw.write(derWriter.toByteArray());
	}
	@Override
	protected int decodeContent(byte[] src, int ofs) {
		// Whenever a part is still unfinished, the offset reached so far is returned. Only when
		// both parts finish is the second element's actual tag adopted and the end-of-contents
		// marker skipped.
		int afterFsDecode = fs.decodeFrom(src, ofs);
		if (!fs.finished)
			return afterFsDecode;
		else {
			int afterDrDecode = dr.decodeFrom (src, afterFsDecode);
			if (!dr.finished)
				return afterDrDecode;
			else {
				dr.adoptActualTag();
				return skipEndOfContents (src, afterDrDecode);
			}
		}
	}
}
