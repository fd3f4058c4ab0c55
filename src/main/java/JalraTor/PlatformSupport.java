/*
 * Declares the platform-dependent operations the code relies on: socket and datagram buffer sizes,
 * datagram socket creation and connection, packet data, temporary files, file-system roots and
 * sized random-access files. Each platform can supply its own implementation. Temporary-file
 * failures are reported as ProtocolException, and socket and file creation as IOException.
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

interface PlatformSupport {
  boolean supportsSocketReuse(DatagramSocket socket);

  void setSocketReceiveBuffer(Socket socket, int size) throws SocketException;

  void setSocketSendBuffer(Socket socket, int size) throws SocketException;

  DatagramSocket createDatagramSocket(InetAddress address, int reusePort, boolean reuseAddress) throws IOException;

  void connectDatagramSocket(DatagramSocket socket, InetAddress address, int port)
  throws IllegalArgumentException, SecurityException;

  void setDatagramReceiveBuffer(DatagramSocket socket, int size) throws SocketException;

  void setDatagramSendBuffer(DatagramSocket socket, int size) throws SocketException;

  void setPacketData(DatagramPacket packet, byte[] buffer, int offset, int length);

  File createTempFile() throws ProtocolException;

  File createTempFile(String prefix) throws ProtocolException;

  File[] listRoots();

  RandomAccessFile createRandomAccessFile(String file, long length) throws IOException;
}
