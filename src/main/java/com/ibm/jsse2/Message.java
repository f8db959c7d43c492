/*
 * Defines the handshake messages that both sides build, send and parse, each as a subclass keyed
 * by its handshake type number. send() frames a message with begin(type) and end() around the
 * subclass's write(). A message meant only to be received keeps the default write(), which throws.
 * Most classes pair a constructor that builds a message to send with one that parses it from a
 * HandshakeInStream. The key exchange classes sign their parameters when built and check the
 * signature against the exact bytes read since a start position.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * The handshake messages of ServerHandshaker and EngineClientHandshaker; HandshakeMessage's
 * messages are their subclasses.
 */
abstract class Message extends HandshakeMessage {
  final int type;

  Message(int type) {
    this.type = type;
  }

  void a(PrintStream out) {
    out.println("*** " + name(type));
  }

  private static String name(int type) {
    // Any type not listed, 20 included, is printed as Finished.
    switch (type) {
      case 0: return "HelloRequest";
      case 1: return "ClientHello";
      case 2: return "ServerHello";
      case 11: return "Certificate";
      case 12: return "ServerKeyExchange";
      case 13: return "CertificateRequest";
      case 14: return "ServerHelloDone";
      case 15: return "CertificateVerify";
      case 16: return "ClientKeyExchange";
      default: return "Finished";
    }
  }

  void a(HandshakeOutStream out) throws IOException {
    send(out);
  }

  @Override
  void send(HandshakeOutStream out) throws IOException {
    out.begin(type);
    write(out);
    out.end();
  }

  /** The body; a message that only the peer sends is not written. */
  void write(HandshakeOutStream out) throws IOException {
    throw new SSLException(name(type) + " is not sent by this side");
  }

  /** An unsigned number with a two-byte length. */
  static byte[] bigInteger16(BigInteger value) {
    byte[] bytes = value.toByteArray();
    // toByteArray gives two's complement, so a positive value whose top bit is set gains a leading
    // zero byte; dropping it keeps the wire form unsigned. Zero stays a single zero byte.
    if (bytes[0] == 0 && bytes.length > 1) {
      bytes = java.util.Arrays.copyOfRange(bytes, 1, bytes.length);
    }
    // Example: 255 gives 00 FF from toByteArray, trimmed to FF, and is written as 00 01 FF.
    return TlsCrypto.concat(new byte[] {(byte) (bytes.length >> 8), (byte) bytes.length}, bytes);
  }

  static class HelloRequest extends Message {
    HelloRequest() {
      super(0);
    }

    /**
     * The body is empty, so there is nothing to read from the stream.
     */
    HelloRequest(HandshakeInStream in) {
      this();
    }

    @Override
    void write(HandshakeOutStream out) {
    }
  }

  /**
   * A ClientHello with version, random, session id, suites and extensions. A hello built to send
   * always offers two extensions and may gain signature_algorithms through a(Collection).
   */
  static class ClientHello extends Message {
    ac p;
    HelloRandom q;
    SessionId r;
    s s;
    ExtensionList u;

    ClientHello(SecureRandom random, ac version, SessionId sessionId, s suites) {
      super(1);
      p = version;
      q = new HelloRandom(random);
      r = sessionId;
      s = suites;
      u = new ExtensionList();
      // Every hello built here offers the EcCurves.EXTENSION data under ab.j and the bytes {1, 0}
      // under ab.k.
      u.a(new nb(ab.j, EcCurves.EXTENSION));
      u.a(new nb(ab.k, new byte[] {1, 0}));
    }

    /** Adds signature_algorithms. */
    void a(Collection<kc> algorithms) {
      u.a(new nb(ab.l, kc.e(algorithms).algorithms.encoded()));
    }

    @Override
    void write(HandshakeOutStream out) {
      // Passes this hello's own version, suites and extensions to the general writer.
      write(out, p.y, r, s::a, u::write);
    }

    /** The body, with the suites and extensions of either side. */
    void write(HandshakeOutStream out, int version, SessionId sessionId, Consumer<HandshakeOutStream> suites,
        Consumer<HandshakeOutStream> extensions) {
      out.putInt16(version);
      // The 32 random bytes are written raw, without a length.
      out.write(q.a);
      out.putBytes8(sessionId.b());
      suites.accept(out);
      // A one-byte list holding the single byte zero.
      out.putBytes8(new byte[1]);
      extensions.accept(out);
    }

    ClientHello(HandshakeInStream in, int length) throws IOException {
      super(1);
      int version = in.getInt16();
      // A client offering a version above TLS 1.2 is read as offering TLS 1.2, so 0x0304 becomes
      // 0x0303; a lower value that ac.a turns into null fails.
      p = ac.a(Math.min(version, ProtocolVersion.TLS_V1_2.value));
      if (p == null) {
        throw new SSLProtocolException("Unsupported client version " + Integer.toHexString(version));
      }
      q = new HelloRandom(in);
      r = new SessionId(in.getBytes8());
      s = new s(in);
      // The compression list is read and discarded.
      in.getBytes8();
      // Whatever follows is parsed as extensions; length is not used.
      u = new ExtensionList(in);
    }

    s c() {
      return s;
    }
  }

  static class ServerHello extends Message {
    ac p;
    HelloRandom q;
    r s;
    SessionId r_2;
    byte t;
    ExtensionList u = new ExtensionList();

    ServerHello() {
      super(2);
    }

    ServerHello(HandshakeInStream in, int length) throws IOException {
      // Here an unsupported version or suite fails as an SSLProtocolException, and the extensions
      // are read last.
      this(in, SSLProtocolException::new);
      u = new ExtensionList(in);
    }

    /** Reads all but the extensions; an unsupported version or suite fails with the given exception. */
    ServerHello(HandshakeInStream in, Function<String, SSLException> unsupported) throws IOException {
      this();
      p = ac.a(in.getInt16());
      q = new HelloRandom(in);
      r_2 = new SessionId(in.getBytes8());
      s = r.a(in.getInt16());
      t = (byte) in.getInt8();
      // The check runs after all the fixed fields are read, so they are consumed even when it
      // fails.
      if (p == null || s == null) {
        throw unsupported.apply("Server chose an unsupported version or cipher suite");
      }
    }

    @Override
    void write(HandshakeOutStream out) {
      out.putInt16(p.y);
      out.write(q.a);
      out.putBytes8(r_2.b());
      out.putInt16(s.suite.id);
      out.putInt8(t);
      // The extensions always go last, after the single byte t.
      u.write(out);
    }
  }

  /**
   * A certificate chain; c() returns the same array that was passed in or read, not a copy.
   */
  static class Certificate extends Message {
    private final X509Certificate[] certs;

    Certificate(X509Certificate[] certs) {
      super(11);
      this.certs = certs;
    }

    Certificate(HandshakeInStream in) throws IOException {
      this(in.getCertificates());
    }

    X509Certificate[] c() {
      return certs;
    }

    @Override
    void write(HandshakeOutStream out) throws SSLException {
      out.putCertificates(certs);
    }
  }

  /** ServerKeyExchange: parameters, and their signature unless the key is null. */
  static class ServerKeyExchange extends Message {
    /**
     * params are the parameter bytes exactly as they go on the wire; scheme and version matter
     * only when there is a signature.
     */
    private byte[] params, signature;
    private int scheme, version;

    /** A received message. */
    ServerKeyExchange() {
      super(12);
    }

    /** Unsigned parameters. */
    ServerKeyExchange(byte[] params) {
      super(12);
      this.params = params;
    }

    ServerKeyExchange(byte[] params, PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random,
        int scheme, int version) throws GeneralSecurityException {
      super(12);
      this.params = params;
      this.scheme = scheme;
      this.version = version;
      signature = key == null ? null
          : TlsCrypto.signParams(version >= ProtocolVersion.TLS_V1_2.value ? scheme : 0, key, clientRandom, serverRandom,
              params, random);
    }

    /** Reads and checks the signature of the parameters read since start. */
    static void verify(HandshakeInStream in, int start, PublicKey key, byte[] clientRandom, byte[] serverRandom,
        Collection<kc> accepted, ac version) throws IOException, GeneralSecurityException {
      // A scheme id in the message is allowed only if some accepted algorithm has that id. The
      // signed data is the raw bytes from start up to the current position.
      TlsCrypto.verifySigned(in, version.y, id -> accepted.stream().anyMatch(algorithm -> algorithm.id == id), key,
          clientRandom, serverRandom, in.bytesFrom(start));
    }

    @Override
    void write(HandshakeOutStream out) {
      out.write(params);
      // An unsigned message is the parameters alone.
      if (signature != null) {
        // Only TLS 1.2 and later put the two-byte scheme before the signature.
        if (version >= ProtocolVersion.TLS_V1_2.value) {
          out.putInt16(scheme);
        }
        out.putBytes16(signature);
      }
    }
  }

  /** DH parameters and the server's public value. */
  static class DhServerKeyExchange extends ServerKeyExchange {
    /**
     * Set only by the parsing constructors; a message built to send keeps its encoded bytes in the
     * parent.
     */
    private BigInteger p, g, y;

    DhServerKeyExchange(t dh, ac version) {
      super(params(dh));
    }

    DhServerKeyExchange(t dh, PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random,
        kc algorithm, ac version) throws GeneralSecurityException {
      // A null algorithm gives scheme 0, the value used below TLS 1.2.
      super(params(dh), key, clientRandom, serverRandom, random, algorithm == null ? 0 : algorithm.id, version.y);
    }

    /** Received anonymous parameters. */
    DhServerKeyExchange(HandshakeInStream in, ac version, boolean exportable)
        throws IOException, GeneralSecurityException {
      p = in.getBigInteger16();
      g = in.getBigInteger16();
      y = in.getBigInteger16();
    }

    /** Received signed parameters; the signature is checked here. */
    DhServerKeyExchange(HandshakeInStream in, PublicKey key, byte[] clientRandom, byte[] serverRandom, int length,
        Collection<kc> accepted, ac version, boolean exportable) throws IOException, GeneralSecurityException {
      // start marks the first parameter byte, so verify() checks exactly p, g and y as they were
      // received.
      int start = in.position();
      p = in.getBigInteger16();
      g = in.getBigInteger16();
      y = in.getBigInteger16();
      verify(in, start, key, clientRandom, serverRandom, accepted, version);
    }

    static byte[] params(t dh) {
      // Each of p, g and the public value gets a two-byte length and loses any sign byte through
      // bigInteger16.
      return TlsCrypto.concat(bigInteger16(dh.p), bigInteger16(dh.g), bigInteger16(dh.getPublicValue()));
    }

    BigInteger c() {
      return p;
    }

    BigInteger d() {
      return g;
    }

    BigInteger e() {
      return y;
    }
  }

  /** The server's ECDH key on a named curve; unsigned when the key is null (ECDH_anon). */
  static class EcdhServerKeyExchange extends ServerKeyExchange {
    private ECPublicKey key;

    EcdhServerKeyExchange(w ecdh, PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random,
        kc algorithm, ac version) throws GeneralSecurityException {
      super(params(ecdh), key, clientRandom, serverRandom, random, algorithm == null ? 0 : algorithm.id, version.y);
    }

    EcdhServerKeyExchange(HandshakeInStream in, PublicKey serverKey, byte[] clientRandom, byte[] serverRandom,
        Collection<kc> accepted, ac version) throws IOException, GeneralSecurityException {
      int start = in.position();
      // Only curve type 3, followed by a two-byte curve id that EcCurves knows, is accepted.
      int curveType = in.getInt8();
      java.security.spec.ECParameterSpec params = EcCurves.params(in.getInt16());
      if (curveType != 3 || params == null) {
        throw new SSLProtocolException("Unsupported curve in ServerKeyExchange");
      }
      key = EcCurves.decodePoint(in.getBytes8(), params);
      // A null server key means unsigned parameters, so no signature is read.
      if (serverKey != null) {
        verify(in, start, serverKey, clientRandom, serverRandom, accepted, version);
      }
    }

    static byte[] params(w ecdh) {
      byte[] point = EcCurves.encodePoint(ecdh.getPublicKey());
      int curve = EcCurves.getCurveId(ecdh.getPublicKey().getParams());
      // The layout matches the reader: type 3, a two-byte curve id, a one-byte point length, then
      // the point. Curve id 0x0017 with a 65-byte point gives 03 00 17 41 and then the point.
      return TlsCrypto.concat(new byte[] {3, (byte) (curve >> 8), (byte) curve, (byte) point.length}, point);
    }

    ECPublicKey c() {
      return key;
    }
  }

  /** An ephemeral RSA key (export), signed with the certificate key. */
  static class RsaServerKeyExchange extends ServerKeyExchange {
    private PublicKey key;
    private byte[] received, receivedSignature;

    RsaServerKeyExchange(PublicKey ephemeral, PrivateKey key, HelloRandom clientRandom, HelloRandom serverRandom,
        SecureRandom random) throws GeneralSecurityException {
      // Modulus and exponent each take a two-byte length, and they are signed as for TLS 1.0, so
      // scheme 0 is used and no scheme id is written.
      super(TlsCrypto.concat(bigInteger16(((RSAPublicKey) ephemeral).getModulus()),
          bigInteger16(((RSAPublicKey) ephemeral).getPublicExponent())), key, clientRandom.a, serverRandom.a, random,
          0, ProtocolVersion.TLS_V1.value);
    }

    RsaServerKeyExchange(HandshakeInStream in, PublicKey serverKey) throws IOException, GeneralSecurityException {
      int start = in.position();
      BigInteger modulus = in.getBigInteger16(), exponent = in.getBigInteger16();
      // The signed bytes, modulus and exponent with their lengths, are kept so a() can check them
      // later against the server's certificate key.
      received = in.bytesFrom(start);
      receivedSignature = in.getBytes16();
      key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }

    boolean a(PublicKey serverKey, HelloRandom clientRandom, HelloRandom serverRandom) throws GeneralSecurityException {
      // Uses the version-independent signature form with scheme 0, the same form used when this
      // message is built.
      return TlsCrypto.verifyParams(0, serverKey, clientRandom.a, serverRandom.a, received, receivedSignature);
    }

    PublicKey c() {
      return key;
    }
  }

  static class CertificateRequest extends Message {
    private X509Certificate[] issuers;
    private Collection<kc> algorithms;
    private ac version;
    /** Received: the certificate types and authorities. */
    byte[] C;
    private final List<byte[]> names = new ArrayList<>();
    private X500Principal[] authorities;

    /**
     * A request built to send: the issuers supply the authority names, and algorithms is written
     * only from TLS 1.2.
     */
    CertificateRequest(X509Certificate[] issuers, r.KeyExchange keyExchange, Collection<kc> algorithms, ac version) {
      super(13);
      this.issuers = issuers;
      this.algorithms = algorithms;
      this.version = version;
    }

    CertificateRequest(HandshakeInStream in, ac version) throws IOException {
      this(in, version.y);
      // This constructor also decodes the authorities, so a malformed name fails here; c() relies
      // on it.
      authorities = principals();
    }

    /** Reads the request; principals() checks the authorities. */
    CertificateRequest(HandshakeInStream in, int version) throws IOException {
      super(13);
      C = in.getBytes8();
      // Only TLS 1.2 and later carry a signature algorithm list; below that algorithms stays null.
      algorithms = version >= ProtocolVersion.TLS_V1_2.value
          ? kc.a(new lc(SignatureAlgorithms.read(in.getBytes16()))) : null;
      // Names are read until the declared block ends, each with its own two-byte length.
      int end = in.getInt16() + in.position();
      while (in.position() < end) {
        names.add(in.getBytes16());
      }
    }

    X500Principal[] principals() throws SSLProtocolException {
      X500Principal[] principals = new X500Principal[names.size()];
      try {
        for (int i = 0; i < principals.length; i++) {
          principals[i] = new X500Principal(names.get(i));
        }
      } catch (IllegalArgumentException e) {
        throw new SSLProtocolException("Bad certificate authority: " + e.getMessage());
      }
      return principals;
    }

    X500Principal[] c() {
      // Returns a copy of the array.
      return authorities.clone();
    }

    Collection<kc> d() {
      return algorithms;
    }

    @Override
    void write(HandshakeOutStream out) {
      // The certificate type list is fixed.
      out.putBytes8(new byte[] {1, 2, 64});
      if (version.y >= ProtocolVersion.TLS_V1_2.value) {
        out.putBytes16(kc.e(algorithms).algorithms.encoded());
      }
      byte[] names = new byte[0];
      for (X509Certificate issuer : issuers) {
        byte[] name = issuer.getSubjectX500Principal().getEncoded();
        // Each issuer subject is appended as a two-byte length and its DER encoding, so a 100-byte
        // name adds 00 64 and then its bytes.
        names = TlsCrypto.concat(names, new byte[] {(byte) (name.length >> 8), (byte) name.length}, name);
      }
      out.putBytes16(names);
    }
  }

  static class ServerHelloDone extends Message {
    ServerHelloDone() {
      super(14);
    }

    /**
     * The body is empty, so there is nothing to read from the stream.
     */
    ServerHelloDone(HandshakeInStream in) {
      this();
    }

    @Override
    void write(HandshakeOutStream out) {
    }
  }

  static class CertificateVerify extends Message {
    private Collection<kc> accepted;
    private final int scheme;
    private final byte[] signature;
    private ac version;

    /** Signs the transcript; the algorithm is null below TLS 1.2. */
    CertificateVerify(ac version, HandshakeHash hash, PrivateKey key, SecretKey master, SecureRandom random,
        kc algorithm) throws GeneralSecurityException {
      super(15);
      this.version = version;
      // Without an algorithm the scheme is 0, and write() leaves it out below TLS 1.2.
      scheme = algorithm == null ? 0 : algorithm.id;
      signature = TlsCrypto.signHandshake(version.y, scheme, key, hash, master, random);
    }

    @Override
    void write(HandshakeOutStream out) {
      if (version.y >= ProtocolVersion.TLS_V1_2.value) {
        out.putInt16(scheme);
      }
      out.putBytes16(signature);
    }

    CertificateVerify(HandshakeInStream in, Collection<kc> accepted, ac version) throws IOException {
      super(15);
      this.accepted = accepted;
      // Only TLS 1.2 messages carry a scheme id; older ones are read as scheme 0.
      scheme = version.y >= ProtocolVersion.TLS_V1_2.value ? in.getInt16() : 0;
      signature = in.getBytes16();
    }

    boolean a(ac version, HandshakeHash hash, PublicKey key, SecretKey master) throws GeneralSecurityException {
      // Passes hash.b(), hash.c() and hash.d() as the md5, sha and transcript arguments of the
      // full check.
      return a(version, hash.b(), hash.c(), hash.d(), key, master);
    }

    boolean a(ac version, MessageDigest md5, MessageDigest sha, byte[] transcript, PublicKey key, SecretKey master)
        throws GeneralSecurityException {
      // From TLS 1.2 a scheme missing from the accepted list fails before any signature work;
      // accepted is set only by the parsing constructor.
      if (version.y >= ProtocolVersion.TLS_V1_2.value
          && accepted.stream().noneMatch(algorithm -> algorithm.id == scheme)) {
        throw new GeneralSecurityException("Unsupported signature algorithm in CertificateVerify");
      }
      return TlsCrypto.verifyHandshake(version.y, scheme, key, md5, sha, transcript, master, signature);
    }
  }

  static class Finished extends Message {
    private final ac version;
    private final r suite;
    private final byte[] verifyData;

    Finished(ac version, HandshakeInStream in, r suite) throws SSLProtocolException {
      super(20);
      this.version = version;
      this.suite = suite;
      // SSLv3 verify data is 36 bytes long; the later versions use 12.
      verifyData = in.read(version.y == ProtocolVersion.SSL_V3.value ? 36 : 12);
    }

    /** Sender 1 is the client, 2 the server. */
    Finished(ac version, HandshakeHash hash, int sender, SecretKey master, r suite) {
      super(20);
      this.version = version;
      this.suite = suite;
      verifyData = compute(hash, sender, master);
    }

    private byte[] compute(HandshakeHash hash, int sender, SecretKey master) {
      try {
        // sender 1 selects the client's computation and anything else the server's.
        return TlsCrypto.finished(version.y, suite.k.a, master, hash, sender == 1);
      } catch (GeneralSecurityException e) {
        // A crypto failure becomes an unchecked ProviderException, so callers declare no checked
        // exception.
        throw new java.security.ProviderException("Cannot compute Finished", e);
      }
    }

    boolean a(HandshakeHash hash, int sender, SecretKey master) {
      // MessageDigest.isEqual compares the recomputed value with the received one without stopping
      // at the first differing byte.
      return MessageDigest.isEqual(compute(hash, sender, master), verifyData);
    }

    byte[] c() {
      // Returns a copy, so the stored verify data cannot be changed by a caller.
      return verifyData.clone();
    }

    @Override
    void write(HandshakeOutStream out) {
      out.write(verifyData);
    }
  }
}
