/*
 * Holds one negotiated session: id, version and suite codes, master secret, certificates, Kerberos
 * principals, timestamps and a map of application values. Handshakers build it through the
 * constructors and fill it through the setters or the short-named aliases. The session context set
 * with setContext supplies the timeout, and invalidate() removes the session from that context.
 * Resumption is decided by isRejoinable. The shared nullSession stands for "no session": it is
 * never valid and reports fixed placeholder suite and protocol names.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.security.auth.kerberos.KerberosPrincipal;

/**
 * An SSL session. It keeps the protocol version as its wire value and the
 * suite by id, so either handshaker family can resume it.
 */
final class SSLSessionImpl implements SSLSession {
  /**
   * Zero version and suite, an empty id and port -1. getCipherSuite, getProtocol and isValid test
   * for this exact instance rather than reading those zeros.
   */
  static final SSLSessionImpl nullSession = new SSLSessionImpl(0, 0, new SessionId(new byte[0]), null, null, -1);
  /**
   * The same instance as nullSession under a second name.
   */
  static final SSLSessionImpl a = nullSession;

  private final int version, suite;
  private final SessionId id;
  private final String peerHost, host;
  private final int port;
  /**
   * Set once at construction. isRejoinable measures the lifetime from here, not from the last
   * access.
   */
  private final long creationTime = System.currentTimeMillis();
  private long lastAccessedTime = creationTime;
  private SecretKey masterSecret;
  private X509Certificate[] peerCertificates, localCertificates;
  private KerberosPrincipal localKerberosPrincipal, peerKerberosPrincipal;
  private boolean invalid;
  private SessionContextImpl context;
  /**
   * Guarded by this object's monitor in the four value methods.
   */
  private final Map<String, Object> values = new HashMap<>();

  private SSLSessionImpl(int version, int suite, SessionId id, String peerHost, String host, int port) {
    this.version = version;
    this.suite = suite;
    this.id = id;
    this.peerHost = peerHost;
    this.host = host;
    this.port = port;
  }

  SSLSessionImpl(ProtocolVersion version, CipherSuite suite, String peerHostName, SessionId id, String host, int port) {
    this(version.value, suite.id, id, peerHostName, host, port);
  }

  /** A new session with a random id (the ServerHandshaker and EngineClientHandshaker form). */
  SSLSessionImpl(ac version, r suite, Collection<kc> algorithms, SecureRandom random, String host, int port) {
    // Both host fields get the same value, so getPeerHost and cacheKey agree. The id is drawn
    // fresh from the given random source.
    this(version.y, suite.suite.id, new SessionId(random), host, host, port);
  }

  SSLSessionImpl(ac version, r suite, Collection<kc> algorithms, SessionId id, String host, int port) {
    this(version.y, suite.suite.id, id, host, host, port);
  }

  SessionId getSessionId() {
    return id;
  }

  CipherSuite getSuite() {
    // Resolves the stored code on every call, so the result is whatever CipherSuite.valueOf maps
    // it to.
    return CipherSuite.valueOf(suite);
  }

  ProtocolVersion getProtocolVersion() {
    return ProtocolVersion.valueOf(version);
  }

  /** Host and port under which the client cache keeps the session. */
  String cacheKey() {
    // For example, host "h" and port 443 give "h:443". A null host gives null, so such a session
    // has no client cache key.
    return host == null ? null : host + ':' + port;
  }

  SecretKey getMasterSecret() {
    return masterSecret;
  }

  void setMasterSecret(SecretKey secret) {
    masterSecret = secret;
  }

  void setPeerCertificates(X509Certificate[] certs) {
    peerCertificates = certs;
  }

  void setLocalCertificates(X509Certificate[] certs) {
    localCertificates = certs;
  }

  /** The local private key: nothing reads it after the handshake. */
  void setLocalPrivateKey(PrivateKey key) {
  }

  void setLastAccessedTime(long time) {
    lastAccessedTime = time;
  }

  void setContext(SessionContextImpl context) {
    this.context = context;
  }

  /** Whether a later handshake may resume this session. */
  boolean isRejoinable() {
    // The timeout is in seconds; 0, which is also used when no context is set, means no limit. For
    // example, with timeout 300 a session created 301000 ms ago fails, because 301000 is not below
    // 300000. The 1000L makes the product a long, so a large timeout cannot overflow int. id.a()
    // must be nonzero and a master secret must be present.
    int timeout = context == null ? 0 : context.getSessionTimeout();
    return !invalid && id.a() != 0 && masterSecret != null
        && (timeout == 0 || System.currentTimeMillis() - creationTime < timeout * 1000L);
  }

  // the names ServerHandshaker and EngineClientHandshaker use

  SecretKey a() {
    return getMasterSecret();
  }

  void a(PrivateKey key) {
    setLocalPrivateKey(key);
  }

  void a(X509Certificate[] certs) {
    setPeerCertificates(certs);
  }

  void a(long time) {
    setLastAccessedTime(time);
  }

  /** The peer's signature algorithms: nothing is chosen from them after the handshake. */
  void a(Collection<kc> algorithms) {
  }

  void a(KerberosPrincipal principal) {
    localKerberosPrincipal = principal;
  }

  void b(KerberosPrincipal principal) {
    peerKerberosPrincipal = principal;
  }

  boolean b() {
    return isRejoinable();
  }

  void b(X509Certificate[] certs) {
    setLocalCertificates(certs);
  }

  SessionId d() {
    return getSessionId();
  }

  r e() {
    // Converts the stored suite code into the handshakers' r type; f() does the same for the
    // version.
    return r.a(suite);
  }

  ac f() {
    return ac.a(version);
  }

  /** The compression method: none. */
  byte g() {
    return 0;
  }

  @Override
  public byte[] getId() {
    return id.b();
  }

  @Override
  public SSLSessionContext getSessionContext() {
    return context;
  }

  @Override
  public long getCreationTime() {
    return creationTime;
  }

  @Override
  public long getLastAccessedTime() {
    return lastAccessedTime;
  }

  @Override
  public void invalidate() {
    // The flag is set before the removal, so isRejoinable refuses this session even through a
    // reference held elsewhere.
    invalid = true;
    if (context != null) {
      context.remove(this);
    }
  }

  @Override
  public boolean isValid() {
    // nullSession is never valid, even if invalidate was never called on it.
    return !invalid && this != nullSession;
  }

  @Override
  public synchronized void putValue(String name, Object value) {
    values.put(name, value);
  }

  @Override
  public synchronized Object getValue(String name) {
    return values.get(name);
  }

  @Override
  public synchronized void removeValue(String name) {
    values.remove(name);
  }

  @Override
  public synchronized String[] getValueNames() {
    // A snapshot taken under the lock; later puts do not change the returned array.
    return values.keySet().toArray(new String[0]);
  }

  @Override
  public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
    if (peerCertificates == null) {
      // Until setPeerCertificates or a(X509Certificate[]) stores a chain, this throws instead of
      // returning null.
      throw new SSLPeerUnverifiedException("Peer not authenticated");
    }
    return peerCertificates.clone();
  }

  @Override
  public Certificate[] getLocalCertificates() {
    return localCertificates == null ? null : localCertificates.clone();
  }

  @Override
  public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
    if (peerKerberosPrincipal != null) {
      return peerKerberosPrincipal;
    }
    // A Kerberos principal takes precedence. Otherwise the subject of the first certificate is
    // used, and that path throws through getPeerCertificates when no chain was stored.
    return ((X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
  }

  @Override
  public Principal getLocalPrincipal() {
    if (localKerberosPrincipal != null) {
      return localKerberosPrincipal;
    }
    // Unlike the peer form, missing local credentials give null rather than an exception.
    return localCertificates == null ? null : localCertificates[0].getSubjectX500Principal();
  }

  @Override
  public String getCipherSuite() {
    return this == nullSession ? "SSL_NULL_WITH_NULL_NULL" : getSuite().name;
  }

  @Override
  public String getProtocol() {
    return this == nullSession ? "NONE" : getProtocolVersion().name;
  }

  @Override
  public String getPeerHost() {
    return peerHost;
  }

  @Override
  public int getPeerPort() {
    return port;
  }

  @Override
  public int getPacketBufferSize() {
    return SSLConnection.MAX_RECORD;
  }

  @Override
  public int getApplicationBufferSize() {
    // Fixed at 16384 bytes, the TLS limit for plaintext in one record. The packet size follows the
    // connection's MAX_RECORD.
    return 16384;
  }

  @Override
  public String toString() {
    return "Session(" + getProtocol() + ", " + getCipherSuite() + ")";
  }
}
