/*
 * Wraps an SSLSocketFactory, either the one passed in or the platform default. Each createSocket
 * overload lets the wrapped factory build the socket and then applies the configured cipher suites
 * and TLS protocol restriction to it. The suites come from a semicolon-separated string, and an
 * empty string, null, or "*" keeps the wrapped factory's choice. The versions value is a bit mask
 * over TlsProtocols.PROTOCOL_FLAGS, where 0 keeps the socket's default protocols. filterProtocols
 * intersects the requested protocols with the ones the socket supports, and socket creation fails
 * with an IOException when that intersection is empty.
 */
package JalraTor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class TlsSocketFactory extends SSLSocketFactory {
	private SSLSocketFactory delegate = null;
	private String[] cipherSuites = null;
	private int tlsVersions = 0;

	public TlsSocketFactory(String suites, int versions, SSLSocketFactory delegate) {
	    super();
	    
		if (delegate == null)
			this.delegate = (SSLSocketFactory)SSLSocketFactory.getDefault();
		else
			this.delegate = delegate;
		
		// Example: "A;B" becomes {"A","B"}; names are not trimmed, so "A; B" gives " B" with a
		// leading space.
		if (suites != null && suites.length() > 0 && !suites.equalsIgnoreCase("*"))
		    this.cipherSuites = suites.split(";");

		this.tlsVersions = versions;
	}

	public TlsSocketFactory() {
		this(null, 0, null);
	}

	public static String[] filterProtocols(int tlsVersions, String[] supportedProtocols) throws IOException {
        Vector v = new Vector();
        
        StringBuilder sb = new StringBuilder();
        // PROTOCOL_FLAGS and PROTOCOL_NAMES are read as parallel arrays, so the result follows
        // table order, not the order of supportedProtocols.
        for(int i = 0; i < TlsProtocols.PROTOCOL_FLAGS.length; i++) {
            if((tlsVersions & TlsProtocols.PROTOCOL_FLAGS[i]) != 0) {
                int c = sb.length();
                for(int j = 0; j < supportedProtocols.length; j++) {
                    // Example: if the mask selects entries i and k but only entry k's name is in
                    // supportedProtocols, the result holds that one name.
                    if(TlsProtocols.PROTOCOL_NAMES[i].equals(supportedProtocols[j])) {
                        v.addElement(TlsProtocols.PROTOCOL_NAMES[i]);
                        sb.append(sb.length() > 0 ? "; " + TlsProtocols.PROTOCOL_NAMES[i] : TlsProtocols.PROTOCOL_NAMES[i]);
                        break;
                    }
                }
                
                if(c == sb.length()) {
                }
            }
        }

        // Also reached when the mask has bits set but none of them match any entry in
        // PROTOCOL_FLAGS.
        if(sb.length() == 0) {
            Exception ex = new Exception("The specified TLS versions are not supported in this runtime environment.");
            throw new IOException(ex.getMessage(), ex);
        }
        
        return (String[])v.toArray(new String[v.size()]);
    }

	
	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}
	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	private void applyOptions(SSLSocket sock) throws IOException {
		// JSSE rejects a suite name the socket does not support with IllegalArgumentException,
		// which would surface from createSocket.
		if (cipherSuites != null && cipherSuites.length > 0)
			sock.setEnabledCipherSuites(cipherSuites);
		
		if (tlsVersions != 0) {
			String[] filteredVersions = filterProtocols(tlsVersions, sock.getSupportedProtocols());

			if(filteredVersions != null && filteredVersions.length > 0)
				sock.setEnabledProtocols(filteredVersions);
		}
	}
	
	@Override
	public Socket createSocket(Socket s, String host, int port,
			boolean autoClose) throws IOException {
		// The wrapped factory's socket is cast to SSLSocket; if it is any other kind of socket,
		// this throws ClassCastException.
		SSLSocket sock = (SSLSocket)delegate.createSocket(s, host, port, autoClose);
		
		applyOptions(sock);

		return sock;
	}
	
	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		SSLSocket sock = (SSLSocket)delegate.createSocket(host, port);
		
		applyOptions(sock);

		return sock;
	}
	
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException, UnknownHostException {
		SSLSocket sock = (SSLSocket)delegate.createSocket(host, port, localHost, localPort);
		
		applyOptions(sock);

		return sock;
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {		
		SSLSocket sock = (SSLSocket)delegate.createSocket(host, port);

		applyOptions(sock);

		return sock;
	}
	
	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		SSLSocket sock = (SSLSocket)delegate.createSocket(address, port, localAddress, localPort);
		
		applyOptions(sock);

		return sock;
	}	
}
