/*
 * Opens plain or TLS client sockets with a fixed 5000 ms timeout for connecting and reading, and
 * reads a stream until a requested byte count or the end of the stream. Both socket factories log
 * the target, connect, then set options, and rethrow any failure unchanged through sneakyThrow, so
 * checked IOExceptions reach callers without a throws clause.
 */
package app.net.ssl;

import app.archive.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public abstract class SocketUtil {
  /**
   * Shared zero-length array, filled in by the static block at the end of the class.
   */
  public static final byte[] EMPTY_BYTES;

  /**
   * The port comes before the host in the argument order; the returned socket is already
   * connected, and closing it is up to the caller.
   */
  public static Socket createSocket2(int dstPort, String dstName) {
    try {
      Logger2.verbose("b", "createSocketAndConnect(dstName=" + dstName + ", dstPort=" + dstPort + ", timeout=5000)");
      Socket socket = new Socket();
      InetSocketAddress socketAddress = new InetSocketAddress(dstName, dstPort);
      socket.connect(socketAddress, 5000);
      // With linger disabled, close returns at once and the value 1 is ignored; the 5000 ms read
      // timeout makes a blocking read throw SocketTimeoutException.
      socket.setSoLinger(false, 1);
      socket.setSoTimeout(5000);
      return socket;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public static SSLSocket createSslSocket(int dstPort, String dstName) {
    try {
      Logger2.verbose("b", "createSslSocketAndConnect(dstName=" + dstName + ", dstPort=" + dstPort + ", timeout=5000)");
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // Null arguments select the platform's default key managers, trust managers and random
      // source.
      sslContext.init(null, null, null);
      SSLSocketFactory socketFactory = sslContext.getSocketFactory();
      SSLSocket socket = (SSLSocket) socketFactory.createSocket();
      SSLParameters sslParameters = socket.getSSLParameters();
      // Turns on hostname checking, so the TLS handshake, which starts on the first read or write,
      // fails unless the peer certificate matches dstName.
      sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
      socket.setSSLParameters(sslParameters);
      InetSocketAddress socketAddress = new InetSocketAddress(dstName, dstPort);
      socket.connect(socketAddress, 5000);
      socket.setSoLinger(false, 1);
      socket.setSoTimeout(5000);
      return socket;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Returns the number of bytes stored: len, unless the stream ends first. For len 10, reads of 6
   * then 4 return 10, while 6 then end of stream returns 6; len 0 returns 0 after a single read
   * call.
   */
  public static int readFully(InputStream inputStream, byte[] buf, int offset, int len) throws IOException {
    int totalRead = 0;

    while(true) {
      int read = inputStream.read(buf, offset + totalRead, len - totalRead);
      if (read > 0) {
        totalRead += read;
      }

      // A read of 0 neither ends the loop nor adds to the count, so the loop keeps calling read
      // until data arrives or the stream ends.
      if (read < 0 || totalRead >= len) {
        return totalRead;
      }
    }
  }

  // Rethrows any throwable, checked or not, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static {
    byte[] emptyBytes = new byte[0];
    EMPTY_BYTES = emptyBytes;
  }
}
