package JalraTor;

public class BufferSettings extends PermutationSponge 
{            
    public BufferSettings() 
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
        BufferSettings dup = new BufferSettings();
        
        copyTo(dup);
        
        return dup;        
    }
}
