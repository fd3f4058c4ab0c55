/*
 * Decodes a SEQUENCE (tag 48) of AlgorithmIdentifier children through AbstractSequence and encodes
 * them in order, wrapped in the same tag. If any child has another type, encoding fails with code
 * 222 before anything is written to out.
 */
package JalraTor;

class SmimeCapabilities
    extends AbstractSequence {
  public SmimeCapabilities() {
    super();
    expectedTag = 48;
  }

  @Override
  public void encodeTo(DerWriter out) throws ProtocolException {
    DerWriter sequence = new DerWriter();

    for (int i = 0; i < children.size(); i++) {
      Object element = children.get(i);
      if (!(element instanceof AlgorithmIdentifier)) {
        throw new ProtocolException(222,
            "Type validation error in RDNSequence.");
      }

      AlgorithmIdentifier rdn = (AlgorithmIdentifier) element;
      rdn.encodeTo(sequence);
    }

    sequence.wrap(this.expectedTag);

    out.write(sequence.toByteArray());
  }

  @Override
  protected BerElement createElement() {
    return new AlgorithmIdentifier();
  }
}
