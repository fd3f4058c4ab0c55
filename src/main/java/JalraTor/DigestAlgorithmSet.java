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
      // Any child that is not a DefaultAs4Server fails with code 222 before anything is written to
      // out.
      if (!(element instanceof DefaultAs4Server)) {
        throw new ProtocolException(222,
            "Type validation error in DigestAlgorithmIdentifiers.");
      }

      DefaultAs4Server rdn = (DefaultAs4Server) element;
      rdn.encodeTo(sequence);
    }

    // Children are encoded into a separate buffer first, then wrapped with this tag.
    sequence.wrap(this.expectedTag);

    out.write(sequence.toByteArray());
  }

  @Override
  protected BerElement createElement() {
    return new DefaultAs4Server();
  }
}
