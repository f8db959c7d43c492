/*
 * Connects the SSLEngine buffer model to the connection core. wrap feeds application bytes to conn
 * and copies whole finished records out of the local pending buffer, while unwrap gives conn one
 * complete record and copies its decrypted data into the caller's buffers. The handshake status is
 * worked out again on every call from pending output, running tasks and conn's own status. Tasks
 * run outside the engine lock; a task's RuntimeException is stored, passed to conn.fatalWithCause
 * by the next status check, and thrown by checkFailure once pending is empty.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.ProtoSSLEngineResult.Status.HS_NEED_TASK;
import static com.ibm.jsse2.ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
import static com.ibm.jsse2.ProtoSSLEngineResult.Status.HS_NEED_WRAP;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.FINISHED;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_TASK;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_WRAP;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

/**
 * An SSL engine: moves records between the application's buffers and the
 * connection core, and hands out the handshake's delegated tasks.
 */
final class SSLEngineImpl extends SSLEngine implements HandshakeEndpoint {
  /** Most a record adds to its data: header, explicit IV, MAC and padding. */
  private static final int OVERHEAD = 5 + 16 + 48 + 16;

  /**
   * Built in the constructor with this engine as its engineOwner; every wrap, unwrap and handshake
   * step goes through it.
   */
  private final SSLConnection conn;
  /** Records taken from the core that wrap has not delivered yet. */
  private byte[] pending = new byte[0];
  /**
   * begun is set by beginHandshake, whether the application calls it or the first wrap or unwrap
   * does; inboundClosed is set only by closeInbound and makes isInboundDone true whatever conn
   * reports.
   */
  private boolean begun, inboundClosed;
  /**
   * The last task given out, so getDelegatedTask never returns the same task twice while conn
   * still reports it.
   */
  private Runnable handedOut;
  /** Handed-out tasks that have not finished. */
  private int running;
  /**
   * Written from the task's thread under the engine lock; status() takes and clears it, so it
   * reaches conn only once.
   */
  private RuntimeException taskFailure;
  /** The application has had an exception from this engine. */
  private boolean told;

  SSLEngineImpl(SSLContextImpl context, String host, int port) {
    super(host, port);
    // Host and port are copied onto conn as well as into the SSLEngine base.
    conn = new sc(context, true, true);
    conn.engineOwner = this;
    conn.host = host;
    conn.port = port;
  }

  // what EngineClientHandshaker calls on its engine: HandshakeEndpoint's members

  @Override
  public SSLConnection conn() {
    return conn;
  }

  private SSLException ssl(IOException e) {
    // Marks that the application has now been told, which stops checkFailure from throwing conn's
    // failure again; any other IOException is wrapped.
    told = true;
    return e instanceof SSLException ? (SSLException) e : new SSLException(e);
  }

  /** A failure the application was not told of (met in a delegated task) is thrown once its alert is out. */
  private void checkFailure() throws SSLException {
    // Drained first so output conn has already made counts as pending, and throwing waits until
    // wrap has delivered it.
    drain();
    if (!told && pending.length == 0 && conn.failure() != null) {
      throw conn.failure();
    }
  }

  private void drain() {
    // Everything conn has produced moves into pending, so checks of pending.length cover all
    // outbound bytes.
    byte[] out = conn.takeOutbound();
    if (out.length > 0) {
      pending = TlsCrypto.concat(pending, out);
    }
  }

  /** The handshake status; a handshake that waits for nothing but wrap writes its next flight. */
  private HandshakeStatus status() throws IOException {
    drain();
    // Waiting output comes before everything else: the application must wrap it out first.
    if (pending.length > 0) {
      return NEED_WRAP;
    }
    if (taskFailure != null) {
      RuntimeException e = taskFailure;
      taskFailure = null;
      conn.fatalWithCause((byte) 80, "Delegated task failed", e);
    }
    if (conn.isOutboundDone()) {
      return NOT_HANDSHAKING;
    }
    // While a handed-out task runs, or conn has one waiting, nothing else can go on.
    if (running > 0 || conn.handshakeTask() != null) {
      return NEED_TASK;
    }
    // Asked first with false; only when that answer is HS_NEED_WRAP is conn asked again with true,
    // and whatever that call produced is drained and reported as NEED_WRAP.
    ProtoSSLEngineResult.Status s = conn.handshakeStatus(false);
    if (s == HS_NEED_WRAP) {
      s = conn.handshakeStatus(true);
      drain();
      if (pending.length > 0) {
        return NEED_WRAP;
      }
    }
    // When the true call still reports HS_NEED_WRAP but nothing was drained, NEED_WRAP is returned
    // anyway.
    if (s == HS_NEED_TASK || s == HS_NEED_WRAP) {
      return s == HS_NEED_TASK ? NEED_TASK : NEED_WRAP;
    }
    // null: a handshake that waits for the peer; without one, a server waits for the first ClientHello
    return s == null || s == HS_NEED_UNWRAP || begun && !conn.isEstablished() ? NEED_UNWRAP : NOT_HANDSHAKING;
  }

  /** FINISHED is reported once, when the handshake is over and its last record has been wrapped. */
  private SSLEngineResult result(Status status, int consumed, int produced) throws IOException {
    HandshakeStatus hs = status();
    // Checked only when the status is NOT_HANDSHAKING, so takeCompleted is not called while the
    // last flight still waits in pending.
    if (hs == NOT_HANDSHAKING && conn.takeCompleted()) {
      hs = FINISHED;
    }
    return new SSLEngineResult(status, hs, consumed, produced);
  }

  /** A client starts; a server waits for the ClientHello, or asks for one on an established connection. */
  @Override
  public synchronized void beginHandshake() throws SSLException {
    // Set before starting so a failed start still counts as begun; a server that is not yet
    // established only sets the flag and waits in unwrap for the peer.
    begun = true;
    try {
      if (conn.client || conn.isEstablished()) {
        conn.startHandshake();
      }
    } catch (IOException e) {
      throw ssl(e);
    }
  }

  private void begin() throws SSLException {
    if (!begun) {
      beginHandshake();
    }
  }

  @Override
  public synchronized SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst)
      throws SSLException {
    try {
      begin();
      checkFailure();
      HandshakeStatus hs = status();
      int consumed = 0;
      // Application data is taken only when nothing is pending, no task blocks, the handshake is
      // done and outbound is still open; otherwise this call only delivers pending records.
      if (pending.length == 0 && hs != NEED_TASK && conn.isEstablished() && !conn.isOutboundDone()) {
        int available = 0;
        for (int i = offset; i < offset + length; i++) {
          available += srcs[i].remaining();
        }
        // At most one record's worth: with 20000 bytes available and 17000 bytes of room,
        // min(20000, 16384) = 16384 and 17000 - 85 = 16915, so 16384 are taken; with 80 bytes of
        // room the result is -5, which gives BUFFER_OVERFLOW.
        consumed = Math.min(Math.min(available, 16384), dst.remaining() - OVERHEAD);
        if (available > 0 && consumed <= 0) {
          return new SSLEngineResult(Status.BUFFER_OVERFLOW, hs, 0, 0);
        }
        // The max turns a negative result into an empty array.
        byte[] data = new byte[Math.max(consumed, 0)];
        // Fills data from the sources in order and stops after exactly data.length bytes, so the
        // last buffer used may be left partly read.
        for (int i = offset, at = 0; at < data.length; i++) {
          int n = Math.min(srcs[i].remaining(), data.length - at);
          srcs[i].get(data, at, n);
          at += n;
        }
        conn.writeApp(data, 0, data.length);
        drain();
      }
      int produced = 0;
      while (produced + 5 <= pending.length) {
        // Bytes 3 and 4 of a header hold the big-endian body length; 0x01 0x00 gives 5 + 256 = 261
        // bytes, and a record larger than the room left in dst ends the loop, since only whole
        // records are copied.
        int size = 5 + ((pending[produced + 3] & 0xff) << 8 | pending[produced + 4] & 0xff);
        if (size > dst.remaining()) {
          break;
        }
        dst.put(pending, produced, size);
        produced += size;
      }
      pending = Arrays.copyOfRange(pending, produced, pending.length);
      // Not even the first waiting record fits in dst, so the caller must make room.
      if (produced == 0 && pending.length > 0) {
        return new SSLEngineResult(Status.BUFFER_OVERFLOW, NEED_WRAP, 0, 0);
      }
      // CLOSED only once outbound is done and every pending record has been delivered.
      return result(pending.length == 0 && conn.isOutboundDone() ? Status.CLOSED : Status.OK, consumed, produced);
    } catch (IOException e) {
      throw ssl(e);
    }
  }

  /** Handles at most one record. */
  @Override
  public synchronized SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length)
      throws SSLException {
    try {
      begin();
      checkFailure();
      if (isInboundDone()) {
        return result(Status.CLOSED, 0, 0);
      }
      HandshakeStatus hs = status();
      // While a task is pending or running, no input is read.
      if (hs == NEED_TASK) {
        return new SSLEngineResult(Status.OK, hs, 0, 0);
      }
      // Five bytes are needed before the header's length can be read.
      if (src.remaining() < 5) {
        return new SSLEngineResult(Status.BUFFER_UNDERFLOW, hs, 0, 0);
      }
      int at = src.position();
      // Absolute reads leave src's position alone, so an underflow or overflow result leaves src
      // unchanged.
      int size = 5 + ((src.get(at + 3) & 0xff) << 8 | src.get(at + 4) & 0xff);
      if (size > SSLConnection.MAX_RECORD) {
        conn.fatal((byte) 22, "Record too long");
      }
      if (size > src.remaining()) {
        return new SSLEngineResult(Status.BUFFER_UNDERFLOW, hs, 0, 0);
      }
      int room = 0;
      for (int i = offset; i < offset + length; i++) {
        room += dsts[i].remaining();
      }
      // Only records whose first byte is 23 need room for their body, capped at 16384 bytes; other
      // records pass even with no room at all.
      if (src.get(at) == 23 && room < Math.min(size - 5, 16384)) {
        return new SSLEngineResult(Status.BUFFER_OVERFLOW, hs, 0, 0);
      }
      byte[] record = new byte[size];
      // This advances src by exactly one record, and size is reported as the bytes consumed.
      src.get(record);
      conn.receive(record);
      int produced = 0;
      // Each destination is filled in turn; a read of zero or less into a buffer that has room
      // means conn has no more data, and the loop ends.
      for (int i = offset; i < offset + length; i++) {
        byte[] b = new byte[dsts[i].remaining()];
        int n = conn.readApp(b, 0, b.length);
        if (n > 0) {
          dsts[i].put(b, 0, n);
          produced += n;
        } else if (b.length > 0) {
          break;
        }
      }
      return result(isInboundDone() ? Status.CLOSED : Status.OK, size, produced);
    } catch (IOException e) {
      throw ssl(e);
    }
  }

  /** Each task is handed out once; the engine waits for it before the handshake goes on. */
  @Override
  public synchronized Runnable getDelegatedTask() {
    // No new task is handed out while any earlier one is running, so tasks run one at a time.
    Runnable task = running > 0 ? null : conn.handshakeTask();
    if (task == null || task == handedOut) {
      return null;
    }
    handedOut = task;
    running++;
    // Runs outside the engine lock and takes it only to record a failure and the finish; the
    // exception is still rethrown to whoever runs the task.
    return () -> {
      try {
        task.run();
      } catch (RuntimeException e) {
        synchronized (this) {
          taskFailure = e;
        }
        throw e;
      } finally {
        synchronized (this) {
          running--;
        }
      }
    };
  }

  @Override
  public synchronized HandshakeStatus getHandshakeStatus() {
    try {
      return status();
    } catch (IOException e) {
      drain();
      return pending.length > 0 ? NEED_WRAP : NOT_HANDSHAKING;
    }
  }

  @Override
  public synchronized void closeInbound() throws SSLException {
    // Closing before the handshake began, or after conn's inbound is done, is clean; otherwise the
    // flag is still set and then the exception is thrown.
    boolean clean = conn.isInboundDone() || !begun;
    inboundClosed = true;
    if (!clean) {
      throw new SSLException("Inbound closed before the peer's close_notify");
    }
  }

  @Override
  public synchronized boolean isInboundDone() {
    return inboundClosed || conn.isInboundDone();
  }

  @Override
  public synchronized void closeOutbound() {
    conn.closeOutbound();
  }

  @Override
  public synchronized boolean isOutboundDone() {
    drain();
    // Output is done only when conn has closed and every pending record has been wrapped out.
    return conn.isOutboundDone() && pending.length == 0;
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return CipherSuite.names(false);
  }

  @Override
  public synchronized String[] getEnabledCipherSuites() {
    // A copy, so callers cannot change conn's array.
    return conn.enabledSuites.clone();
  }

  @Override
  public synchronized void setEnabledCipherSuites(String[] suites) {
    conn.setEnabledSuites(suites);
  }

  @Override
  public String[] getSupportedProtocols() {
    return ProtocolVersion.NAMES.clone();
  }

  @Override
  public synchronized String[] getEnabledProtocols() {
    return conn.enabledProtocols.clone();
  }

  @Override
  public synchronized void setEnabledProtocols(String[] protocols) {
    conn.setEnabledProtocols(protocols);
  }

  @Override
  public synchronized SSLSession getSession() {
    return conn.getSession();
  }

  @Override
  public synchronized SSLSession getHandshakeSession() {
    return conn.handshakeSession();
  }

  @Override
  public synchronized SSLParameters getSSLParameters() {
    return conn.getSSLParameters();
  }

  @Override
  public synchronized void setSSLParameters(SSLParameters params) {
    conn.setSSLParameters(params);
  }

  @Override
  public synchronized void setUseClientMode(boolean client) {
    if (begun) {
      // The mode is fixed once the handshake has begun.
      throw new IllegalArgumentException("Mode cannot change after the handshake has begun");
    }
    conn.client = client;
  }

  @Override
  public synchronized boolean getUseClientMode() {
    return conn.client;
  }

  @Override
  public synchronized void setNeedClientAuth(boolean need) {
    // Need and want share one value, 2 for need and 1 for want, so setting one replaces the other,
    // and either setter given false clears both.
    conn.setClientAuth((byte) (need ? 2 : 0));
  }

  @Override
  public synchronized boolean getNeedClientAuth() {
    return conn.clientAuth == 2;
  }

  @Override
  public synchronized void setWantClientAuth(boolean want) {
    conn.setClientAuth((byte) (want ? 1 : 0));
  }

  @Override
  public synchronized boolean getWantClientAuth() {
    return conn.clientAuth == 1;
  }

  @Override
  public synchronized void setEnableSessionCreation(boolean flag) {
    conn.sessionCreation = flag;
  }

  @Override
  public synchronized boolean getEnableSessionCreation() {
    return conn.sessionCreation;
  }
}
