/*
 * Provides a basic PlatformSupport: sockets come from the standard java.net constructors, socket
 * reuse is reported as unsupported and the buffer and connect hooks have no effect. Packet data is
 * copied in, temporary file names are probed until an unused one is found, and random access files
 * are opened at an offset after any existing file is cut down to it.
 */
package JalraTor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class DefaultSocketFactory implements PlatformSupport {
  /**
   * Static and shared by all instances, this counter gives each backup file in
   * createRandomAccessFile a distinct suffix, e.g. data.bin0 then data.bin1.
   */
  static int fileCounter = 0;


  @Override
  public boolean supportsSocketReuse(DatagramSocket socket) { return false; }


  @Override
  public void setSocketReceiveBuffer(Socket socket, int size) throws SocketException {}

  @Override
  public void setSocketSendBuffer(Socket socket, int size) throws SocketException {}


  @Override
  public DatagramSocket createDatagramSocket(InetAddress address, int port, boolean reuseAddress) throws IOException {
    return new DatagramSocket(port, address);
  }


  @Override
  public void connectDatagramSocket(DatagramSocket socket, InetAddress address, int port) throws IllegalArgumentException, SecurityException {}


  @Override
  public void setDatagramReceiveBuffer(DatagramSocket socket, int timeout) throws SocketException {}


  @Override
  public void setDatagramSendBuffer(DatagramSocket socket, int timeout) throws SocketException {}


  @Override
  public void setPacketData(DatagramPacket packet, byte[] data, int offset, int length) {
    // Copies only the requested slice, so later changes to the caller's array leave the packet
    // unchanged; offset 2 and length 3 give a 3-byte buffer.
    byte[] copy = new byte[length];
    System.arraycopy(data, offset, copy, 0, length);
    packet.setData(copy);
    packet.setLength(length);
  }


  @Override
  public File createTempFile() throws ProtocolException {
    // Names are tried as ipw, the thread hash and 0, then 1 and upward; after 10000 taken names,
    // error 285 is thrown. The File is returned without being created on disk.
    int threadHash = Thread.currentThread().hashCode();
    File file = new File("ipw" + threadHash + "0.tmp");
    for (int attempt = 1; file.exists(); attempt++) {
      if (attempt == 10000) {
        throw new ProtocolException(285, "Could not create temporary file.");
      }
      file = new File("ipw" + threadHash + "" + attempt + ".tmp");
    } 
    return file;
  }


  @Override
  public File createTempFile(String directory) throws ProtocolException {
    int threadHash = Thread.currentThread().hashCode();
    // A missing or nonexistent directory gives an empty prefix, so the file name becomes relative
    // to the working directory.
    directory = normalizeDirectory(directory);
    File file = new File(directory + "ipw" + threadHash + "0.tmp");
    for (int attempt = 1; file.exists(); attempt++) {
      if (attempt == 10000) {
        throw new ProtocolException(285, "Could not create temporary file.");
      }
      file = new File(directory + "ipw" + threadHash + "" + attempt + ".tmp");
    } 
    return file;
  }

  private String normalizeDirectory(String directory) throws ProtocolException {
    if (directory == null || directory.length() <= 0) return "";

    if (!directory.endsWith("/")) {
      directory = directory + "/";
    }
    if (!(new File(directory)).exists()) return "";

    return directory;
  }


  @Override
  public File[] listRoots() { return new File[0]; }


  @Override
  public RandomAccessFile createRandomAccessFile(String path, long offset) throws IOException {
    File file = new File(path);
    // Offset zero means starting from an empty file: any existing file is deleted first.
    if (offset == 0L) {
      if (file.exists()) {
        file.delete();
      }
      return new RandomAccessFile(path, "rw");
    } 

    if (file.exists()) {
      // keep only the first offset bytes of the existing file
      File backup = new File(path + fileCounter++);
      file.renameTo(backup);
      FileInputStream input = new FileInputStream(backup);
      FileOutputStream output = new FileOutputStream(path);
      byte[] buffer = new byte[4096];
      int read;
      long written = 0L;
      while ((read = input.read(buffer)) != -1) {
        // With offset 5000, the first 4096-byte read is written whole. The next full read makes
        // written+read pass 5000, so only 904 bytes are written and the copy stops. A file shorter
        // than offset is copied whole.
        boolean reachedOffset = ((written + read) >= offset) ? true : false;
        output.write(buffer, 0, (int)(reachedOffset ? (offset - written) : read));
        written += read;
        if (reachedOffset) {
          break;
        }
      } 
      output.close();
      input.close();
      backup.delete();
    } 
    RandomAccessFile randomAccessFile = new RandomAccessFile(path, "rw");
    randomAccessFile.seek(offset);
    return randomAccessFile;
  }
}
