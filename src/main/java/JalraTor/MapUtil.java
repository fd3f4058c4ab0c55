package JalraTor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

/**
 * Shared helpers for hashtables, thread signalling, array copies, sockets, files and readers.
 */
class MapUtil {

    private MapUtil() {
    }

    /**
     * A null key gives null, as the table holds no null keys.
     */
    static Object get(Hashtable table, Object key) {
        return key == null ? null : table.get(key);
    }

    /**
     * Putting null removes the key, since a Hashtable holds no null values.
     */
    static void put(Hashtable table, Object key, Object value) {
        if (value == null) {
            table.remove(key);
        } else {
            table.put(key, value);
        }
    }

    static int size(Hashtable table) {
        return table.size();
    }

    static EnumerationIterator keys(Hashtable table) {
        return new EnumerationIterator(table.keys());
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static Thread currentThread() {
        return Thread.currentThread();
    }

    static void wakeAll(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Waits on the lock for at most the given milliseconds, or until it is signalled; an
     * interrupt ends the wait and stays set on the thread.
     */
    static void waitOn(Object lock, long millis) {
        synchronized (lock) {
            try {
                lock.wait(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static void signal(Object lock) {
        synchronized (lock) {
            lock.notify();
        }
    }

    static void arrayCopy(Object source, int sourceOffset, Object target, int targetOffset, int length) {
        System.arraycopy(source, sourceOffset, target, targetOffset, length);
    }

    /**
     * With preferIPv6 set, an IPv6 address of the host is taken when it has one.
     */
    static InetAddress resolveAddress(String host, boolean preferIPv6) throws UnknownHostException {
        InetAddress[] addresses = InetAddress.getAllByName(host);
        if (preferIPv6) {
            for (InetAddress address : addresses) {
                if (address instanceof java.net.Inet6Address) {
                    return address;
                }
            }
        }
        return addresses[0];
    }

    static String getRemoteAddress(Socket socket) {
        InetAddress address = socket.getInetAddress();
        return address == null ? "" : address.getHostAddress();
    }

    static int getRemotePort(Socket socket) {
        return socket.getPort();
    }

    static int getLocalPort(ServerSocket socket) {
        return socket.getLocalPort();
    }

    static String getLocalHost(ServerSocket socket) {
        InetAddress address = socket.getInetAddress();
        return address == null || address.isAnyLocalAddress() ? getDefaultHost() : address.getHostAddress();
    }

    /**
     * The address of this machine, or the loopback address when its name does not resolve.
     */
    static String getDefaultHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    static String describeSocket(Socket socket) {
        return "Socket: local " + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort()
                + ", remote " + getRemoteAddress(socket) + ":" + socket.getPort();
    }

    /**
     * Replaces the target; false when the file could not be copied.
     */
    static boolean copyFile(File source, File target) {
        try {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * False when the file could not be moved, such as when the target exists.
     */
    static boolean moveFile(String source, String target) {
        try {
            Files.move(new File(source).toPath(), new File(target).toPath());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The stream's text in the named charset, UTF-8 when none is named.
     */
    static BufferedReader openReader(InputStream stream, String charset) throws IOException {
        return new BufferedReader(new InputStreamReader(stream, charset == null || charset.length() == 0 ? "UTF-8" : charset));
    }
}
