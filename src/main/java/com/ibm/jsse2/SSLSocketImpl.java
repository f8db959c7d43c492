/*
 * Carries TLS either over its own TCP connection or over an existing socket given as layered, with
 * all protocol state held in one SSLConnection. On input, readRecord pulls one record from the
 * transport and feeds it to the connection. It then sends whatever the connection queued in reply
 * and notifies handshake listeners. On output, application writes go to the connection, and
 * sendQueued writes the resulting bytes. The application streams start the handshake on first use,
 * and any I/O failure flushes queued alerts and closes the transport. The connection's monitor
 * serialises access to the connection, and a separate readLock keeps one reader on the transport
 * at a time.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * An SSL socket: its own TCP connection, or one layered over a given socket.
 * It moves records between the transport and the connection core.
 */
final class SSLSocketImpl extends SSLSocket implements HandshakeEndpoint {
  private final SSLConnection conn;
  private final Socket layered;
  private final boolean autoClose;
  /**
   * Held across a whole record read, so two readers cannot interleave header and body bytes.
   */
  private final Object readLock = new Object();
  /**
   * A copy-on-write list, so listeners can be added or removed while readRecord iterates over it.
   */
  private final List<HandshakeCompletedListener> listeners = new CopyOnWriteArrayList<>();
  private final InputStream appInput = new AppInputStream();
  private final OutputStream appOutput = new AppOutputStream();
  private boolean closed;

  SSLSocketImpl(SSLContextImpl context, boolean client, Socket layered, String host, int port, boolean autoClose) {
    // The client flag is passed through to the connection. Host and port are set below and may be
    // replaced by connect or accepted().
    conn = new sc(context, false, client);
    this.layered = layered;
    this.autoClose = autoClose;
    conn.host = host;
    conn.port = port;
  }

  // what EngineClientHandshaker calls on its socket: HandshakeEndpoint's members, four under other names

  byte[] z() {
    return q();
  }

  void e(boolean secure) {
    a(secure);
  }

  boolean w() {
    return n();
  }

  byte[] x() {
    return o();
  }

  @Override
  public SSLConnection conn() {
    return conn;
  }

  /** An accepted socket takes the server socket's settings and its peer's address. */
  void accepted(SSLConnection settings) {
    // Settings are copied once, at accept time, so later changes on the server socket do not reach
    // this socket. The host becomes the peer's literal IP address, not a name.
    conn.client = settings.client;
    conn.setSSLParameters(settings.getSSLParameters());
    conn.sessionCreation = settings.sessionCreation;
    conn.host = getInetAddress().getHostAddress();
    conn.port = getPort();
  }

  @Override
  public void connect(SocketAddress endpoint, int timeout) throws IOException {
    super.connect(endpoint, timeout);
    // A host given at construction is kept. Only a socket created without one learns it here, and
    // getHostString avoids a reverse lookup.
    if (conn.host == null && endpoint instanceof InetSocketAddress) {
      conn.host = ((InetSocketAddress) endpoint).getHostString();
      conn.port = ((InetSocketAddress) endpoint).getPort();
    }
  }

  private InputStream rawIn() throws IOException {
    return layered != null ? layered.getInputStream() : super.getInputStream();
  }

  /** Sends what the connection has queued. */
  private void sendQueued() throws IOException {
    // Holding conn while both taking and writing the bytes keeps records in the order the
    // connection produced them, even with concurrent writers.
    synchronized (conn) {
      byte[] out = conn.takeOutbound();
      if (out.length > 0) {
        OutputStream raw = layered != null ? layered.getOutputStream() : super.getOutputStream();
        raw.write(out);
        raw.flush();
      }
    }
  }

  /** Reads one record and hands it to the connection; a failure closes the socket. */
  private void readRecord() throws IOException {
    try {
      synchronized (readLock) {
        InputStream in = rawIn();
        byte[] header = new byte[5];
        // End of stream while the 5-byte header is being read is reported to the connection as end
        // of input, not thrown. End of stream inside the body throws instead.
        if (!readFully(in, header, 0, 5)) {
          synchronized (conn) {
            conn.inboundEnded();
          }
          return;
        }
        // Header bytes 3 and 4 hold the big-endian body length. For example, 0x01 0x00 gives 256,
        // so 261 bytes are read in all.
        int length = (header[3] & 0xff) << 8 | header[4] & 0xff;
        // The body length is capped at MAX_RECORD, so the buffer never exceeds 5 + MAX_RECORD
        // bytes.
        byte[] record = new byte[5 + Math.min(length, SSLConnection.MAX_RECORD)];
        System.arraycopy(header, 0, record, 0, 5);
        if (!readFully(in, record, 5, record.length - 5)) {
          throw new EOFException("Truncated record");
        }
        synchronized (conn) {
          conn.receive(record);
        }
      }
      // Runs after readLock is released, so replies such as handshake messages or alerts go out
      // before this returns. sendQueued takes conn's lock itself.
      sendQueued();
      // Listeners run on the reading thread, outside any lock.
      if (conn.takeCompleted()) {
        HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, conn.getSession());
        for (HandshakeCompletedListener listener : listeners) {
          listener.handshakeCompleted(event);
        }
      }
    } catch (IOException e) {
      failed();
      throw e;
    }
  }

  private static boolean readFully(InputStream in, byte[] b, int offset, int length) throws IOException {
    // Loops because read may return fewer bytes than asked for. Returns false only at end of
    // stream, leaving the buffer partly filled.
    for (int n; length > 0; offset += n, length -= n) {
      n = in.read(b, offset, length);
      if (n < 0) {
        return false;
      }
    }
    return true;
  }

  /** Sends the alert that reports a failure, then closes the transport. */
  private void failed() {
    // A failed send is ignored so that the transport is still closed.
    try {
      sendQueued();
    } catch (IOException e) {
      // the transport is gone already
    }
    closeTransport();
  }

  private void closeTransport() {
    closed = true;
    try {
      // A layered socket is closed only when autoClose was requested. The closed flag is set
      // either way, so isClosed reports true.
      if (layered == null) {
        super.close();
      } else if (autoClose) {
        layered.close();
      }
    } catch (IOException e) {
      // nothing more to do
    }
  }

  @Override
  public void startHandshake() throws IOException {
    // After close() or a failure, the socket refuses to start another handshake.
    if (closed) {
      throw new SSLException("Socket is closed");
    }
    synchronized (conn) {
      conn.startHandshake();
    }
    sendQueued();
    // Blocks, reading records until the connection leaves the handshaking state. Each readRecord
    // also sends the replies the record produced.
    while (conn.isHandshaking()) {
      readRecord();
    }
  }

  private void handshakeFirst() throws IOException {
    if (!conn.isEstablished()) {
      startHandshake();
    }
  }

  private final class AppInputStream extends InputStream {
    @Override
    public int read() throws IOException {
      byte[] b = new byte[1];
      // Passes -1 through at end of stream; otherwise returns the byte as a value from 0 to 255.
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
      handshakeFirst();
      while (true) {
        int n;
        synchronized (conn) {
          n = conn.readApp(b, offset, length);
        }
        // A zero-length request returns at once. Otherwise a result of 0 means no application data
        // yet, so another record is read. A result of -1 from the connection also ends the loop.
        if (n != 0 || length == 0) {
          return n;
        }
        readRecord();
      }
    }
  }

  private final class AppOutputStream extends OutputStream {
    @Override
    public void write(int b) throws IOException {
      write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int offset, int length) throws IOException {
      handshakeFirst();
      synchronized (conn) {
        conn.writeApp(b, offset, length);
      }
      // After writeApp, sendQueued writes whatever the connection queued for this call.
      sendQueued();
    }
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return appInput;
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    return appOutput;
  }

  @Override
  public SSLSession getSession() {
    try {
      // A failed handshake gives nullSession instead of an exception, as SSLSocket.getSession
      // requires.
      handshakeFirst();
    } catch (IOException e) {
      return SSLSessionImpl.nullSession;
    }
    return conn.getSession();
  }

  @Override
  public synchronized void close() throws IOException {
    // Marks the connection's outbound side closed, then reuses failed() to send what that queued
    // and close the transport. A second call does nothing.
    if (!closed) {
      synchronized (conn) {
        conn.closeOutbound();
      }
      failed();
    }
  }

  @Override
  public boolean isClosed() {
    return closed || (layered == null ? super.isClosed() : layered.isClosed());
  }

  @Override
  public boolean isConnected() {
    return layered == null ? super.isConnected() : layered.isConnected();
  }

  @Override
  public InetAddress getInetAddress() {
    return layered == null ? super.getInetAddress() : layered.getInetAddress();
  }

  @Override
  public int getPort() {
    return layered == null ? super.getPort() : layered.getPort();
  }

  @Override
  public int getLocalPort() {
    return layered == null ? super.getLocalPort() : layered.getLocalPort();
  }

  @Override
  public void setSoTimeout(int timeout) throws java.net.SocketException {
    if (layered == null) {
      super.setSoTimeout(timeout);
    } else {
      layered.setSoTimeout(timeout);
    }
  }

  @Override
  public int getSoTimeout() throws java.net.SocketException {
    return layered == null ? super.getSoTimeout() : layered.getSoTimeout();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return CipherSuite.names(false);
  }

  @Override
  public String[] getEnabledCipherSuites() {
    return conn.enabledSuites.clone();
  }

  @Override
  public void setEnabledCipherSuites(String[] suites) {
    conn.setEnabledSuites(suites);
  }

  @Override
  public String[] getSupportedProtocols() {
    return ProtocolVersion.NAMES.clone();
  }

  @Override
  public String[] getEnabledProtocols() {
    return conn.enabledProtocols.clone();
  }

  @Override
  public void setEnabledProtocols(String[] protocols) {
    conn.setEnabledProtocols(protocols);
  }

  @Override
  public SSLParameters getSSLParameters() {
    return conn.getSSLParameters();
  }

  @Override
  public void setSSLParameters(SSLParameters params) {
    conn.setSSLParameters(params);
  }

  @Override
  public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
    // Removing a listener that was never added throws, as SSLSocket specifies.
    if (!listeners.remove(listener)) {
      throw new IllegalArgumentException("Listener not registered");
    }
  }

  @Override
  public void setUseClientMode(boolean client) {
    // && binds tighter than ||. The mode is therefore fixed once the connection is established, or
    // once a handshake is under way with a real session. A handshake still on nullSession can
    // still switch modes.
    if (conn.isEstablished() || conn.isHandshaking() && conn.getSession() != SSLSessionImpl.nullSession) {
      throw new IllegalArgumentException("Mode cannot change after the handshake");
    }
    conn.client = client;
  }

  @Override
  public boolean getUseClientMode() {
    return conn.client;
  }

  @Override
  public void setNeedClientAuth(boolean need) {
    // Unlike the server socket, this goes through the connection's setClientAuth. The codes are 2
    // for need, 1 for want and 0 for none, and the later call wins.
    conn.setClientAuth((byte) (need ? 2 : 0));
  }

  @Override
  public boolean getNeedClientAuth() {
    return conn.clientAuth == 2;
  }

  @Override
  public void setWantClientAuth(boolean want) {
    conn.setClientAuth((byte) (want ? 1 : 0));
  }

  @Override
  public boolean getWantClientAuth() {
    return conn.clientAuth == 1;
  }

  @Override
  public void setEnableSessionCreation(boolean flag) {
    conn.sessionCreation = flag;
  }

  @Override
  public boolean getEnableSessionCreation() {
    return conn.sessionCreation;
  }
}
