/*
 * Mutable state for a digest run: a 64-byte block buffer with its fill count, a running total, the
 * final digest, and one Node2 per requested slot.
 */
package JalraTor;

class MessageDigestState 
{
	public Node2[] engines;
	
    public byte[] digest = null;
    public byte[] buffer = new byte[64];
    public int bufferLength = 0;
  
    public int totalCount = 0;
    
    public MessageDigestState(int bytes)
    {
	    engines = new Node2[bytes];
	    
	    for(int i = 0; i < bytes; i++)
	    {
	    	engines[i] = new Node2();
	    }
	}
};
