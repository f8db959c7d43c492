/*
 * Produces client-side SSL sockets bound to one context. The unconnected and layered forms return
 * the socket at once. The host and address forms create the socket with the target host and port
 * recorded, optionally bind it to a local address, and then connect it. No handshake happens here:
 * the socket starts one on first stream use, on getSession or on startHandshake.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/** Creates client sockets of a context. */
final class SSLSocketFactoryImpl extends SSLSocketFactory {
  private final SSLContextImpl context;

  SSLSocketFactoryImpl(SSLContextImpl context) {
    this.context = context;
  }

  @Override
  public String[] getDefaultCipherSuites() {
    // Differs from getSupportedCipherSuites only in the flag passed to CipherSuite.names.
    return CipherSuite.names(true);
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return CipherSuite.names(false);
  }

  @Override
  public Socket createSocket() {
    return new SSLSocketImpl(context, true, null, null, -1, false);
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) {
    return new SSLSocketImpl(context, true, socket, host, port, autoClose);
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    // Null and 0 make connect skip the local bind.
    return createSocket(host, port, null, 0);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
    return connect(new SSLSocketImpl(context, true, null, host, port, false), new InetSocketAddress(host, port),
        localAddress, localPort);
  }

  @Override
  public Socket createSocket(InetAddress address, int port) throws IOException {
    return createSocket(address, port, null, 0);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
      throws IOException {
    // The literal address text is recorded as the host, so no name lookup is needed.
    return connect(new SSLSocketImpl(context, true, null, address.getHostAddress(), port, false),
        new InetSocketAddress(address, port), localAddress, localPort);
  }

  private static Socket connect(Socket socket, InetSocketAddress address, InetAddress localAddress, int localPort)
      throws IOException {
    // Binds only when a local address or a nonzero port was asked for. A null address with a given
    // port binds to the wildcard address.
    if (localAddress != null || localPort != 0) {
      socket.bind(new InetSocketAddress(localAddress, localPort));
    }
    socket.connect(address);
    return socket;
  }
}
