/*
 * Fixes the expected tag at 0xA1 for otherwise inherited BerElement handling.
 */
package JalraTor;

class TypedElement extends BerElement {
	public TypedElement() {
		expectedTag = 0xA1;
	}
}
