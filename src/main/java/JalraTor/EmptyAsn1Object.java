/*
 * Declares an Asn1Object subtype that adds no fields or behaviour of its own.
 */
package JalraTor;

class EmptyAsn1Object extends Asn1Object {
}
