package JalraTor;

/**
 * Concrete subclass of AlgorithmIdentifier with a default constructor.
 */
class DefaultAlgorithmIdentifier extends AlgorithmIdentifier {
}
