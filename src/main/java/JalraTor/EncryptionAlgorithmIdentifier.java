/*
 * Declares a subclass that adds nothing to AlgorithmIdentifier.
 */
package JalraTor;

class EncryptionAlgorithmIdentifier extends AlgorithmIdentifier {

}
