package JalraTor;

class ExtensionsElement extends AbstractSequence {
	public ExtensionsElement() {
		expectedTag = 0x30;
	}

	@Override
	public void write(DataWriter w) throws ProtocolException {
		// Items are encoded into a separate buffer first so the tag can be written around the
		// whole content before it is copied out.
		DataWriter iw = new DataWriter();
		for (int i = 0; i < items.size(); i++) {
			// Only ExtensionItems can be added to an extensions element.
			if (!(items.get(i) instanceof ExtensionItem))
				throw new ProtocolException(222,
						"Type validation error in Extensions.");
			((ExtensionItem) items.get(i)).write(iw);
		}
		// The tag is written after the content into the same inner writer, then the whole buffer
		// is appended to w.
		iw.writeTag(expectedTag);
		w.writeBytes(iw.toBytes());
	}

	@Override
	protected BerElement createItem() {
		return new ExtensionItem();
	}
}
