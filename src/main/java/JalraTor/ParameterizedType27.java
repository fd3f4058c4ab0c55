/*
 * Encrypted packet variant set up through initWithFlag(27, 4, false) with depth 3.
 */
package JalraTor;

class ParameterizedType27 extends AbstractEncryptedPacket  {

    public ParameterizedType27() {
        super();

		initWithFlag(27, 4, false);

		this.depth = 3;
	}
}
