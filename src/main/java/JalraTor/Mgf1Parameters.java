package JalraTor;

/**
 * The Mgf1Parameters object.
 * <pre>
 *  id-mgf1 OBJECT IDENTIFIER ::= {pkcs-1 8}
 *
 *  Mgf1Parameters ::= HashAlgorithm
 *
 *  hashAlgorithm: One-way hash function,
 *                 identified by an object identifier hashAlgorithm
 *                 of type HashAlgorithm, with parameters parameters
 *                 (ANY DEFINED BY hashAlgorithm)
 * </pre>
 */
class Mgf1Parameters extends AlgorithmIdentifier {

	DigestAlgorithmIdentifier params = new DigestAlgorithmIdentifier();

	public Mgf1Parameters() 
	{
		// MGF1 identifier, with its hash parameter given as SHA-1.
		algorithm.value = "1.2.840.113549.1.1.8";
		parameters = params;
		// The inner hash algorithm is written without parameters.
		params.parameters.setDefinite(false);
		// SHA-1 as the hash algorithm.
		params.algorithm.value = "1.3.14.3.2.26";
	}
}
