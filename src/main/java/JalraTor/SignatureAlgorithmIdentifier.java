/*
 * Adds nothing to AlgorithmIdentifier; it is a separate subtype that keeps all inherited behavior.
 */
package JalraTor;

class SignatureAlgorithmIdentifier
    extends AlgorithmIdentifier {
}
