package JalraTor;

class DefaultAs4Server extends AlgorithmIdentifier {  
}
