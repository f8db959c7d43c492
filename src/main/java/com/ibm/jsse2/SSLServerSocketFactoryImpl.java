/*
 * Builds SSLServerSocketImpl objects tied to the context that created this factory. The
 * no-argument form leaves binding to the caller; the port forms bind at once, with a backlog of 50
 * unless one is given. Default and supported suites come from CipherSuite.names with true and
 * false.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/** Creates server sockets of a context. */
final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {
  private final SSLContextImpl context;

  SSLServerSocketFactoryImpl(SSLContextImpl context) {
    this.context = context;
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return CipherSuite.names(true);
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return CipherSuite.names(false);
  }

  @Override
  public ServerSocket createServerSocket() throws IOException {
    return new SSLServerSocketImpl(context);
  }

  @Override
  public ServerSocket createServerSocket(int port) throws IOException {
    return createServerSocket(port, 50, null);
  }

  @Override
  public ServerSocket createServerSocket(int port, int backlog) throws IOException {
    return createServerSocket(port, backlog, null);
  }

  @Override
  public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
    ServerSocket socket = new SSLServerSocketImpl(context);
    // A null address binds to the wildcard address, and port 0 lets the system choose a free port.
    socket.bind(new InetSocketAddress(address, port), backlog);
    return socket;
  }
}
