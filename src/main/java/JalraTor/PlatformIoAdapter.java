/*
 * Platform hooks for datagram sockets, file-system roots and random-access files, layered on
 * DefaultSocketFactory2. Socket creation tries to honour an address-reuse request and falls back
 * to a plain bound socket if that fails. Files are opened for reading and writing at a chosen
 * start offset.
 */
package JalraTor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class PlatformIoAdapter extends DefaultSocketFactory2 implements PlatformSupport
{
  @Override
  public boolean supportsSocketReuse(DatagramSocket sock)
  {
    // Any failure while reading the option, including an unchecked one, is reported as no reuse
    // instead of being thrown.
    try
    {
      return sock.getReuseAddress();
    }
    catch (Throwable t)
    {
      // The reuse flag could not be read
      return false;
    }
  }

  @Override
  public DatagramSocket createDatagramSocket(InetAddress localAddress, int localPort, boolean allowReuse) throws IOException
  {
    DatagramSocket sock;
    try
    {
      // The socket is created unbound because the reuse option must be set before bind for it to
      // take effect.
      sock = new DatagramSocket(null);
      sock.setReuseAddress(allowReuse);
      sock.bind(new InetSocketAddress(localAddress, localPort));
    }
    catch (Throwable t)
    {
      // Fall back to a socket bound without setting the reuse option
      sock = new DatagramSocket(localPort, localAddress);
    }

    return sock;
  }

  @Override
  public File[] listRoots()
  {
    return File.listRoots();
  }

  @Override
  public RandomAccessFile createRandomAccessFile(String fileName, long startPosition) throws IOException
  {
    // Mode "rw" opens the file for reading and writing and creates it if it does not exist.
    RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
    raf.seek(startPosition);
    // The length is set to the start position, so the file is cut down or extended to it; for
    // example, a 100-byte file opened at 40 becomes 40 bytes long, and later writes begin at
    // offset 40.
    raf.setLength(startPosition);
    return raf;
  }
}
