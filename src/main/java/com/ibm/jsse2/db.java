package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/** The handshake messages of the dc and lb handshakers (see HandshakeMessage for ClientHandshaker's). */
abstract class db {
  final int type;

  db(int type) {
    this.type = type;
  }

  void a(PrintStream out) {
    out.println("*** " + name(type));
  }

  private static String name(int type) {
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

  /** Sends the message. */
  void a(HandshakeOutStream out) throws IOException {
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
    if (bytes[0] == 0 && bytes.length > 1) {
      bytes = java.util.Arrays.copyOfRange(bytes, 1, bytes.length);
    }
    return TlsCrypto.concat(new byte[] {(byte) (bytes.length >> 8), (byte) bytes.length}, bytes);
  }

  static final class f_ extends db {
    f_() {
      super(0);
    }

    @Override
    void write(HandshakeOutStream out) {
    }
  }

  static final class d_ extends db {
    ac p;
    fc q;
    jc r;
    s s;
    ExtensionList u;

    d_(HandshakeInStream in, int length) throws IOException {
      super(1);
      int version = in.getInt16();
      p = ac.a(Math.min(version, 0x303));
      if (p == null) {
        throw new SSLProtocolException("Unsupported client version " + Integer.toHexString(version));
      }
      q = new fc(in);
      r = new jc(in.getBytes8());
      s = new s(in);
      in.getBytes8();
      u = new ExtensionList(in);
    }

    s c() {
      return s;
    }
  }

  static final class g_ extends db {
    ac p;
    fc q;
    r s;
    jc r_2;
    byte t;
    ExtensionList u = new ExtensionList();

    g_() {
      super(2);
    }

    @Override
    void write(HandshakeOutStream out) {
      out.putInt16(p.y);
      out.write(q.a);
      out.putBytes8(r_2.b());
      out.putInt16(s.suite.id);
      out.putInt8(t);
      u.write(out);
    }
  }

  static final class a_ extends db {
    private final X509Certificate[] certs;

    a_(X509Certificate[] certs) {
      super(11);
      this.certs = certs;
    }

    a_(HandshakeInStream in) throws IOException {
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
  static class i_ extends db {
    private final byte[] params, signature;
    private final int scheme, version;

    /** Unsigned parameters. */
    i_(byte[] params) {
      super(12);
      this.params = params;
      signature = null;
      scheme = version = 0;
    }

    i_(byte[] params, PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random, int scheme,
        int version) throws GeneralSecurityException {
      super(12);
      this.params = params;
      this.scheme = scheme;
      this.version = version;
      signature = key == null ? null
          : TlsCrypto.signParams(version >= 0x303 ? scheme : 0, key, clientRandom, serverRandom, params, random);
    }

    @Override
    void write(HandshakeOutStream out) {
      out.write(params);
      if (signature != null) {
        if (version >= 0x303) {
          out.putInt16(scheme);
        }
        out.putBytes16(signature);
      }
    }
  }

  /** DH parameters and the server's public value. */
  static class j_ extends i_ {
    j_(t dh, ac version) {
      super(params(dh));
    }

    j_(t dh, PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random, kc algorithm,
        ac version) throws GeneralSecurityException {
      super(params(dh), key, clientRandom, serverRandom, random, algorithm == null ? 0 : algorithm.id, version.y);
    }

    static byte[] params(t dh) {
      return TlsCrypto.concat(bigInteger16(dh.p), bigInteger16(dh.g), bigInteger16(dh.getPublicValue()));
    }
  }

  /** The server's ECDH key on a named curve. */
  static class k_ extends i_ {
    k_(w ecdh, PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random, kc algorithm,
        ac version) throws GeneralSecurityException {
      super(params(ecdh), key, clientRandom, serverRandom, random, algorithm == null ? 0 : algorithm.id, version.y);
    }

    static byte[] params(w ecdh) {
      byte[] point = EcCurves.encodePoint(ecdh.getPublicKey());
      int curve = EcCurves.getCurveId(ecdh.getPublicKey().getParams());
      return TlsCrypto.concat(new byte[] {3, (byte) (curve >> 8), (byte) curve, (byte) point.length}, point);
    }
  }

  /** An ephemeral RSA key (export), signed with the certificate key. */
  static final class l_ extends i_ {
    l_(PublicKey ephemeral, PrivateKey key, fc clientRandom, fc serverRandom, SecureRandom random)
        throws GeneralSecurityException {
      super(TlsCrypto.concat(bigInteger16(((RSAPublicKey) ephemeral).getModulus()),
          bigInteger16(((RSAPublicKey) ephemeral).getPublicExponent())), key, clientRandom.a, serverRandom.a, random,
          0, 0x301);
    }
  }

  static final class b_ extends db {
    private final X509Certificate[] issuers;
    private final Collection<kc> algorithms;
    private final ac version;

    b_(X509Certificate[] issuers, r.c_ keyExchange, Collection<kc> algorithms, ac version) {
      super(13);
      this.issuers = issuers;
      this.algorithms = algorithms;
      this.version = version;
    }

    @Override
    void write(HandshakeOutStream out) {
      out.putBytes8(new byte[] {1, 2, 64});
      if (version.y >= 0x303) {
        out.putBytes16(kc.e(algorithms).algorithms.encoded());
      }
      byte[] names = new byte[0];
      for (X509Certificate issuer : issuers) {
        byte[] name = issuer.getSubjectX500Principal().getEncoded();
        names = TlsCrypto.concat(names, new byte[] {(byte) (name.length >> 8), (byte) name.length}, name);
      }
      out.putBytes16(names);
    }
  }

  static final class h_ extends db {
    h_() {
      super(14);
    }

    @Override
    void write(HandshakeOutStream out) {
    }
  }

  static final class c_ extends db {
    private final Collection<kc> accepted;
    private final int scheme;
    private final byte[] signature;

    c_(HandshakeInStream in, Collection<kc> accepted, ac version) throws IOException {
      super(15);
      this.accepted = accepted;
      scheme = version.y >= 0x303 ? in.getInt16() : 0;
      signature = in.getBytes16();
    }

    boolean a(ac version, cb hash, PublicKey key, SecretKey master) throws GeneralSecurityException {
      return a(version, hash.b(), hash.c(), hash.d(), key, master);
    }

    boolean a(ac version, MessageDigest md5, MessageDigest sha, byte[] transcript, PublicKey key, SecretKey master)
        throws GeneralSecurityException {
      if (version.y >= 0x303 && accepted.stream().noneMatch(algorithm -> algorithm.id == scheme)) {
        throw new GeneralSecurityException("Unsupported signature algorithm in CertificateVerify");
      }
      return TlsCrypto.verifyHandshake(version.y, scheme, key, md5, sha, transcript, master, signature);
    }
  }

  static final class e_ extends db {
    private final ac version;
    private final r suite;
    private final byte[] verifyData;

    e_(ac version, HandshakeInStream in, r suite) throws SSLProtocolException {
      super(20);
      this.version = version;
      this.suite = suite;
      verifyData = in.read(version.y == 0x300 ? 36 : 12);
    }

    /** Sender 1 is the client, 2 the server. */
    e_(ac version, cb hash, int sender, SecretKey master, r suite) {
      super(20);
      this.version = version;
      this.suite = suite;
      verifyData = compute(hash, sender, master);
    }

    private byte[] compute(cb hash, int sender, SecretKey master) {
      try {
        return TlsCrypto.finished(version.y, suite.k.a, master, hash, sender == 1);
      } catch (GeneralSecurityException e) {
        throw new java.security.ProviderException("Cannot compute Finished", e);
      }
    }

    boolean a(cb hash, int sender, SecretKey master) {
      return MessageDigest.isEqual(compute(hash, sender, master), verifyData);
    }

    byte[] c() {
      return verifyData.clone();
    }

    @Override
    void write(HandshakeOutStream out) {
      out.write(verifyData);
    }
  }
}
