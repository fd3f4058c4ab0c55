package JalraTor;

/**
 * Adds nothing to its base type.
 */
class FirstStage extends Asn1Object {

}
