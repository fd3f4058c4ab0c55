/*
 * A packet that is initialized through initWithFlag when constructed, with depth fixed at 3.
 */
package JalraTor;

class PresetTypedValue extends AbstractEncryptedPacket
{
	public PresetTypedValue()
	{
		initWithFlag(28, 1, false);
		depth = 3;
	}
}
