/*
 * Subclass of Asn1Object that adds no members of its own.
 */
package JalraTor;

class EmptyCoder extends Asn1Object {
}
