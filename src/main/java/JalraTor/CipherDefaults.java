/*
 * Presets the inherited encrypted-packet state with fixed constructor values.
 */
package JalraTor;

class CipherDefaults extends AbstractEncryptedPacket {
   public CipherDefaults() {
      this.initWithFlag(16, 3, false);
      this.depth = 3;
   }
}
