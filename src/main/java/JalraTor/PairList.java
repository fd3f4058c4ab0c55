package JalraTor;

/**
 * A list of name/value pairs stored as alternating children: a name at each even index and its
 * value right after it.
 */
class PairList extends AmqpValue {

  /**
   * Construct a new PairList object.
   */
  public PairList() {
    setType(typeFor(116L));
    setFormat(193);
  }

  /**
   * Set or add an entry to a PairList object. This replaces the value of a
   * pair with the same name if one exists, if not a new pair is added to this
   * list.
   * 
   * @param name
   *          The name of the entry/pair to add
   * @param value
   *          The value for this entry/pair to add
   */
  public void setEntry(String name, String value) {
    int nLen, i;

    nLen = getCount();

    AmqpValue en = newString(value);

    // The literal text "(null)" is stored as a null element, not as a string.
    if (ByteUtil.isEqual(value, "(null)"))
      en = newNull();

    // names sit at even positions, each followed by its value
    for (i = 0; i < nLen; i += 2) {
      // The first pair whose name matches is overwritten in place.
      if (getChild(i).getStringValue().equals(name)) {
        setChild(en, i + 1);
        return;
      }
    }

    setChild(newString(name), nLen);
    setChild(en, nLen + 1);
  }

  /**
   * Return the byte representation of a PairList object, choosing the
   * format by the size of its content.
   * 
   * @see setEntry
   */
  @Override
  public byte[] toBytes() {
    // Content of up to 255 bytes uses format 193, and anything longer uses 209.
    setFormat(encodeContent().length <= 0xFF ? 193
        : 209);
    return super.toBytes();
  }
}
