package JalraTor;

/**
 * A set of DigestAlgorithmIdentifiers.
 */
class DigestAlgorithmSet
    extends AbstractSequence {
  public DigestAlgorithmSet() {
    super();
    // Keeps the same tag, 49, as the base constructor.
    expectedTag = 49;
  }

  @Override
  public void encodeTo(DerWriter out) throws ProtocolException {
    DerWriter sequence = new DerWriter();

    for (int i = 0; i < children.size(); i++) {
      Object element = children.get(i);
      // Any child that is not a DigestAlgorithmIdentifier fails with code 222 before anything is written to
      // out.
      if (!(element instanceof DigestAlgorithmIdentifier)) {
        throw new ProtocolException(222,
            "Type validation error in DigestAlgorithmIdentifiers.");
      }

      DigestAlgorithmIdentifier rdn = (DigestAlgorithmIdentifier) element;
      rdn.encodeTo(sequence);
    }

    // Children are encoded into a separate buffer first, then wrapped with this tag.
    sequence.wrap(this.expectedTag);

    out.write(sequence.toByteArray());
  }

  @Override
  protected BerElement createElement() {
    return new DigestAlgorithmIdentifier();
  }
}
