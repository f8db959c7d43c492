/*
 * Implements the connection's Handshake callbacks by forwarding them to hooks that subclasses fill
 * in. message() goes to a(type, length), alert() goes to fatalAlert, and status() and resume() go
 * to the status methods. One transcript is shared by the input and output streams, so received and
 * sent messages are hashed in the order they pass through. Delegated tasks sit in an
 * insertion-ordered map that task() scans for the first pending entry. Every send ends with a
 * flush.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * What the handshaker bases Handshaker, ServerHandshakerBase and EngineClientHandshakerBase
 * share: the connection's Handshake interface, the handshake streams, the delegated tasks,
 * sending messages and ChangeCipherSpec with Finished, the RFC 5746 check and the settings.
 * ServerHandshakerBase and EngineClientHandshakerBase give their subclasses these objects under
 * their own names.
 */
abstract class HandshakerBase implements SSLConnection.Handshake {
  final SSLConnection conn;
  /** Non-null while tracing. */
  final Debug debug;
  final HandshakeHash handshakeHash = new HandshakeHash();
  final HandshakeInStream input = new HandshakeInStream(handshakeHash);
  final HandshakeOutStream output;
  /**
   * LinkedHashMap keeps insertion order, so task() hands out tasks in the order they were added.
   */
  final Map<String, HandshakeTask> tasks = new LinkedHashMap<>();
  /**
   * Both renegotiation modes are read from system properties once per handshaker, defaulting to 0.
   */
  final int secureRenegotiationMode = Debug.getIntProperty("com.ibm.jsse2.secureRenegotiation", 0);
  final int legacyRenegotiationMode = Debug.getIntProperty("com.ibm.jsse2.legacyRenegotiation", 0);
  final boolean trackServerCertificate = trackServerCertificate();

  HandshakerBase(SSLConnection conn, Debug debug) {
    this.conn = conn;
    this.debug = debug;
    output = new HandshakeOutStream(conn, handshakeHash);
  }

  /** Read for each handshake; EngineClientHandshakerBase reads it once. */
  static boolean trackServerCertificate() {
    return Debug.getBooleanProperty("com.ibm.jsse2.trackServerCertificate", false);
  }

  /** Handles the message just given to input (the name ServerHandshaker and EngineClientHandshaker override). */
  abstract void a(byte type, int length) throws IOException;

  /** Keys from a master secret (the name ServerHandshaker and EngineClientHandshaker call). */
  abstract void a(SecretKey master);

  abstract void fatalAlert(byte description) throws SSLProtocolException;

  /** Without delegated tasks: finished, or waiting for the peer. */
  ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException {
    // Reports only finished or need-unwrap, never pending tasks.
    return done() ? ProtoSSLEngineResult.Status.HS_FINISHED : ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
  }

  ProtoSSLEngineResult.Status processTasks() throws IOException {
    // Runs nothing itself; it only reports the status.
    return getHandshakeStatus();
  }

  @Override
  public HandshakeInStream input() {
    return input;
  }

  @Override
  public void message(byte type, int length) throws IOException {
    a(type, length);
  }

  @Override
  public void alert(byte level, byte description) throws SSLProtocolException {
    fatalAlert(description);
  }

  @Override
  public ProtoSSLEngineResult.Status status() throws IOException {
    return getHandshakeStatus();
  }

  @Override
  public ProtoSSLEngineResult.Status resume() throws IOException {
    return processTasks();
  }

  /** The next delegated task that has not run, or null. */
  @Override
  public Runnable task() {
    for (HandshakeTask task : tasks.values()) {
      if (task.getState() == 0) {
        // Tasks are stored as HandshakeTask but returned as Runnable, so each stored task must be
        // both.
        return (Runnable) task;
      }
    }
    return null;
  }

  /** True if the task is absent or done; a failed task's error is thrown. */
  boolean isTaskDone(String key) throws IOException {
    HandshakeTask task = tasks.get(key);
    if (task != null && task.getState() == 2) {
      // The stored IOException is rethrown as is, every time that key is checked.
      throw task.getError();
    }
    // A key that was never added counts as done, so callers may check tasks that were never
    // created.
    return task == null || task.getState() == 1;
  }

  /** How a message writes itself: HandshakeMessage.send, Message.a. */
  interface Write {
    void to(HandshakeOutStream out) throws IOException;
  }

  /** Writes a message and flushes; print shows it first while tracing. */
  void send(Consumer<PrintStream> print, Write message) throws IOException {
    if (debug != null) {
      // Trace output goes to System.out before the message is written.
      print.accept(System.out);
    }
    message.to(output);
    // The flush hashes the message and hands it to the connection before send returns.
    output.flush();
  }

  /** ChangeCipherSpec, then the Finished message. */
  void sendChangeCipherAndFinish(Consumer<PrintStream> print, Write finished) throws IOException {
    // Anything still buffered is hashed and written before the cipher change, so it cannot go out
    // after ChangeCipherSpec.
    output.flush();
    conn.changeCipherSpec();
    send(print, finished);
  }

  /** ServerHandshaker's and EngineClientHandshaker's name; last: this Finished ends the handshake. */
  void a(Message.Finished finished, boolean last) throws IOException {
    sendChangeCipherAndFinish(finished::a, finished::a);
  }

  /** In a secure renegotiation a hello must carry the last verify_data in renegotiation_info, a ServerHello the server's too. */
  void verifyRenegotiationInfo(HelloExtensions extensions, boolean fromServer) throws SSLException {
    RenegotiationInfoExtension info = (RenegotiationInfoExtension) extensions.get(ExtensionType.RENEGOTIATION_INFO);
    // A missing extension is passed as null, leaving the connection to judge whether its absence
    // is allowed.
    conn.checkRenegotiationInfo(info == null ? null : info.renegotiatedConnection, fromServer);
  }

  /** Derives the keys from a resumed master secret, as a task; a p, so that ServerHandshaker takes it too. */
  class KeyDerivationTask extends p implements Runnable {
    private final SecretKey master;

    KeyDerivationTask(SecretKey master) {
      this.master = master;
    }

    @Override
    public void run() {
      // Derives the keys only while d is 0 and then sets it to 1, so a second run does nothing.
      if (d == 0) {
        // Calls the enclosing handshaker's a(SecretKey), which the subclass implements.
        HandshakerBase.this.a(master);
        d = 1;
      }
    }
  }
}
