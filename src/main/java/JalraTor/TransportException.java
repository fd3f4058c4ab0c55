/*
 * IOException subtype for transport failures, with an optional message.
 */
package JalraTor;

import java.io.IOException;

public class TransportException extends IOException
{
    public TransportException() {
    }
    
    public TransportException(final String s) {
        super(s);
    }
}
