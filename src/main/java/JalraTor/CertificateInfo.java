/*
 * Decodes a DER-encoded certificate into public fields through parse, and also holds a second
 * group of string fields that the setters fill one by one. parse walks the outer sequence and its
 * first child with a running index, so each optional element is read only when its tag matches,
 * and the elements after it move down by one. The setters and parse write to separate fields,
 * except version, which both can set.
 */
package JalraTor;

import java.util.Vector;

class CertificateInfo {

  public int version;
  public String algorithm;
  public String publicKey;
  public String issuerName;
  public String subjectName;

  /**
   * Filled by parse: each entry of attributeNames is the raw content bytes of a pair's first
   * child, and the entry at the same position in attributeValues is the string read from that
   * pair's second child.
   */
  public Vector attributeNames = new Vector();
  public Vector attributeValues = new Vector();

  public byte[] tbsBytes;
  public byte[] signature;

  public byte[] encoded;
  public String thumbprintMD5;
  public String thumbprintSHA1;
  public String thumbprintSHA256;
  public String effectiveDate;
  public String expirationDate;
  public Vector extensions = new Vector();
  public String issuer;
  public String issuerRfc2253;
  public String storeAlias;
  public String publicKeyAlgorithm;
  public int publicKeyLength;
  public String serialNumber;
  public String signatureAlgorithm;
  public String subject;
  public String subjectRfc2253;

  public void setEncoded(byte[] encoded) {
    this.encoded = encoded;
  }

  public void setThumbprintMD5(String thumbprintMD5) {
    this.thumbprintMD5 = thumbprintMD5;
  }

  public void setThumbprintSHA1(String thumbprintSHA1) {
    this.thumbprintSHA1 = thumbprintSHA1;
  }

  public void setThumbprintSHA256(String thumbprintSHA256) {
    this.thumbprintSHA256 = thumbprintSHA256;
  }

  public void setEffectiveDate(String effectiveDate) {
    this.effectiveDate = effectiveDate;
  }

  public void setExpirationDate(String expirationDate) {
    this.expirationDate = expirationDate;
  }

  public void setExtensions(Vector extensions) {
    this.extensions = extensions;
  }

  public void setIssuer(String issuer) {
    this.issuer = issuer;
  }

  public void setIssuerRfc2253(String issuerRfc2253) {
    this.issuerRfc2253 = issuerRfc2253;
  }

  public void setStoreAlias(String storeAlias) {
    this.storeAlias = storeAlias;
  }

  public void setPublicKeyAlgorithm(String publicKeyAlgorithm) {
    this.publicKeyAlgorithm = publicKeyAlgorithm;
  }

  public void setPublicKeyLength(int publicKeyLength) {
    this.publicKeyLength = publicKeyLength;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public void setSignatureAlgorithm(String signatureAlgorithm) {
    this.signatureAlgorithm = signatureAlgorithm;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setSubjectRfc2253(String subjectRfc2253) {
    this.subjectRfc2253 = subjectRfc2253;
  }

  /**
   * Integer.parseInt throws NumberFormatException when the text is null or not a plain decimal
   * integer, and version then keeps its old value.
   */
  public void setVersion(String version) {
    this.version = Integer.parseInt(version);
  }

  public void parse(byte[] certBytes) {
    DerWriter certSequence = new DerWriter(certBytes);
    certSequence.parse();

    // The first child of the outer sequence holds the signed fields; tbsBytes keeps its full
    // encoding, which is the part the trailing signature covers.
    DerWriter signedSequence = certSequence.getChild(0);
    signedSequence.parse();
    tbsBytes = signedSequence.getEncoded();

    int index = 0;

    DerWriter versionNumber = signedSequence.getChild(index);
    // Tag 2 is a DER INTEGER; when the first element is one, it becomes the version and index
    // moves past it, otherwise index stays 0 and version is left as it was.
    if (versionNumber.getTag() == 2) {
      version = signedSequence.getChild(index++).getInteger(0);
    }

    SignatureAlgorithmIdentifier signature = new SignatureAlgorithmIdentifier();
    signature.decodeFrom(signedSequence.getChild(index++).getEncoded(), 0);
    algorithm = signature.algorithm.value;

    RdnSequence rdnSequence = new RdnSequence();
    rdnSequence.decode(signedSequence.getChild(index++).getEncoded());
    // publicKey receives the formatted distinguished name decoded from this element, not key
    // material.
    publicKey = CertificateUtil.formatName(CertificateUtil.getDistinguishedName(rdnSequence));

    Asn1UtcTime utcTime = new Asn1UtcTime();
    utcTime.decode(signedSequence.getChild(index++).getEncoded());
    // issuerName receives the text of a UTCTime read from the next element.
    issuerName = utcTime.asString();

    // A second UTCTime (tag 23) is optional; the bounds check stops a read past the last child
    // when the sequence ends here.
    if (index < signedSequence.getChildCount() && signedSequence.getChild(index).getTag() == 23) {
      utcTime = new Asn1UtcTime();
      utcTime.decode(signedSequence.getChild(index++).getEncoded());
      subjectName = utcTime.asString();
    }

    // Tag 48 is a SEQUENCE of pairs; for two pairs, attributeNames and attributeValues each gain
    // two entries, in pair order.
    if (index < signedSequence.getChildCount() && signedSequence.getChild(index).getTag() == 48) {
      DerWriter attributeSequence = signedSequence.getChild(index++);
      attributeSequence.parse();
      for (int i = 0; i < attributeSequence.getChildCount(); i++) {
        DerWriter pairSequence = attributeSequence.getChild(i);
        pairSequence.parse();

        byte[] attributeName = pairSequence.getChild(0).getContent(0);
        attributeNames.add(attributeName);

        utcTime = new Asn1UtcTime(ByteUtil.convert(pairSequence.getChild(1).getContent(0)));
        String displayName = utcTime.asString();
        attributeValues.add(displayName);

        // Optional third element
        if (pairSequence.getChildCount() > 2) {
          pairSequence.getChild(2).getContent(0);
        }
      }
    }

    if (index < signedSequence.getChildCount() && signedSequence.getChild(index).getTag() == 160) {
      signedSequence.getChild(index++).getContent(0);
    }

    // The algorithm again
    certSequence.getChild(1).getContent(0);
    // The signature
    this.signature = certSequence.getChild(2).getBitString();
  }

}
