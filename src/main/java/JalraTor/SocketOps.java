/*
 * Groups socket and file operations behind one interface. It covers buffer sizes and connection
 * state for TCP and UDP sockets, creating and connecting datagram and multicast sockets, multicast
 * time-to-live and packet data. It also holds file helpers for the temporary directory, files,
 * path joining, root listing and random-access files. Callers depend only on these signatures, and
 * each implementation supplies the behavior.
 */
package JalraTor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;

interface SocketOps {

  boolean isConnected(DatagramSocket sock);

  void setSocketSendBuffer(Socket sock, int size) throws SocketException;

  int getSocketSendBuffer(Socket sock) throws SocketException;

  void setSocketReceiveBuffer(Socket sock, int size) throws SocketException;

  int getSocketReceiveBuffer(Socket sock) throws SocketException;

  DatagramSocket createDatagramSocket(InetAddress address, int port, boolean asMulticast) throws IOException;

  /**
   * The declared IllegalArgumentException and SecurityException match those that
   * DatagramSocket.connect can throw.
   */
  void connectDatagramSocket(DatagramSocket sock, InetAddress address, int port)
          throws IllegalArgumentException, SecurityException;

  void setDatagramSendBuffer(DatagramSocket sock, int size) throws SocketException;

  int getDatagramReceiveBuffer(DatagramSocket sock) throws SocketException;

  void setDatagramReceiveBuffer(DatagramSocket sock, int size) throws SocketException;

  int getDatagramSoTimeout(DatagramSocket sock) throws SocketException;

  MulticastSocket createMulticastSocket(InetAddress address, int port, boolean bindToInterface) throws IOException;

  void setMulticastTimeToLive(MulticastSocket sock, int ttl) throws IOException;

  int getMulticastTimeToLive(MulticastSocket sock) throws IOException;

  /**
   * off and length choose the slice of data placed in the packet, with the same parameters as
   * DatagramPacket.setData(byte[], int, int).
   */
  void setPacketData(DatagramPacket packet, byte[] data, int off, int length);

  /**
   * The two file lookups report failure with ExceptionText, not IOException.
   */
  File getTempDirectory() throws ExceptionText;

  File getFile(String name) throws ExceptionText;

  String readFileText(String fileName) throws IOException;

  /**
   * Joins a directory path with two more path parts.
   */
  String joinPath(String dirPath, String a, String b);

  File[] listRoots();

  RandomAccessFile openRandomAccessFile(String fileName, long size) throws IOException;
}
