/*
 * BER element that only sets its expected tag to 160.
 */
package JalraTor;

class WideBufferSetting extends BerElement {
	public WideBufferSetting() {
		expectedTag = 160;
	}
}
