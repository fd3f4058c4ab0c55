/*
 * Preset whose constructor calls initWithFlag(9, 6, false) and sets depth to 3.
 */
package JalraTor;

class LzmaEncoderDefaults extends AbstractEncryptedPacket {
  public LzmaEncoderDefaults() {
    initWithFlag(9, 6, false);
    depth = 3;
  }
}
