/*
 * Subtype of AlgorithmIdentifier that adds no members and inherits all behavior unchanged.
 */
package JalraTor;

class CompressionAlgorithmIdentifier extends AlgorithmIdentifier
{
}
