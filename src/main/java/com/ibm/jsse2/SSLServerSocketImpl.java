/*
 * Accepts TCP connections and turns each one into a server-side SSL socket that carries this
 * server socket's settings. Every configuration call reads or writes one SSLConnection, which
 * serves only as a settings store. accept() builds a fresh SSLSocketImpl and lets the platform's
 * implAccept attach the incoming connection. It then copies the stored settings into the new
 * socket, so a setting changed later affects only sockets accepted after the change.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;

/** A server socket whose accepted sockets are server-mode SSL sockets with its settings. */
final class SSLServerSocketImpl extends SSLServerSocket {
  private final SSLContextImpl context;
  /** Holds the settings only. */
  private final SSLConnection settings;

  SSLServerSocketImpl(SSLContextImpl context) throws IOException {
    this.context = context;
    settings = new SSLConnection(context, false, false);
  }

  @Override
  public Socket accept() throws IOException {
    SSLSocketImpl socket = new SSLSocketImpl(context, false, null, null, -1, false);
    // implAccept must run before accepted(), because accepted() reads the peer's address and port
    // from the now-connected socket.
    implAccept(socket);
    socket.accepted(settings);
    return socket;
  }

  @Override
  public String[] getEnabledCipherSuites() {
    // Returns a copy, so a caller that edits the array does not change the stored list.
    return settings.enabledSuites.clone();
  }

  @Override
  public void setEnabledCipherSuites(String[] suites) {
    settings.setEnabledSuites(suites);
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return CipherSuite.names(false);
  }

  @Override
  public String[] getSupportedProtocols() {
    return ProtocolVersion.NAMES.clone();
  }

  @Override
  public String[] getEnabledProtocols() {
    return settings.enabledProtocols.clone();
  }

  @Override
  public void setEnabledProtocols(String[] protocols) {
    settings.setEnabledProtocols(protocols);
  }

  @Override
  public void setNeedClientAuth(boolean need) {
    // The one byte holds 2 for need, 1 for want and 0 for none. setNeedClientAuth(false) therefore
    // also clears an earlier want.
    settings.clientAuth = (byte) (need ? 2 : 0);
  }

  @Override
  public boolean getNeedClientAuth() {
    return settings.clientAuth == 2;
  }

  @Override
  public void setWantClientAuth(boolean want) {
    // The want and need calls share the byte, so the later call wins. For example, need(true) then
    // want(true) leaves 1, and getNeedClientAuth turns false.
    settings.clientAuth = (byte) (want ? 1 : 0);
  }

  @Override
  public boolean getWantClientAuth() {
    return settings.clientAuth == 1;
  }

  @Override
  public void setUseClientMode(boolean client) {
    settings.client = client;
  }

  @Override
  public boolean getUseClientMode() {
    return settings.client;
  }

  @Override
  public void setEnableSessionCreation(boolean flag) {
    settings.sessionCreation = flag;
  }

  @Override
  public boolean getEnableSessionCreation() {
    return settings.sessionCreation;
  }

  @Override
  public SSLParameters getSSLParameters() {
    return settings.getSSLParameters();
  }

  @Override
  public void setSSLParameters(SSLParameters params) {
    settings.setSSLParameters(params);
  }
}
