/*
 * Opens TCP client sockets from a local and remote host pair and records two flags about them.
 * setHosts classifies the pair whenever it changes and sets resolved and ipv6. connect resolves
 * both hosts through MapUtil, optionally binds a local address and connects with a 300 ms timeout,
 * returning null on any failure. reset clears the hosts, so the next setHosts with a non-empty
 * host reclassifies.
 */
package JalraTor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

class SocketConnector {
    private int timeout = 300;
    private boolean resolved = false;
    private boolean ipv6 = false;
    private String localHost = "";
    private String remoteHost = "";

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public boolean isIpv6() {
        return ipv6;
    }

    public void setIpv6(boolean ipv6) {
        this.ipv6 = ipv6;
    }

    public void setHosts(String localHost, String remoteHost) {
        if ((!this.localHost.equals(localHost)) || (!this.remoteHost.equals(remoteHost))) {
            this.localHost = localHost;
            this.remoteHost = remoteHost;
            boolean isLocalEmpty = (localHost.length() == 0);
            boolean isIpv4Local = isIpv4Address(localHost);
            boolean isIpv6Local = isIpv6Address(localHost);
            boolean isIpv4Remote = isIpv4Address(remoteHost);
            boolean isIpv6Remote = isIpv6Address(remoteHost);
            if ((isLocalEmpty) && ((isIpv4Remote) || (isIpv6Remote))) {
                resolved = true;
                ipv6 = isIpv6Remote;
            } else if (((isLocalEmpty) || ((!isIpv4Local) && (!isIpv6Local) && (!isIpv4Remote) && (!isIpv6Remote)))) {
                resolved = false;
                ipv6 = true;
            } else {
                resolved = true;
                ipv6 = (isIpv6Local && isIpv6Remote);
            }
        }
    }

    public void reset() {
        resolved = false;
        ipv6 = false;
        localHost = "";
        remoteHost = "";
    }

    public Socket connect(int localPort, int remotePort, boolean reuseAddress, boolean noProxy) {
        Socket s = null;
        InetAddress local = null;
        try {
            if (!ByteUtil.isNullOrEmpty(localHost)) {
                local = MapUtil.resolveAddress(localHost, true);
            }
            InetAddress remote = MapUtil.resolveAddress(remoteHost, true);
            // With no local host but a fixed local port, this picks the first address of the same
            // family as the remote. It looks it up under localhost when the remote is loopback,
            // and under this machine's host name otherwise.
            if ((local == null) && (localPort != 0)) {
                InetAddress[] localAddresses = InetAddress.getAllByName((remote.isLoopbackAddress()) ? "localhost" : InetAddress.getLocalHost().getHostName());
                for (int i = 0; i < localAddresses.length; i++) {
                    if (localAddresses[i].getClass() == remote.getClass()) {
                        local = localAddresses[i];
                        break;
                    }
                }
                if (local == null) {
                    // Caught below like every other failure, so the caller sees null.
                    throw new ProtocolException(1118, "Failed to get a local address for socket");
                }
            }
            s = ((noProxy) ? new Socket(Proxy.NO_PROXY) : new Socket());
            if (reuseAddress) {
                s.setReuseAddress(true);
            }
            if (local != null) {
                s.bind(new InetSocketAddress(local, localPort));
            }
            s.connect(new InetSocketAddress(remote, remotePort), timeout);
            // Success sets both flags to true whatever the address family; failure sets ipv6 false
            // and leaves resolved unchanged.
            resolved = true;
            ipv6 = true;
            return s;
        } catch (Exception e) {
            // connection failed; reported through the null result
            if (s != null) {
                try {
                    s.close();
                } catch (Exception closeError) {
                }
            }
        }
        ipv6 = false;
        return null;
    }

    private boolean isIpv4Address(String address) {
        String[] chunks = ByteUtil.split(address, ".");
        if (chunks.length != 4) {
            return false;
        }
        for (int i = 0; i < chunks.length; i++) {
            long val;
            try {
                val = ByteUtil.parseLong(chunks[i]);
                if ((val < 0) || (val > 255)) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    private boolean isIpv6Address(String address) {
        // Only checks for a colon and that every character is an ASCII letter, digit, colon or
        // percent sign.
        if ((ByteUtil.isNullOrEmpty(address)) || (!address.contains(":"))) {
            return false;
        }
        char ch;
        for (int i = 0; i < address.length(); i++) {
            ch = address.charAt(i);
            if ((((ch < '0') || (ch > '9'))) && (((ch < 'a') || (ch > 'z'))) && (((ch < 'A') || (ch > 'Z'))) && (ch != ':') && (ch != '%')) {
                return false;
            }
        }
        return true;
    }

}
