package JalraTor;

import java.util.Vector;

/**
 * A constructed element that can contain a number of other elements.
 * This includes constructed elements too.
 * Each child is stored and they are encoded in order.
 */
abstract class AbstractSequence
    extends BerElement {
  /**
   * Children are kept in decode order; only the last one may still be unfinished.
   */
  Vector children = new Vector();
  /**
   * Running total across calls to decodeContent; it is compared with contentLength for
   * definite-length sequences.
   */
  private int totalBytesParsed = 0;

  public AbstractSequence() {
    super();
    // Subclasses overwrite this tag in their own constructors.
    expectedTag = 49;
  }

  /**
   * Appends an element to the sequence.
   */
  public void addChild(BerElement elem) {
    children.add(elem);
  }

  /**
   * Gets the number of children added to the sequence.
   */
  public int childCount() {
    return children.size();
  }

  /**
   * Gets the child element at a specified location.
   */
  public BerElement childAt(int index) {
    return (BerElement) children.get(index);
  }

  /**
   * Parses subsequent sequence elements.
   */
  @Override
  protected int decodeContent(byte[] data, int offset) {
    // This may be called several times as data arrives; each call resumes the last unfinished
    // child instead of creating a new one.
    int offsetEnd = offset;

    // If the sequence length is unknown, we continue to read more elements
    // until we find the termination bytes.
    //
    // If the sequence length is known beforehand, we continue to read more
    // elements until the total number of bytes parsed equals the sequence
    // content length.

    while (!finished) {
      // If the previous element is not yet completely parsed, we will not
      // create and store a new element instance until all the necessary bytes
      // for that element are accumulated.
      BerElement record;

      if (children.size() > 0 &&
          !childAt(children.size() - 1).finished) {
        // The previous element is not yet completely parsed
        // Keep using that element
        record = childAt(children.size() - 1);
      }
      else {
        // In an indefinite sequence the next two octets may be its end-of-contents, which is no
        // child: wait until both are here, and end the sequence when they are zeros.
        if (indefinite && data.length - offset < 2)
          return offset;
        if (indefinite && readByte(data, offset) == 0 && readByte(data, offset + 1) == 0) {
          finished = true;
          return offset + 2;
        }
        // The previous element is completely parsed, create a new element
        record = createElement();
        children.add(record);
      }

      // Child tags are not validated while decoding; the actual tag is adopted once the child
      // finishes.
      record.setValidateTag(false);

      offsetEnd = record.decodeFrom(data, offset);

      if (record.finished) {
        // The current element is finished
        record.adoptActualTag();
        // Update offset
        offset = offsetEnd;

        // Update the total number of bytes consumed
        offsetEnd = consume(record.headerLength + record.contentLength, data,
                            offset);
      }
      else {
        // The current element is not yet finished, leave it as the last
        // parsed record
        return offsetEnd;
      }
    } // while

    return offsetEnd;
  }

  /**
   * Each implementing sequence must create an object
   * that represents an element in the sequence so that
   * content of the element can be decoded.
   * This method provides the concrete object type to this
   * generic class.
   */
  protected abstract BerElement createElement();

  /**
   * Adds the length of a parsed item to the total number of bytes consumed
   * and checks whether the sequence has ended.
   * Returns the offset after any end-of-contents octets that were consumed.
   */
  protected int consume(int itemLength, byte[] data, int offset) {
    int unneededByteIndex = offset;
    totalBytesParsed += itemLength;

    // Two zero bytes end an indefinite sequence. They are skipped so they are not decoded as
    // another child; the check needs both bytes present in data.
    if (indefinite) {
      // An indefinite length sequence ends with 2 zero octets.
      // We need to consume the bytes to ensure they are not to be parsed
      // again as another element.

      if (data.length > unneededByteIndex + 1) {
        // Attempt to check if the next 2 bytes are both zeros
        int b1 = this.readByte(data, unneededByteIndex);
        int b2 = this.readByte(data, unneededByteIndex + 1);
        if (b1 == 0 && b2 == 0) {
          // Yes, they are, so consume the them.
          unneededByteIndex += 2;
          // and, end the sequence
          finished = true;
        }
      }

      return unneededByteIndex;
    }
    else {
      // A definite sequence ends once the bytes of its children reach contentLength.
      if (totalBytesParsed >= this.contentLength) {
        finished = true;
      }
    }
    return unneededByteIndex;
  }
}
