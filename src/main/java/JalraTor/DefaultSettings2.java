/*
 * Encrypted packet preset with fixed initialization flags and depth 3.
 */
package JalraTor;

@SuppressWarnings("serial")
class DefaultSettings2 extends AbstractEncryptedPacket {

	public DefaultSettings2() {
		initWithFlag(0x20, 4, false);
		this.depth = 3;
	}

}
