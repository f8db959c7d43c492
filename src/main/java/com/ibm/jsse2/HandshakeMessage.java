package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/** The handshake messages of the client side (see db for both sides). */
abstract class HandshakeMessage {
  void print(PrintStream s) {
    s.println("*** " + getClass().getSimpleName());
  }

  /** Writes the message; the messages that only come from the server are not written. */
  void send(HandshakeOutStream out) throws IOException {
    throw new SSLException(getClass().getSimpleName() + " is sent by the server only");
  }

  static final class HelloRequestMessage extends HandshakeMessage {
    HelloRequestMessage(HandshakeInStream in) {
    }
  }

  static final class ClientHelloMessage extends HandshakeMessage {
    ProtocolVersion protocolVersion;
    final fc random;
    jc sessionId;
    private CipherSuiteList suites;
    final HelloExtensions extensions = new HelloExtensions();

    ClientHelloMessage(SecureRandom random, ProtocolVersion version, jc sessionId, CipherSuiteList suites) {
      protocolVersion = version;
      this.random = new fc(random);
      this.sessionId = sessionId;
      this.suites = suites;
      extensions.add(new HelloExtension(ExtensionType.LEGACY_PERMITTED_ALT, EcCurves.EXTENSION));
      extensions.add(new HelloExtension(ExtensionType.LEGACY_PERMITTED, new byte[] {1, 0}));
      if (version.value >= 0x303) {
        extensions.add(new SignatureAlgorithmsExtension(SignatureAlgorithms.LOCAL));
      }
    }

    void setCipherSuites(CipherSuiteList suites) {
      this.suites = suites;
    }

    CipherSuiteList getCipherSuites() {
      return suites;
    }

    @Override
    void send(HandshakeOutStream out) {
      out.begin(1);
      out.putInt16(protocolVersion.value);
      out.write(random.a);
      out.putBytes8(sessionId.b());
      suites.send(out);
      out.putBytes8(new byte[1]);
      extensions.send(out);
      out.end();
    }
  }

  static final class ServerHelloMessage extends HandshakeMessage {
    final ProtocolVersion protocolVersion;
    final fc random;
    final jc sessionId;
    final CipherSuite cipherSuite;
    final int flags;
    final HelloExtensions extensions;

    ServerHelloMessage(HandshakeInStream in, int msgLen) throws IOException {
      protocolVersion = ProtocolVersion.valueOf(in.getInt16());
      random = new fc(in);
      sessionId = new jc(in.getBytes8());
      cipherSuite = CipherSuite.valueOf(in.getInt16());
      flags = in.getInt8();
      if (protocolVersion == null || cipherSuite == null) {
        throw new SSLHandshakeException("Server chose an unsupported version or cipher suite");
      }
      extensions = new HelloExtensions(in);
    }
  }

  static final class CertificateMessage extends HandshakeMessage {
    private final java.security.cert.X509Certificate[] certs;

    CertificateMessage(HandshakeInStream in) throws IOException {
      certs = in.getCertificates();
    }

    CertificateMessage(java.security.cert.X509Certificate[] certs) {
      this.certs = certs;
    }

    java.security.cert.X509Certificate[] getCertificates() {
      return certs;
    }

    @Override
    void send(HandshakeOutStream out) throws SSLException {
      out.begin(11);
      out.putCertificates(certs);
      out.end();
    }
  }

  /** The server's ephemeral RSA key (RSA_EXPORT), signed with its certificate key (read as db.l_). */
  static final class ClientKeyExchangeRsaMessage extends HandshakeMessage {
    private final db.l_ message;

    ClientKeyExchangeRsaMessage(HandshakeInStream in, PublicKey serverKey) throws IOException, GeneralSecurityException {
      message = new db.l_(in, serverKey);
    }

    boolean verify(PublicKey serverKey, fc clientRandom, fc serverRandom) throws GeneralSecurityException {
      return message.a(serverKey, clientRandom, serverRandom);
    }

    PublicKey getPublicKey() {
      return message.c();
    }
  }

  /** DH parameters (read as db.j_). */
  static final class DhKeyExchangeMessage extends HandshakeMessage {
    private final db.j_ message;

    /** Anonymous DH parameters. */
    DhKeyExchangeMessage(HandshakeInStream in, ProtocolVersion version, boolean exportable)
        throws IOException, GeneralSecurityException {
      message = new db.j_(in, ac.a(version.value), exportable);
    }

    /** Signed DH parameters; the signature is checked here. */
    DhKeyExchangeMessage(HandshakeInStream in, PublicKey key, byte[] clientRandom, byte[] serverRandom, int msgLen,
        SignatureAlgorithms accepted, ProtocolVersion version, boolean exportable)
        throws IOException, GeneralSecurityException {
      message = new db.j_(in, key, clientRandom, serverRandom, msgLen, kc.a(new lc(accepted)), ac.a(version.value),
          exportable);
    }

    BigInteger getModulus() {
      return message.c();
    }

    BigInteger getBase() {
      return message.d();
    }

    BigInteger getServerPublicValue() {
      return message.e();
    }
  }

  /** The server's ECDH key on a named curve; signed unless the key is null, ECDH_anon (read as db.k_). */
  static final class EcdhKeyExchangeMessage extends HandshakeMessage {
    private final db.k_ message;

    EcdhKeyExchangeMessage(HandshakeInStream in, PublicKey serverKey, byte[] clientRandom, byte[] serverRandom,
        SignatureAlgorithms accepted, ProtocolVersion version) throws IOException, GeneralSecurityException {
      message = new db.k_(in, serverKey, clientRandom, serverRandom, kc.a(new lc(accepted)), ac.a(version.value));
    }

    ECPublicKey getPublicKey() {
      return message.c();
    }
  }

  static final class CertificateRequestMessage extends HandshakeMessage {
    final byte[] certTypes;
    final SignatureAlgorithms signatureAlgorithms;
    private final List<byte[]> authorities = new ArrayList<>();

    CertificateRequestMessage(HandshakeInStream in, ProtocolVersion version) throws IOException {
      certTypes = in.getBytes8();
      signatureAlgorithms = version.value >= 0x303 ? SignatureAlgorithms.read(in.getBytes16()) : null;
      int end = in.getInt16() + in.position();
      while (in.position() < end) {
        authorities.add(in.getBytes16());
      }
    }

    X500Principal[] getIssuers() throws IOException {
      X500Principal[] issuers = new X500Principal[authorities.size()];
      try {
        for (int i = 0; i < issuers.length; i++) {
          issuers[i] = new X500Principal(authorities.get(i));
        }
      } catch (IllegalArgumentException e) {
        throw new SSLProtocolException("Bad certificate authority: " + e.getMessage());
      }
      return issuers;
    }
  }

  static final class ServerHelloDoneMessage extends HandshakeMessage {
    ServerHelloDoneMessage(HandshakeInStream in) {
    }
  }

  static final class CertificateVerifyMessage extends HandshakeMessage {
    private final ProtocolVersion version;
    private final int scheme;
    private final byte[] signature;

    /** The scheme is null below TLS 1.2. */
    CertificateVerifyMessage(ProtocolVersion version, cb hash, PrivateKey key, SecretKey master,
        SecureRandom random, SignatureScheme scheme) throws IOException, GeneralSecurityException {
      this.version = version;
      this.scheme = scheme == null ? 0 : scheme.id;
      signature = TlsCrypto.signHandshake(version.value, this.scheme, key, hash, master, random);
    }

    @Override
    void send(HandshakeOutStream out) {
      out.begin(15);
      if (version.value >= 0x303) {
        out.putInt16(scheme);
      }
      out.putBytes16(signature);
      out.end();
    }
  }

  static final class FinishedMessage extends HandshakeMessage {
    private final ProtocolVersion version;
    private final CipherSuite suite;
    private final byte[] verifyData;

    FinishedMessage(ProtocolVersion version, HandshakeInStream in, CipherSuite suite) throws IOException {
      this.version = version;
      this.suite = suite;
      verifyData = in.read(version.value == 0x300 ? 36 : 12);
    }

    /** Sender 1 is the client, 2 the server. */
    FinishedMessage(ProtocolVersion version, cb hash, int sender, SecretKey master, CipherSuite suite)
        throws SSLException {
      this.version = version;
      this.suite = suite;
      verifyData = compute(hash, sender, master);
    }

    private byte[] compute(cb hash, int sender, SecretKey master) throws SSLException {
      try {
        return TlsCrypto.finished(version.value, suite.prf.name, master, hash, sender == 1);
      } catch (GeneralSecurityException e) {
        throw new SSLException("Cannot compute Finished", e);
      }
    }

    boolean verify(cb hash, int sender, SecretKey master) throws SSLException {
      return MessageDigest.isEqual(compute(hash, sender, master), verifyData);
    }

    byte[] getVerifyData() {
      return verifyData.clone();
    }

    @Override
    void send(HandshakeOutStream out) {
      out.begin(20);
      out.write(verifyData);
      out.end();
    }
  }
}
