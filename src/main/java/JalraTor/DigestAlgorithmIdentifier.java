package JalraTor;

class DigestAlgorithmIdentifier extends AlgorithmIdentifier {  
}
