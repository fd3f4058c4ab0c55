/*
 * Default platform helpers built on plain java.net and java.io. Sockets and datagram sockets are
 * created and connected directly, and buffer sizes are applied only above a threshold. Temporary
 * and random-access files are created with a fallback for a missing directory. The class keeps no
 * state, so every method acts only on its arguments.
 */
package JalraTor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

class DefaultSocketFactory2 implements PlatformSupport {

    /**
     * Whether to enable port sharing.
     */
    @Override
    public boolean supportsSocketReuse(
        DatagramSocket datagramSocket
    ) {
        // Port sharing is never reported as supported, whatever socket is passed.
        return false;
    }

    @Override
    public void setSocketReceiveBuffer(
        Socket socket,
        int bufferSize
    ) throws SocketException
    {
        // Sizes of 2048 or below are skipped and the socket keeps its current buffer; e.g. 4096 is
        // applied but 2048 is not. The three buffer setters below use the same rule.
        int threshold = 2048;
        if (bufferSize > threshold) {
            socket.setReceiveBufferSize(bufferSize);
        }
    }

    @Override
    public void setSocketSendBuffer(
        Socket socket,
        int bufferSize
    ) throws SocketException
    {
        int threshold = 2048;
        if (bufferSize > threshold) {
            socket.setSendBufferSize(bufferSize);
        }
    }

    @Override
    public DatagramSocket createDatagramSocket(
        InetAddress ipAddress,
        int localPort,
        boolean tryReuseAddress
    ) throws IOException {
        // tryReuseAddress is not read; the socket binds straight to ipAddress and localPort.
        return new DatagramSocket(localPort, ipAddress);
    }

    @Override
    public void connectDatagramSocket(
        DatagramSocket socket,
        InetAddress remoteIPAddress,
        int remotePort
    ) throws IllegalArgumentException, SecurityException
    {
        socket.connect(remoteIPAddress, remotePort);
    }

    @Override
    public void setDatagramReceiveBuffer(
        DatagramSocket socket,
        int bufferSize
    ) throws SocketException
    {
        int threshold = 2048;
        if (bufferSize > threshold) {
            socket.setReceiveBufferSize(bufferSize);
        }
    }

    @Override
    public void setDatagramSendBuffer(
        DatagramSocket socket,
        int bufferSize
    ) throws SocketException
    {
        int threshold = 2048;
        if (bufferSize > threshold) {
            socket.setSendBufferSize(bufferSize);
        }
    }

    @Override
    public void setPacketData(
        DatagramPacket packet,
        byte[] buffer,
        int offset,
        int datagramSize
    ) {
        packet.setData(buffer, offset, datagramSize);
    }

    @Override
    public File createTempFile()
        throws ProtocolException
    {
        return createTempFile((String)null);
    }

    @Override
    public File createTempFile(
        String tmpDir
    ) throws ProtocolException
    {
        try {
            File tmp = null;
            // A null, empty or nonexistent directory leaves tmp null, so File.createTempFile falls
            // back to the system temporary directory. The file name starts with ipw and, because
            // the suffix is null, ends in .tmp.
            if (tmpDir != null &&
                tmpDir.length() > 0)
            {
                tmp = new File(tmpDir);
                if (!tmp.exists()) {
                    tmp = null;
                }
            }
            return File.createTempFile("ipw", null, tmp);
        }
        catch(IOException ex) {
            String message =
                "Error creating temporary file: " +
                ProtocolException.getStackTraceText(ex);
            // Any IOException is rethrown as ProtocolException code 285, carrying the full stack
            // trace text.
            throw new ProtocolException(
                285,
                message);
        }
    }

    @Override
    public File[] listRoots()
    {
        return File.listRoots();
    }

    @Override
    public RandomAccessFile createRandomAccessFile(
        String pathname,
        long length
    ) throws IOException
    {
        RandomAccessFile retval = new RandomAccessFile(pathname, "rw");
        // Seeking to length before setLength leaves the file exactly length bytes long, with the
        // pointer at its end; mode rw creates the file if it is missing.
        retval.seek(length);
        retval.setLength(length);
        return retval;
    }

}
