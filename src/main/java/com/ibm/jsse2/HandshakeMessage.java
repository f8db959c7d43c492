/*
 * Adapts the Message classes to the names the client handshaker uses. Each nested class extends
 * one Message type and passes its constructor arguments through. Versions go in as numeric values
 * via ac.a, and other arguments are wrapped as the superclass constructors take them. Results come
 * out through named getters or through fields copied from superclass fields. Inbound messages are
 * built from a HandshakeInStream already past the header; outbound ones are written by send() into
 * a HandshakeOutStream.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.x500.X500Principal;

/** ClientHandshaker's names for the messages of Message: each subclasses that message, with delegates. */
abstract class HandshakeMessage {
  void print(PrintStream s) {
    // Prints only the simple class name, for example "*** ClientHelloMessage".
    s.println("*** " + getClass().getSimpleName());
  }

  abstract void send(HandshakeOutStream out) throws IOException;

  static final class HelloRequestMessage extends Message.HelloRequest {
    /**
     * Nothing is read from in.
     */
    HelloRequestMessage(HandshakeInStream in) {
    }
  }

  static final class ClientHelloMessage extends Message.ClientHello {
    ProtocolVersion protocolVersion;
    /**
     * Field initializers run after super(...) returns, so these copy superclass fields that the
     * superclass constructor has already set.
     */
    final HelloRandom random = q;
    SessionId sessionId;
    private CipherSuiteList suites;
    /**
     * Filled in the constructor below. write() sends this list together with the protocolVersion,
     * sessionId and suites kept in this class.
     */
    final HelloExtensions extensions = new HelloExtensions();

    ClientHelloMessage(SecureRandom random, ProtocolVersion version, SessionId sessionId, CipherSuiteList suites) {
      super(random, ac.a(version.value), sessionId, null);
      protocolVersion = version;
      this.sessionId = sessionId;
      this.suites = suites;
      // Copies each entry of u.a() into this hello's own list, keeping its type id and data.
      for (nb ext : u.a()) {
        extensions.add(new HelloExtension(ExtensionType.valueOf(ext.a.id), ext.data));
      }
      // signature_algorithms is added only when the numeric version is TLS 1.2 or later.
      if (version.value >= ProtocolVersion.TLS_V1_2.value) {
        extensions.add(new SignatureAlgorithmsExtension(SignatureAlgorithms.LOCAL));
      }
    }

    void setCipherSuites(CipherSuiteList suites) {
      // Lets the suite list be replaced after construction; write() sends whichever list is set at
      // that time.
      this.suites = suites;
    }

    CipherSuiteList getCipherSuites() {
      return suites;
    }

    @Override
    void write(HandshakeOutStream out) {
      // Reads this class's fields at write time, so any change made to protocolVersion, sessionId
      // or the suites after construction is what goes on the wire.
      write(out, protocolVersion.value, sessionId, suites::send, extensions::send);
    }
  }

  static final class ServerHelloMessage extends Message.ServerHello {
    /**
     * These initializers run after super(in, ...) has parsed the hello and copy its results; flags
     * is t masked to an unsigned value from 0 to 255.
     */
    final ProtocolVersion protocolVersion = ProtocolVersion.valueOf(p.y);
    final HelloRandom random = q;
    final SessionId sessionId = r_2;
    final CipherSuite cipherSuite = s.suite;
    final int flags = t & 0xff;
    final HelloExtensions extensions;

    ServerHelloMessage(HandshakeInStream in, int msgLen) throws IOException {
      super(in, SSLHandshakeException::new);
      // Read from in after the superclass has consumed the fixed fields, so the stream must be
      // positioned exactly at the extensions.
      extensions = new HelloExtensions(in);
    }
  }

  static final class CertificateMessage extends Message.Certificate {
    CertificateMessage(HandshakeInStream in) throws IOException {
      super(in);
    }

    CertificateMessage(X509Certificate[] certs) {
      super(certs);
    }

    X509Certificate[] getCertificates() {
      return c();
    }
  }

  /** The server's ephemeral RSA key (RSA_EXPORT), signed with its certificate key. */
  static final class ClientKeyExchangeRsaMessage extends Message.RsaServerKeyExchange {
    ClientKeyExchangeRsaMessage(HandshakeInStream in, PublicKey serverKey) throws IOException, GeneralSecurityException {
      super(in, serverKey);
    }

    boolean verify(PublicKey serverKey, HelloRandom clientRandom, HelloRandom serverRandom)
        throws GeneralSecurityException {
      return a(serverKey, clientRandom, serverRandom);
    }

    PublicKey getPublicKey() {
      return c();
    }
  }

  static final class DhKeyExchangeMessage extends Message.DhServerKeyExchange {
    /** Anonymous DH parameters. */
    DhKeyExchangeMessage(HandshakeInStream in, ProtocolVersion version, boolean exportable)
        throws IOException, GeneralSecurityException {
      super(in, ac.a(version.value), exportable);
    }

    /** Signed DH parameters; the signature is checked here. */
    DhKeyExchangeMessage(HandshakeInStream in, PublicKey key, byte[] clientRandom, byte[] serverRandom, int msgLen,
        SignatureAlgorithms accepted, ProtocolVersion version, boolean exportable)
        throws IOException, GeneralSecurityException {
      // The accepted algorithms reach the superclass wrapped as kc.a(new lc(accepted)); msgLen and
      // exportable pass through unchanged.
      super(in, key, clientRandom, serverRandom, msgLen, kc.a(new lc(accepted)), ac.a(version.value), exportable);
    }

    BigInteger getModulus() {
      return c();
    }

    BigInteger getBase() {
      return d();
    }

    BigInteger getServerPublicValue() {
      return e();
    }
  }

  /** The server's ECDH key on a named curve; signed unless the key is null, ECDH_anon. */
  static final class EcdhKeyExchangeMessage extends Message.EcdhServerKeyExchange {
    EcdhKeyExchangeMessage(HandshakeInStream in, PublicKey serverKey, byte[] clientRandom, byte[] serverRandom,
        SignatureAlgorithms accepted, ProtocolVersion version) throws IOException, GeneralSecurityException {
      super(in, serverKey, clientRandom, serverRandom, kc.a(new lc(accepted)), ac.a(version.value));
    }

    ECPublicKey getPublicKey() {
      return c();
    }
  }

  static final class CertificateRequestMessage extends Message.CertificateRequest {
    final byte[] certTypes = C;
    /**
     * Null when d() is null, otherwise kc.e(d()).algorithms. Both initializers run only after
     * super(in, version.value) has parsed the request.
     */
    final SignatureAlgorithms signatureAlgorithms = d() == null ? null : kc.e(d()).algorithms;

    /** Unlike Message.CertificateRequest's, the authorities are checked only when getIssuers() is called. */
    CertificateRequestMessage(HandshakeInStream in, ProtocolVersion version) throws IOException {
      super(in, version.value);
    }

    X500Principal[] getIssuers() throws IOException {
      return principals();
    }
  }

  static final class ServerHelloDoneMessage extends Message.ServerHelloDone {
    ServerHelloDoneMessage(HandshakeInStream in) {
    }
  }

  static final class CertificateVerifyMessage extends Message.CertificateVerify {
    /** The scheme is null below TLS 1.2. */
    CertificateVerifyMessage(ProtocolVersion version, HandshakeHash hash, PrivateKey key, SecretKey master,
        SecureRandom random, SignatureScheme scheme) throws GeneralSecurityException {
      // A null scheme is passed through as null rather than wrapped.
      super(ac.a(version.value), hash, key, master, random, scheme == null ? null : new kc(scheme.id));
    }
  }

  static final class FinishedMessage extends Message.Finished {
    FinishedMessage(ProtocolVersion version, HandshakeInStream in, CipherSuite suite) throws IOException {
      super(ac.a(version.value), in, r.a(suite.id));
    }

    FinishedMessage(ProtocolVersion version, HandshakeHash hash, int sender, SecretKey master, CipherSuite suite) {
      super(ac.a(version.value), hash, sender, master, r.a(suite.id));
    }

    boolean verify(HandshakeHash hash, int sender, SecretKey master) {
      return a(hash, sender, master);
    }

    byte[] getVerifyData() {
      return c();
    }
  }
}
