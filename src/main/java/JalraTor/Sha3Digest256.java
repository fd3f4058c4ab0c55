package JalraTor;

public class Sha3Digest256 extends PermutationSponge 
{            
    public Sha3Digest256() 
    {
        // Sets size and rate before initialize() runs, so initialization sees these values
        // rather than the defaults.
        size = 256;
        rate = 136;
                
        initialize();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {     
        
        // Builds a fresh instance and copies state into it instead of calling super.clone(), so
        // the copy never shares mutable state through a shallow copy.
        Sha3Digest256 dup = new Sha3Digest256();
        
        copyTo(dup);
        
        return dup;        
    }
}
