/*
 * Produces random bytes and bounded integers from the generator chosen by algorithm: 0, 2, 3 and 4
 * select an IsaacGenerator, java.util.Random, a CryptoFacade DRBG and an Rc4Cipher. The generator
 * is built from the seed on the first generate or nextValue after seeded is cleared. Changing the
 * algorithm, the seed or the FIPS setting clears it, and so does restart. generate fills
 * pendingBytes with byteLength bytes, which getRandomBytes encodes using outputEncoding. nextValue
 * stores a value in [minValue, maxValue) in lastValue.
 */
package JalraTor;

import java.util.Random;

public class RandomNumberGenerator extends SettingsBase
{
  /**
   * Not set by resetState, so a new instance keeps the int default 0 and uses the ISAAC branch.
   */
  private int algorithm;
  /**
   * Set to 100 and 0 by resetState; nextValue results lie in [minValue, maxValue).
   */
  private int maxValue;
  private int minValue;
  /**
   * Set to 16 by resetState; generate rejects negative lengths.
   */
  private int byteLength;
  private TextBuffer seedBuffer = new TextBuffer();
  private BinaryBuffer pendingBytes = new BinaryBuffer();
  private BinaryBuffer randomBytes = new BinaryBuffer();
  private int lastValue;
  /**
   * Holds 0 or 1; 0 makes the next draw rebuild the generator from the seed.
   */
  private int seeded;
  private IsaacGenerator isaacGenerator;
  private Rc4Cipher rc4Generator;
  private CryptoFacade rngGenerator;
  Random random;
  private SqlMarker wrapper = null;
  /**
   * Passed to encodeBytesDer by getRandomBytes and read or set through the OutputEncoding
   * property.
   */
  private int outputEncoding;

  public RandomNumberGenerator(Object marker, Object parent) {
    super(parent);

    if ((marker instanceof SqlMarker)) {
      this.wrapper = ((SqlMarker)marker);
    }
    resetState();

    this.outputEncoding = 0;
  }

  public void setAlgorithm(int algorithm) {
    // Only an actual change clears seeded, so setting the current algorithm keeps the generator's
    // running state.
    if (this.algorithm != algorithm) {
      markUnseeded();
      this.algorithm = algorithm;
    }
  }

  public int getAlgorithm() {
    return this.algorithm;
  }

  public void setMaxValue(int maxValue) {
    this.maxValue = maxValue;
  }

  public int getMaxValue() {
    return this.maxValue;
  }

  public void setMinValue(int minValue) {
    this.minValue = minValue;
  }

  public int getMinValue() {
    return this.minValue;
  }

  public void setByteLength(int byteLength) {
    this.byteLength = byteLength;
  }

  public int getByteLength() {
    return this.byteLength;
  }

  public void setSeed(byte[] seed) {
    // Any call, even with the same bytes, forces reinitialisation on the next draw.
    markUnseeded();
    this.seedBuffer.setBytes(seed);
  }

  public byte[] getSeed() {
    return this.seedBuffer.toBytes();
  }

  public int getLastValue() {
    return this.lastValue;
  }

  /**
   * Encodes whatever pendingBytes holds at the time of the call; it draws no new bytes.
   */
  public byte[] getRandomBytes() {
    this.randomBytes.clear();
    this.randomBytes.insertBytes(StringUtil2.encodeBytesDer(this.outputEncoding, this.pendingBytes.getBytes(), 0, this.pendingBytes.length()));
    return this.randomBytes.getBytes();
  }

  public void generate() {
    if (this.byteLength < 0) {
      throw new ProtocolException(105, "RandBytesLength must not be negative.");
    }
    if (this.seeded == 0) {
      initAlgorithm();
      this.seeded = 1;
    }
    // Resized only when byteLength changed since the last call.
    if (this.pendingBytes.length() != this.byteLength) {
      this.pendingBytes.setLength(this.byteLength);
    }
    byte[] buffer = this.pendingBytes.getBytes();
    switch (this.algorithm) {
    case 0:
      // Checked on every draw as well as in initAlgorithm.
      if (useFipsCompliantApi) {
        throw new ProtocolException("ISAAC is not supported in FIPS compliant mode.");
      }
      this.isaacGenerator.fill(buffer);
      this.pendingBytes.insertBytes(buffer);
      break;
    case 2:
      this.random.nextBytes(buffer);
      this.pendingBytes.insertBytes(buffer);
      break;
    // Code 1 is accepted by initAlgorithm but rejected on every draw.
    case 1:
      throw new ProtocolException(101, "Unsupported algorithm.");
    case 3:
      this.rngGenerator.fillRandom(buffer, 0, buffer.length);
      this.pendingBytes.insertBytes(buffer);
      break;
    case 4:
      if (useFipsCompliantApi) {
        throw new ProtocolException("RC4Random is not supported in FIPS compliant mode.");
      }
      this.rc4Generator.processBytes(buffer);
      this.pendingBytes.insertBytes(buffer);
      break;
    default:
      throw new ProtocolException(101, "Unsupported algorithm.");
    }
  }

  public void nextValue() {
    if (this.seeded == 0) {
      initAlgorithm();
      this.seeded = 1;
    }
    // Only the CryptoFacade and RC4 branches use this 4-byte buffer; ISAAC and Random return an
    // int directly.
    byte[] buffer = new byte[4];
    switch (this.algorithm) {
    case 0:
      if (useFipsCompliantApi) {
        throw new ProtocolException("ISAAC is not supported in FIPS compliant mode.");
      }
      this.lastValue = this.isaacGenerator.nextValue();
      break;
    case 2:
      this.lastValue = this.random.nextInt();
      break;
    case 1:
      throw new ProtocolException(101, "Unsupported algorithm.");
    case 3:
      this.rngGenerator.fillRandom(buffer, 0, buffer.length);
      this.lastValue = StringUtil2.encodedLength(buffer, 0, buffer.length);
      break;
    case 4:
      if (useFipsCompliantApi) {
        throw new ProtocolException("RC4Random is not supported in FIPS compliant mode.");
      }
      this.rc4Generator.processBytes(buffer);
      this.lastValue = StringUtil2.encodedLength(buffer, 0, buffer.length);
      break;
    default:
      throw new ProtocolException(101, "Unsupported algorithm.");
    }

    // Applied to every algorithm's raw int, so the stored value always falls in the configured
    // range.
    this.lastValue = scaleToRange(this.lastValue, this.minValue, this.maxValue);
  }

  public void restart() {
    resetState();
  }

  @Override
  protected String processConfig(PropertyReader reader)
    throws ProtocolException
  {
    // Read-only: an empty reader returns the encoded S-box, while a non-empty value falls through
    // and returns an empty string.
    if (reader.isNamed("RC4SArray")) {
      if (reader.isEmpty()) {
        TextBuffer sArray = new TextBuffer();
        fillFromRc4(sArray);

        return "" + sArray.toText();
      }
    }
    else if (reader.isNamed("OutputEncoding")) {
      if (reader.isEmpty()) {
        // The current encoding is returned as a decimal string.
        return "" + this.outputEncoding;
      }
      this.outputEncoding = reader.getIntValue();
    }
    else if (reader.isNamed("UseFIPSCompliantAPI")) {
      if (reader.isEmpty())
        return super.processConfig(reader);
      // Only a real change is forwarded to the base class and forces reinitialisation; setting the
      // same value does nothing.
      if (useFipsCompliantApi != reader.getBooleanValue()) {
        super.processConfig(reader);
        this.seeded = 0;
      }
    } else {
      return super.processConfig(reader);
    }
    return "";
  }

  /**
   * Leaves algorithm, outputEncoding and already created generators untouched.
   */
  protected void resetState()
    throws ProtocolException
  {
    markUnseeded();
    this.maxValue = 100;
    this.minValue = 0;
    this.seedBuffer.clear();
    this.byteLength = 16;
    this.lastValue = 0;
    this.pendingBytes.clear();
  }

  private void ensureSeed() {
    // An empty seed is filled with 256 random bytes, so unseeded runs differ.
    if (this.seedBuffer.length() <= 0)
      StringUtil2.writeInteger(this.seedBuffer, 256);
  }

  private void initAlgorithm()
  {
    // The range is checked before seeding, so an invalid min and max fails on the first draw.
    if (this.minValue >= this.maxValue) {
      throw new ProtocolException(105, "Min must be less than max.");
    }
    ensureSeed();
    // This runs after ensureSeed; in FIPS mode only algorithm 3 can be initialised.
    if ((useFipsCompliantApi) && (this.algorithm != 3)) {
      throw new ProtocolException("FIPS does not support this algorithm.");
    }
    if (this.algorithm == 0) {
      // The ISAAC generator is reused and reseeded, whereas the other branches create a new
      // generator on each initialisation.
      if (this.isaacGenerator == null) {
        this.isaacGenerator = new IsaacGenerator();
      }
      this.isaacGenerator.seed(this.seedBuffer.toBytes());
    } else if (this.algorithm == 2) {
      // Uses getSeedInt when it is non-zero, and otherwise a hash of the seed bytes.
      this.random = new Random(this.seedBuffer.getSeedInt() != 0 ? this.seedBuffer.getSeedInt() : ByteUtil.hashBytes(this.seedBuffer.toBytes(), 0, this.seedBuffer.length()));
    } else if ((this.algorithm == 3) || (this.algorithm == 1)) {
      this.rngGenerator = new CryptoFacade();
      this.rngGenerator.initDrbg("rng", this.seedBuffer.toBytes());
    }
    else if (this.algorithm == 4) {
      this.rc4Generator = new Rc4Cipher();
      this.rc4Generator.initKey(this.seedBuffer.toBytes());
    }
  }

  private int scaleToRange(int value, int min, int max) {
    // Checked again here because min and max can change after the generator was initialised.
    if (min >= max) {
      throw new ProtocolException(105, "Min must be less than max.");
    }

    // Values already in [min, max) pass through unchanged. Others wrap: with min 0 and max 100, a
    // value of -1 becomes 4294967295 % 100 = 95.
    if ((value >= max) || (value < min)) {
      // values are treated as unsigned 32-bit numbers
      value = (int)((0xFFFFFFFFL & value) % (max - min & 0xFFFFFFFFL)) + min;
    }
    return value;
  }

  private void markUnseeded() {
    this.seeded = 0;
  }

  private void fillFromRc4(TextBuffer output) {
    if (useFipsCompliantApi) {
      throw new ProtocolException("RC4Random is not supported in FIPS compliant mode.");
    }
    // For any other algorithm the output stays empty, so the property returns an empty string.
    if (this.algorithm == 4) {
      Rc4Cipher cipher = null;
      cipher = new Rc4Cipher();
      int[] sBox;
      // Before the first draw, the S-box comes from a fresh cipher keyed with the current seed;
      // afterwards it comes from the running generator.
      if (this.seeded == 0) {
        cipher.initKey(this.seedBuffer.toBytes());
        sBox = cipher.getSBox();
      }
      else {
        sBox = this.rc4Generator.getSBox();
      }
      if (sBox != null) {
        byte[] buffer = new byte[256];
        for (int i = 0; i < buffer.length; i++) {
          // Keeps the low 8 bits of each of the first 256 entries.
          buffer[i] = ((byte)(sBox[i] & 0xFF));
        }
        StringUtil2.writeEncodedBytes(buffer, buffer.length, output);
      }
    }
  }
}
