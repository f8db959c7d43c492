/*
 * Runs the client side of an SSL/TLS handshake. createClientHello builds the ClientHello and may
 * offer a cached session. handleHandshakeMessage then takes each server message in turn and keeps
 * the server key, key-agreement objects and certificate request in fields for later steps. When
 * ServerHelloDone arrives, the synchronous path sends Certificate, ClientKeyExchange,
 * CertificateVerify and Finished in that order. In asyncMode the slow steps are queued instead as
 * HandshakeTask objects in tasks, and processTasks and getHandshakeStatus move asyncState forward
 * as those tasks finish. The inner task classes read and write the outer fields directly, so a
 * task's run must finish before processTasks reads what it produced.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.HandshakeMessage.CertificateMessage;
import com.ibm.jsse2.HandshakeMessage.CertificateRequestMessage;
import com.ibm.jsse2.HandshakeMessage.CertificateVerifyMessage;
import com.ibm.jsse2.HandshakeMessage.ClientHelloMessage;
import com.ibm.jsse2.HandshakeMessage.ClientKeyExchangeRsaMessage;
import com.ibm.jsse2.HandshakeMessage.DhKeyExchangeMessage;
import com.ibm.jsse2.HandshakeMessage.EcdhKeyExchangeMessage;
import com.ibm.jsse2.HandshakeMessage.FinishedMessage;
import com.ibm.jsse2.HandshakeMessage.HelloRequestMessage;
import com.ibm.jsse2.HandshakeMessage.ServerHelloDoneMessage;
import com.ibm.jsse2.HandshakeMessage.ServerHelloMessage;

final class ClientHandshaker extends Handshaker {
  /**
   * serverPublicKey is taken from the first certificate the server sends. ephemeralPublicKey is
   * the temporary key from a ServerKeyExchange, RSA or ECDHE. The premaster secret is built from
   * one of the two.
   */
  private PublicKey serverPublicKey, ephemeralPublicKey;
  /**
   * The server's DH public value from ServerKeyExchange; it is later combined with dhKeyAgreement
   * to compute the premaster secret.
   */
  private java.math.BigInteger serverDhValue;
  /**
   * Stays null until a DH ServerKeyExchange has been handled, either in processDhKeyExchange or by
   * DhKeyGenTask; the synchronous key exchange treats null as a protocol error.
   */
  private DhKeyAgreement dhKeyAgreement;
  /**
   * Set for ECDHE from the server's ephemeral curve, or for static ECDH from the curve of the
   * certificate key.
   */
  private EcdhKeyAgreement ecdhKeyAgreement;
  /**
   * Non-null only after the server sent a CertificateRequest; processServerHelloDone uses that to
   * decide whether to choose and send a client chain.
   */
  private CertificateRequestMessage certificateRequest;
  /**
   * The signature algorithms the server asked for, narrowed by restrictSignatureAlgorithms; for
   * version 771 the CertificateVerify scheme is picked from this list.
   */
  SignatureAlgorithms certSigAlgs = null;
  /**
   * Leaf of the chain sent to the server; the class of its public key decides which signature type
   * the CertificateVerify must use.
   */
  X509Certificate localCertificate = null;
  /**
   * True once a ServerKeyExchange was parsed in this handshake and reset on every ServerHello; it
   * decides whether a K_RSA_EXPORT suite uses the certificate key or the temporary key.
   */
  private boolean keyExchangeReceived;
  /**
   * When true, the server's certificate fingerprint is compared with the one already stored on the
   * connection instead of being stored. The renegotiation_info extension then carries the
   * connection's renegotiation data and is checked against it.
   */
  private boolean verifyFingerprint;
  /**
   * Holds the extensions of the ClientHello built in createClientHello; serverHello and
   * checkSigAlgorithms compare the server's answer against it.
   */
  private HelloExtensions serverExtensions;
  /**
   * Filled once in the static block and read only by position, so entries must keep their order;
   * some entries also serve as keys into tasks, which lets processTasks find a task queued
   * elsewhere.
   */
  private static final String[] STRINGS;

  static {
    // 13 rows of 8 give 104 entries; the highest index read anywhere is 103.
    String[] encoded = {
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
    };
    STRINGS = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      // Every entry goes through the same five masks, so entry n is restored independently of the
      // others.
      STRINGS[index] = decode(encoded[index], 10, 84, 75, 1, 67);
    }
  }

  /*
   * Reverses the XOR masking of a stored string; character n is masked
   * with the mask at position n % 5.
   */
  private static String decode(String encoded, int mask0, int mask1, int mask2,
      int mask3, int mask4) {
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int mask;
      // The mask cycles with the character position, e.g. character 7 uses mask2 because 7 % 5 =
      // 2, and character 10 uses mask0 again.
      switch (index % 5) {
        case 0:
          mask = mask0;
          break;
        case 1:
          mask = mask1;
          break;
        case 2:
          mask = mask2;
          break;
        case 3:
          mask = mask3;
          break;
        default:
          mask = mask4;
          break;
      }
      // XOR with the same mask is its own inverse, so masking a result again gives back the stored
      // form.
      chars[index] = (char) (chars[index] ^ mask);
      index++;
    }
    // Interning makes equal results share one String instance.
    return new String(chars).intern();
  }

  /**
   * The verify flag is kept for the fingerprint and renegotiation checks made later in
   * serverHello, processServerCertificate and createClientHello.
   */
  ClientHandshaker(SSLContextImpl sslContext, SSLConnection connection, HandshakeRequest request, boolean verify) {
    super(sslContext, connection, request, true, true);
    verifyFingerprint = verify;
  }

  /*
   * This routine handles all the server side handshake messages, one at a time.
   * Given the message type (and in some cases the pending cipher spec) it
   * parses the type-specific message.  Then it calls a function that handles
   * that specific message.
   *
   * It updates the state machine so that when this routine returns, a
   * handshake message has been successfully handled.
   */
  @Override
  void handleHandshakeMessage(byte type, int msgLen) throws IOException {
    // handshakeState holds the highest message type handled so far. A message with an equal or
    // lower type is out of order or a repeat; for example, a Certificate (11) after
    // ServerHelloDone (14) fails because 14 >= 11. HelloRequest (0) is exempt.
    if (handshakeState >= type && type != 0) // HelloRequest can always arrive
      throw new SSLProtocolException(STRINGS[17] + type);
    // The type codes are the TLS handshake types: 0 hello_request, 2 server_hello, 11 certificate,
    // 12 server_key_exchange, 13 certificate_request, 14 server_hello_done, 20 finished.
    switch (type) {
      case 0:
        handleHelloRequest(new HelloRequestMessage(input));
        break;
      case 2:
        serverHello(new ServerHelloMessage(input, msgLen));
        break;
      case 11:
        // Anonymous suites have no server certificate, so receiving one is fatal with alert 10,
        // unexpected_message.
        if (keyExchange == CipherSuite.KeyExchange.K_DH_ANON || keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON) {
          conn.fatal((byte) 10, STRINGS[15]);
        }
        /*
         * Server's own certificate(s); we need its public key for the key
         * exchange messages that follow.
         */
        if (asyncMode) {
          // In asyncMode the trust check runs later in a ServerCertVerifyTask. The chain and the
          // leaf key are still recorded now, because the ServerKeyExchange handling that follows
          // needs serverPublicKey.
          CertificateMessage cm = new CertificateMessage(input);
          X509Certificate[] certs = cm.getCertificates();
          if (debug != null) {
            if (Debug.isOn(STRINGS[0]))
              cm.print(System.out);
          }
          // An empty chain is fatal with alert 42, bad_certificate, before certs[0] is used below.
          if (certs.length == 0) {
            conn.fatal((byte) 42, STRINGS[13]);
          }

          // 771 is the TLS 1.2 version value 0x0303 (3 * 256 + 3). Only in TLS 1.2 must every
          // certificate be signed with a scheme offered in the ClientHello.
          if (protocolVersion.value == 771) {
            if (! checkSigAlgorithms(certs)) {
              conn.fatal((byte) 42, STRINGS[11]);
            }
          }

          // Stored under STRINGS[9]; processTasks waits for this key before sending the client's
          // messages.
          ServerCertVerifyTask certTask = new ServerCertVerifyTask(certs);
          tasks.put(STRINGS[9], certTask);
          // The fingerprint is a digest of the encoded leaf certificate. A first handshake stores
          // it on the connection; with verifyFingerprint set, a missing stored value or a
          // different digest is fatal with alert 40, handshake_failure.
          if (trackServerCertificate) {
            MessageDigest md = HandshakeUtil.getFingerprintDigest();
            byte[] digest = null;
            try {
              // If encoding fails the handshake is aborted, and digest stays null.
              digest = md.digest(certs[0].getEncoded());
            } catch (CertificateEncodingException e) {
              conn.fatal((byte) 40, STRINGS[18]);
            }
            if (verifyFingerprint) {
              if (conn.getServerCertFingerprint() == null ||
                  !MessageDigest.isEqual(conn.getServerCertFingerprint(), digest)) {
                conn.fatal((byte) 40, STRINGS[16]);
              }
            } else {
              conn.setServerCertFingerprint(digest);
            }
          }
          session.setPeerCertificates(certs);
          // cache server certificate's public key
          serverPublicKey = certs[0].getPublicKey();

          if (Debug.isOn(STRINGS[14]))
            Debug.println(Debug.traceComponent, STRINGS[12]);
        } else {
          // The synchronous path runs the trust manager inline; processServerCertificate also
          // records the peer chain, which the next line reads back.
          processServerCertificate(new CertificateMessage(input));
          // cache server certificate's public key
          serverPublicKey = session.getPeerCertificates()[0].getPublicKey();
        }
        break;
      case 12:
        // Set before the message is parsed, so a K_RSA_EXPORT key exchange later uses
        // ephemeralPublicKey even though the flag is raised early.
        keyExchangeReceived = true;
        // Parse the server key exchange message for the negotiated
        // key exchange algorithm.
        switch (keyExchange) {
          case K_RSA:
          case K_RSA_EXPORT:
            try {
              // For RSA the message carries a temporary key. processRsaKeyExchange checks it
              // against the certificate key and both randoms, and any GeneralSecurityException
              // becomes an SSLException.
              processRsaKeyExchange(new ClientKeyExchangeRsaMessage(input, serverPublicKey));
            } catch (GeneralSecurityException e) {
              throwSSLException(STRINGS[10], e);
            }
            break;
          case K_DH_ANON:
            // Server gave DH parameters with no signature.
            try {
              // Anonymous DH: no server key is passed, so the parameters arrive unsigned.
              processDhKeyExchange(new DhKeyExchangeMessage(input, protocolVersion, cipherSuite.exportable));
            } catch (GeneralSecurityException e) {
              throwSSLException(STRINGS[10], e);
            }
            break;
          case K_DHE_DSS:
          case K_DHE_RSA:
            try {
              // Signed DH parameters are checked against the certificate key over both randoms,
              // using only the signature algorithms the client offered.
              processDhKeyExchange(new DhKeyExchangeMessage(input, serverPublicKey, clientRandom.randomBytes,
                  serverRandom.randomBytes, msgLen, localSignatureAlgorithms, protocolVersion,
                  cipherSuite.exportable));
            } catch (GeneralSecurityException e) {
              throwSSLException(STRINGS[10], e);
            }
            break;
          case K_ECDHE_ECDSA:
          case K_ECDHE_RSA:
          case K_ECDH_ANON:
            try {
              // K_ECDH_ANON shares this path, so the message is parsed with the key that was
              // cached; for an anonymous suite no Certificate was accepted, so that key may still
              // be null.
              processEcdhKeyExchange(new EcdhKeyExchangeMessage(input, serverPublicKey, clientRandom.randomBytes,
                  serverRandom.randomBytes, localSignatureAlgorithms, protocolVersion));
            } catch (GeneralSecurityException e) {
              throwSSLException(STRINGS[10], e);
            }
            break;
          // Static ECDH suites take the server key from the certificate, so any ServerKeyExchange
          // for them is a protocol error; Kerberos suites are refused the same way.
          case K_ECDH_ECDSA:
          case K_ECDH_RSA:
            throw new SSLProtocolException(STRINGS[8] + keyExchange);
          case K_KRB5:
          case K_KRB5_EXPORT:
            throw new SSLProtocolException(STRINGS[7]);
          default:
            throw new SSLProtocolException(STRINGS[6] + keyExchange);
        }
        break;
      case 13:
        // A certificate request is not allowed with an anonymous suite.
        if (keyExchange == CipherSuite.KeyExchange.K_DH_ANON || keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON) {
          throw new SSLHandshakeException(STRINGS[5]);
        }
        /*
         * The server is requesting a certificate from us. Parse the request and
         * keep it for choosing the certificate chain later on.
         */
        certificateRequest = new CertificateRequestMessage(input, protocolVersion);
        certSigAlgs = certificateRequest.signatureAlgorithms;
        // The requested list is first kept as received and then narrowed; the narrowed list is
        // used later for the CertificateVerify.
        certSigAlgs = HandshakeUtil.restrictSignatureAlgorithms(certSigAlgs);
        if (debug != null) {
          if (Debug.isOn(STRINGS[0]))
            certificateRequest.print(System.out);
        }
        break;
      case 14:
        processServerHelloDone(new ServerHelloDoneMessage(input));
        break;
      case 20:
        // verifies the server's Finished message
        processFinished(new FinishedMessage(protocolVersion, input, cipherSuite));
        break;
      default:
        throw new SSLProtocolException(STRINGS[4] + type);
    }

    // The state only rises. After a resumed ServerHello it stays at 19 because 19 > 2, so only
    // Finished (20) is accepted next.
    if (handshakeState < type)
      handshakeState = type;
  }

  /*
   * HelloRequest is used to initiate new handshaking.
   */
  private void handleHelloRequest(HelloRequestMessage rMsg) throws IOException {
    if (debug != null) {
      if (Debug.isOn(STRINGS[0]))
        rMsg.print(System.out);
    }

    /* re-negotiate if we aren't already negotiating */
    if (handshakeState < 1)
      restartHandshake();
    // else it's ignored
  }

  private void serverHello(ServerHelloMessage serverHello) throws IOException {
    // Clear this on each Server Hello
    keyExchangeReceived = false;

    if (debug != null) {
      if (Debug.isOn(STRINGS[0]))
        serverHello.print(System.out);
    }

    /*
     * Apart from renegotiation_info, every extension in the server hello
     * must answer one that was sent in the client hello.
     */
    if (serverHello.protocolVersion.value == 771) {
      HelloExtensions helloExtensions = serverHello.extensions;
      if ((helloExtensions != null)) {
        List<HelloExtension> hs = helloExtensions.list();
        if ((hs != null)) {
          for (HelloExtension hr : hs) {
            if (hr.type.equals(ExtensionType.RENEGOTIATION_INFO)) {
              if (debug != null && Debug.isOn(STRINGS[0]))
                debug.println(STRINGS[31]);
              continue;
            }
            // the client hello carried no extensions
            if ((serverExtensions == null) ||
                serverExtensions.list().isEmpty()) {
              conn.fatal((byte) 110, STRINGS[28]);
              continue;
            }
            if (serverExtensions.get(hr.type) == null) {
              conn.fatal((byte) 110, STRINGS[30]);
              continue;
            }
            // the server may not echo this extension
            if (hr.type.equals(ExtensionType.SIGNATURE_ALGORITHMS)) {
              conn.fatal((byte) 110, STRINGS[25]);
            }
          }
        }
      }
    }
    else {
      // For other versions only the two LEGACY_PERMITTED types and renegotiation_info may appear;
      // any other type is fatal with alert 110.
      HelloExtensions helloExtensions = serverHello.extensions;
      for (HelloExtension hr : helloExtensions.list()) {
        ExtensionType type = hr.type;
        if ((type != ExtensionType.LEGACY_PERMITTED) && (type != ExtensionType.LEGACY_PERMITTED_ALT)
            && (type != ExtensionType.RENEGOTIATION_INFO)) {
          conn.fatal((byte) 110, STRINGS[35] + type);
        }
      }
    }

    /*
     * Verify if server is trusted when anonymous DH was used
     */
    if (serverHello.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_DH_ANON) {
      X509TrustManager manager = sslContext.getTrustManager();

      /*
       * The default trust manager cannot be used with an anonymous suite.
       */
      if (manager instanceof DefaultTrustManager) {
        throw new SSLHandshakeException(STRINGS[38] + serverHello.cipherSuite);
      }

      // the trust manager is only given the key exchange name
      String nullAuthType = serverHello.cipherSuite.keyExchange.name;

      // Both IllegalArgumentException and CertificateException become the same
      // SSLHandshakeException, naming the manager class and the suite.
      if (!asyncMode) {
        try {
          manager.checkServerTrusted(null, nullAuthType);
        } catch (IllegalArgumentException verifyException) {
          throw new SSLHandshakeException(STRINGS[40] +
              manager.getClass().getName() + STRINGS[42] + serverHello.cipherSuite);
        } catch (CertificateException verifyException) {
          throw new SSLHandshakeException(STRINGS[40] +
              manager.getClass().getName() + STRINGS[42] + serverHello.cipherSuite);
        }
      } else {
        // In asyncMode the same null-chain check is queued with the auth type already set, so
        // ServerCertVerifyTask does not work it out again.
        ServerCertVerifyTask certTask = new ServerCertVerifyTask(null);
        certTask.setAuthType(nullAuthType);
        tasks.put(STRINGS[45], certTask);
        if (Debug.isOn(STRINGS[14]))
          Debug.println(Debug.traceComponent, STRINGS[20]);
      }

      // With no certificate there is nothing to fingerprint. A first handshake records null, and a
      // later verifying handshake fails if a fingerprint had been recorded before.
      if (trackServerCertificate) {
        if (verifyFingerprint) {
          if (conn.getServerCertFingerprint() != null) {
            conn.fatal((byte) 40, STRINGS[22]);
          }
        } else {
          conn.setServerCertFingerprint(null);
        }
      }
    }

    /*
     * The protocol version selected by the server must be one we enabled.
     */
    ProtocolVersion selectedProto = serverHello.protocolVersion;
    // The version is fixed before the suite checks, because later steps, such as the version
    // comparisons in the renegotiation branch, read this.protocolVersion.
    if (!enabledProtocols.contains(selectedProto)) {
      throw new SSLHandshakeException(STRINGS[24] + selectedProto);
    }
    setProtocolVersion(selectedProto);

    /*
     * Remember the server random.
     */
    serverRandom = serverHello.random;

    /*
     * Copy and verify the cipher suite selected by the server. If it wasn't
     * something we offered, it's an error.
     */
    if (!isEnabledSuite(serverHello.cipherSuite)) {
      conn.fatal((byte) 47, STRINGS[29] + cipherSuite);
    }
    setCipherSuite(serverHello.cipherSuite);

    // Any nonzero flags value is refused with illegal_parameter.
    if (serverHello.flags != 0) {
      conn.fatal((byte) 47, STRINGS[33] + serverHello.flags);
    }

    /*
     * Verify if server supports secure renegotiation
     */
    if (!verifyFingerprint) {
      boolean serverSupportsNSRI = checkRenegotiationInfo(serverHello);
      conn.setSecureRenegotiation(serverSupportsNSRI);
      if (!serverSupportsNSRI) {
        if (secureRenegotiationMode == 1 ||
            secureRenegotiationMode == 3) {
          conn.fatal((byte) 40, STRINGS[37]);
        } else if (debug != null && Debug.isOn(STRINGS[0])) {
          System.out.println(STRINGS[39]);
        }
      }
    } else {
      // check the renegotiation_info extension
      if (conn.isSecureRenegotiation()) {
        verifyRenegotiationInfo((HandshakeMessage) serverHello);
      } else {
        if (legacyRenegotiationMode == 1) {
          if (serverHello.extensions.get(ExtensionType.RENEGOTIATION_INFO) != null) {
            conn.fatal((byte) 40, STRINGS[41]);
          }

          if (debug != null && Debug.isOn(STRINGS[0])) {
            System.out.println(STRINGS[44]);
          }
        } else {
          if (debug != null && Debug.isOn(STRINGS[0])) {
            System.out.println(STRINGS[19]);
          }

          // For TLS 1.0 and later the no_renegotiation warning (100) goes out before the fatal
          // handshake_failure; SSLv3 gets only the fatal alert.
          if (this.protocolVersion.value >= ProtocolVersion.TLS_V1.value) {
            conn.warning((byte) 100);
            conn.fatal((byte) 40, STRINGS[34]);
          } else {
            conn.fatal((byte) 40, STRINGS[34]);
          }
        }
      }
    }

    // session is non-null only if createClientHello offered a cached session; an equal session ID
    // means the server accepted resumption, and its suite and version must match the cached ones.
    if ((session != null)) {
      if (session.getSessionId().equals(serverHello.sessionId)) {
        /*
         * The server is really resuming this session ID.
         */
        CipherSuite sessionSuite = session.getSuite();
        if (cipherSuite != sessionSuite)
          throw new SSLProtocolException(STRINGS[43]);
        ProtocolVersion ver = session.getProtocolVersion();

        if (this.protocolVersion != ver)
          throw new SSLProtocolException(STRINGS[46]);
        resumingSession = true;

        // State 19 skips Certificate through ServerHelloDone: handleHandshakeMessage rejects every
        // type up to 19, so only Finished is accepted next.
        handshakeState = 19;
        // In asyncMode, keys are derived from the cached master secret by a task under
        // STRINGS[21]; asyncState 19 makes processTasks check that task.
        if (asyncMode) {
          Handshaker.KeyDerivationTask keyDeriv = new Handshaker.KeyDerivationTask(session.getMasterSecret());
          tasks.put(STRINGS[21], keyDeriv);
          asyncState = 19;
          if (Debug.isOn(STRINGS[14]))
            Debug.println(Debug.traceComponent, STRINGS[23]);
        } else {
          calculateConnectionKeys(session.getMasterSecret());
        }

        if (debug != null && Debug.isOn(STRINGS[26]))
          System.out.println(STRINGS[27] + session);
        return;
      } else {
        // we were trying to resume, but it didn't work.
        session = null;

        if (!enableNewSession) {
          throw new SSLException(STRINGS[32]);
        }
      }
    }
    /*
     * Start a new session.
     */
    session = new SSLSessionImpl(this.protocolVersion, cipherSuite,
        getPeerHostName(),
        serverHello.sessionId, // session ID
        conn.getPeerHost(),
        conn.getPeerPort());
    if (debug != null) {
      if (Debug.isOn(STRINGS[0]))
        System.out.println(STRINGS[36] + cipherSuite);
    }
  }

  private void processRsaKeyExchange(ClientKeyExchangeRsaMessage mesg)
      throws IOException, GeneralSecurityException {
    if (debug != null) {
      if (Debug.isOn(STRINGS[0]))
        mesg.print(System.out);
    }
    // The temporary RSA key must carry a valid signature by the certificate key over both randoms;
    // only then is it kept for K_RSA_EXPORT.
    if (!mesg.verify(serverPublicKey, clientRandom, serverRandom)) {
      conn.fatal((byte) 40, STRINGS[80]);
    }
    ephemeralPublicKey = mesg.getPublicKey();
  }

  private void processDhKeyExchange(DhKeyExchangeMessage mesg)
      throws IOException {
    if (debug != null) {
      if (Debug.isOn(STRINGS[0]))
        mesg.print(System.out);
    }

    // The server's value is kept for computeSecret. The client's own key pair over the same
    // modulus and base is made now, or later by a DhKeyGenTask under STRINGS[75].
    serverDhValue = mesg.getServerPublicValue();
    if (asyncMode) {
      DhKeyGenTask keyGenTask = new DhKeyGenTask(mesg.getModulus(), mesg.getBase());
      tasks.put(STRINGS[75], keyGenTask);
      if (Debug.isOn(STRINGS[14]))
        Debug.println(Debug.traceComponent, STRINGS[74]);
    } else {
      dhKeyAgreement = new DhKeyAgreement(mesg.getModulus(), mesg.getBase(), sslContext.getSecureRandom());
    }
  }

  private void processEcdhKeyExchange(EcdhKeyExchangeMessage mesg)
      throws IOException {
    if (debug != null) {
      if (Debug.isOn(STRINGS[0]))
        mesg.print(System.out);
    }

    // The server's ephemeral EC key is kept for computeSecret, and the client's key pair is
    // generated on the same curve parameters.
    ECPublicKey ecPublicKey = mesg.getPublicKey();
    ephemeralPublicKey = ecPublicKey;
    if (asyncMode) {
      EcKeyGenTask keyGenTask = new EcKeyGenTask(ecPublicKey.getParams(),
          sslContext.getSecureRandom());
      tasks.put(STRINGS[82], keyGenTask);
      if (Debug.isOn(STRINGS[14]))
        Debug.println(Debug.traceComponent, STRINGS[81]);
    } else {
      ecdhKeyAgreement = new EcdhKeyAgreement(ecPublicKey.getParams(), sslContext.getSecureRandom());
    }
  }

  private void processServerHelloDone(ServerHelloDoneMessage mesg)
      throws IOException {
    if (debug != null) {
      if (Debug.isOn(STRINGS[0]))
        mesg.print(System.out);
    }

    input.digestNow();

    PrivateKey privateKey = null;
    ArrayList<String> keyTypeList = null;
    // The whole client certificate step runs only when the server asked for one.
    if (certificateRequest != null) {
      X509ExtendedKeyManager keyManager = sslContext.getKeyManager();
      if (debug != null) {
        if (Debug.isOn(STRINGS[0]))
          System.out.println(STRINGS[65] + keyManager.getClass().getName());
      }

      // Decode the key types we can send back
      keyTypeList = new ArrayList<String>(4);
      for (int i = 0; i < certificateRequest.certTypes.length; i++) {
        String keyType;
        switch (certificateRequest.certTypes[i]) {
          case 1:
            keyType = STRINGS[64];
            break;
          case 2:
            keyType = STRINGS[63];
            break;
          case 64:
            keyType = null;
            break;
          default:
            keyType = null;
            // Others we don't understand are not requested
        }

        if (keyType != null && !keyTypeList.contains(keyType)) {
          keyTypeList.add(keyType);
        }
      }

      String chosenAlias = null;
      int keyTypeCount = keyTypeList.size();
      // With no key type no alias is chosen, so the synchronous path falls through to an empty
      // Certificate or, on SSLv3, a no_certificate warning.
      if (keyTypeCount != 0) {
        String[] keyTypes = keyTypeList.toArray(new String[keyTypeCount]);
        if (asyncMode) {
          // create the chooser task
          ClientCertChooserTask certTask = null;
          // If building the chooser task fails, the error is only logged and no chooser task is
          // queued.
          try {
            certTask = new ClientCertChooserTask(keyTypes,
                certificateRequest.getIssuers());
          } catch (java.io.IOException ioe) {
            if (Debug.isOn(STRINGS[14])) {
              Debug.print(Debug.traceComponent, ioe.toString());
              ioe.printStackTrace();
            }
          }
          if (certTask != null) {
            tasks.put(STRINGS[62], certTask);
          }
        } else {
          // choose a proper certificate
          chosenAlias = keyManager.chooseClientAlias(keyTypes,
              certificateRequest.getIssuers(), null);
        }
      }

      CertificateMessage mesgCert = null;
      if (!asyncMode) {
        if (chosenAlias != null) {
          X509Certificate[] certChain =
            keyManager.getCertificateChain(chosenAlias);
          // A null or empty chain is treated as having no certificate.
          if (certChain != null && certChain.length != 0) {
            // retrieve certificates of our choice
            localCertificate = certChain[0];

            PublicKey publicKey = certChain[0].getPublicKey();
            // For an EC key on a curve EcCurves does not support, publicKey is cleared, so this
            // chain is not sent.
            if (publicKey instanceof ECPublicKey) {
              ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
              ECParameterSpec params = ecPublicKey.getParams();
              int ecType = EcCurves.getCurveId(params);
              if (! EcCurves.isSupported(ecType)) {
                publicKey = null;
              }

              // check signature algorithm of the selected certificate
              boolean matched = false;
              // The loop sets matched when a type 66 meets a name containing STRINGS[61], or a
              // type 65 meets one containing STRINGS[64]. It also stops early at a type 64 when
              // the name contains STRINGS[61]. The result only affects debug output.
              String sigAlgName = certChain[0].getSigAlgName().toUpperCase();
              for (int i = 0; i < certificateRequest.certTypes.length
                  && (certificateRequest.certTypes[i] != 64 || !sigAlgName.contains(STRINGS[61])); i++) {
                if ((certificateRequest.certTypes[i] == 66) && (sigAlgName.contains(STRINGS[61]))) {
                  matched = true;
                  break;
                }
                if ((certificateRequest.certTypes[i] == 65) && (sigAlgName.contains(STRINGS[64]))) {
                  matched = true;
                  break;
                }
              }

              if (matched && (debug != null)) {
                if (Debug.isOn(STRINGS[0]))
                  System.out.println(STRINGS[60]);
              }
            }

            // private key of the selected certificate
            if (publicKey != null) {
              mesgCert = new CertificateMessage(certChain);
              privateKey = keyManager.getPrivateKey(chosenAlias);
              session.setLocalPrivateKey(privateKey);
              session.setLocalCertificates(certChain);
            }
          }
        }

        // With no usable chain, TLS 1.0 and later send an empty Certificate message, while SSLv3
        // sends the no_certificate warning (41) instead.
        if (mesgCert == null) {
          if (protocolVersion.value >= ProtocolVersion.TLS_V1.value) {
            mesgCert = new CertificateMessage(new X509Certificate[0]);
          } else {
            // SSLv3
            conn.warning((byte) 41);
          }
        }

        if (mesgCert != null) {
          if (debug != null) {
            if (Debug.isOn(STRINGS[0]))
              mesgCert.print(System.out);
          }
          mesgCert.send(output);
        }
      }
    }

    // In asyncMode the KeyExchangeTask is created now; its constructor builds any RSA message.
    // asyncState 14 makes processTasks wait for every task, and the early return leaves Finished
    // to processTasks state 15.
    if (asyncMode) {
      // create the key exchange task
      KeyExchangeTask kTask = new KeyExchangeTask();
      tasks.put(STRINGS[58], kTask);
      asyncState = 14;
      if (Debug.isOn(STRINGS[14]))
        Debug.println(Debug.traceComponent, STRINGS[56]);
      // Will do key derivation during task run.
      return;
    } else {
      /*
       * Send the key exchange message out.
       */
      HandshakeMessage clientKeyExchange;
      switch (keyExchange) {
        default:
          throw new RuntimeException(STRINGS[49] + keyExchange);
        case K_RSA:
        case K_RSA_EXPORT:
        /*
         * Generate a random premaster secret, encrypt it, and send it off.
         */
          PublicKey publicKey;
          // K_RSA always encrypts to the certificate key. K_RSA_EXPORT uses the temporary key only
          // if a ServerKeyExchange arrived, e.g. an export suite with no ServerKeyExchange still
          // uses the certificate key.
          if (! keyExchangeReceived || keyExchange == CipherSuite.KeyExchange.K_RSA) {
            publicKey = serverPublicKey; // cached server public key
          } else {
            publicKey = ephemeralPublicKey; // server public key received
            // in server key exchange message
          }
          clientKeyExchange = new RsaClientKeyExchange(protocolVersion, enabledProtocols.maxVersion,
              sslContext.getSecureRandom(), publicKey);
          break;
        case K_DHE_DSS:
        case K_DHE_RSA:
        case K_DH_ANON:
          // A null agreement means no DH ServerKeyExchange was handled, so there is no server
          // value to combine with.
          if (dhKeyAgreement == null)
            throw new SSLProtocolException(STRINGS[54]);
          clientKeyExchange = new DhClientKeyExchange(dhKeyAgreement.getPublicValue());
          break;
        case K_ECDHE_ECDSA:
        case K_ECDHE_RSA:
        case K_ECDH_ANON:
          if (ecdhKeyAgreement == null)
            throw new SSLProtocolException(STRINGS[52]);
          clientKeyExchange = new EcdhClientKeyExchange(ecdhKeyAgreement.getPublicKey());
          break;
        case K_DH_RSA:
        case K_DH_DSS:
          clientKeyExchange = new DhClientKeyExchange();
          break;
        case K_ECDH_ECDSA:
        case K_ECDH_RSA:
          // For static ECDH the client key pair is generated on the curve of the server's
          // certificate key, which must be present and an EC key.
          if (serverPublicKey == null)
            throw new SSLProtocolException(STRINGS[51]);
          if (! (serverPublicKey instanceof ECPublicKey))
            throw new SSLProtocolException(STRINGS[50]);
          ECParameterSpec serverParams =
            ((ECPublicKey) serverPublicKey).getParams();
          // generate key pair using the specified EC parameters.
          ecdhKeyAgreement = new EcdhKeyAgreement(serverParams, sslContext.getSecureRandom());
          clientKeyExchange = new EcdhClientKeyExchange(ecdhKeyAgreement.getPublicKey());
          break;
      }
      if (debug != null) {
        if (Debug.isOn(STRINGS[0]))
          clientKeyExchange.print(System.out);
      }
      // The message is sent and hashed before any CertificateVerify is made, because that
      // signature covers the handshake hash including this message.
      clientKeyExchange.send(output);
      output.doHashes();
      output.flush();
      SecretKey pms;
      switch (keyExchange) {
        case K_RSA:
        case K_RSA_EXPORT:
          // For RSA the premaster secret is the random value that RsaClientKeyExchange encrypted;
          // for DH and ECDH it is computed from the two key pairs.
          pms = ((RsaClientKeyExchange) clientKeyExchange).preMasterSecret;
          break;
        case K_DHE_DSS:
        case K_DHE_RSA:
        case K_DH_ANON:
          pms = dhKeyAgreement.computeSecret(serverDhValue, true);
          break;
        case K_ECDHE_ECDSA:
        case K_ECDHE_RSA:
        case K_ECDH_ANON:
          pms = ecdhKeyAgreement.computeSecret(ephemeralPublicKey);
          break;
        case K_ECDH_ECDSA:
        case K_ECDH_RSA:
          pms = ecdhKeyAgreement.computeSecret(serverPublicKey);
          break;
        default:
          throw new IOException(STRINGS[59] + keyExchange);
      }
      // This runs before CertificateVerify and Finished, which both use the session's master
      // secret.
      calculateKeys(pms, null);

      // Send the optional CertificateVerify message
      if (privateKey != null) {
        CertificateVerifyMessage verifyCert = null;
        try {
          // In TLS 1.2 the key class gives the signature type: RSA 1, DSA 2, EC 3. The first
          // requested scheme whose second byte equals it is used; e.g. {4, 1}, sha256 with rsa, is
          // picked for an RSA key.
          if (protocolVersion.value >= 771) {
            PublicKey localPublicKey = localCertificate.getPublicKey();
            int sigType = 0;
            if (localPublicKey instanceof RSAPublicKey) {
              sigType = 1;
            } else if (localPublicKey instanceof DSAPublicKey) {
              sigType = 2;
            } else if (localPublicKey instanceof ECPublicKey) {
              sigType = 3;
            } else {
              throw new GeneralSecurityException(STRINGS[57]);
            }

            String schemeName = null;
            List<byte[]> sigAlgs = certSigAlgs.list();
            for (int j = 0; j < sigAlgs.size(); j++) {
              byte[] scheme = sigAlgs.get(j);
              if (scheme[1] == sigType) {
                schemeName = SignatureAlgorithms.nameOf(scheme);
                break;
              }
            }

            // No requested scheme fits the key type, so the CertificateVerify cannot be signed.
            if (schemeName == null) {
              throw new GeneralSecurityException(STRINGS[55]);
            }

            SignatureScheme localSigScheme = getSigAlgByName(schemeName);

            verifyCert = new CertificateVerifyMessage(protocolVersion, handshakeHash,
              privateKey, session.getMasterSecret(),
              sslContext.getSecureRandom(),
              localSigScheme);
          } else {
            // Before TLS 1.2 no signature scheme is passed.
            verifyCert = new CertificateVerifyMessage(protocolVersion, handshakeHash,
              privateKey, session.getMasterSecret(),
              sslContext.getSecureRandom(), null);
          }
        } catch (GeneralSecurityException gse) {
          // Any signing failure ends the handshake with handshake_failure, keeping the cause.
          conn.fatalWithCause((byte) 40, STRINGS[53], gse);
        }

        if (debug != null) {
          if (Debug.isOn(STRINGS[0]))
            verifyCert.print(System.out);
        }
        verifyCert.send(output);
        output.doHashes();
      }
    }
    // A full synchronous handshake always ends with the client's Finished; resumption sends it
    // from processFinished instead.
    sendFinished(false);
  }

  /*
   * Verify the server's Finished message.
   */
  private void processFinished(FinishedMessage mesg) throws IOException {
    if (debug != null) {
      if (Debug.isOn(STRINGS[0]) )
        mesg.print(System.out);
    }

    boolean verified = false;
    String cipher = "";
    // Both branches make the same check. The Finished verification passes 2 here, while
    // sendFinished builds its message with 1.
    if(this.protocolVersion.value !=  ProtocolVersion.TLS_V1_2.value) {
      verified = mesg.verify(handshakeHash, 2, session.getMasterSecret());
    } else {
      cipher = cipherSuite.prf.name;
      verified = mesg.verify(handshakeHash, 2, session.getMasterSecret());
    }
    
    // save server Finished message
    conn.setServerVerifyData(mesg.getVerifyData());
    
    if( !verified ) {
        conn.fatal((byte) 47, STRINGS[89]);
    }

    // When resuming, the server's Finished comes first, so the client replies with its own here
    // and asyncState 20 marks the handshake done.
    if (resumingSession) {
      input.digestNow();

      sendFinished(true);
      asyncState = 20;
    }

    /*
     * Record that the session was established or resumed.
     */
    session.setLastAccessedTime(System.currentTimeMillis());
    // Only a newly created session that is rejoinable goes into the client session cache; a
    // resumed one is already there.
    if (!resumingSession) {
      if (session.isRejoinable()) { // if it is cachable
        if (debug != null && Debug.isOn(STRINGS[26]))
          System.out.println(STRINGS[88]);
        ((SessionContextImpl)sslContext.engineGetClientSessionContext()).put(session);
      } else {
        if (debug != null && Debug.isOn(STRINGS[26]))
          System.out.println(STRINGS[87] + session);
      }
    }
  }

  private void sendFinished(boolean resumingSession) throws IOException {
    String cipher = "";
    FinishedMessage mesg = null;
    if(this.protocolVersion.value !=  ProtocolVersion.TLS_V1_2.value) {
      mesg = new FinishedMessage(this.protocolVersion, handshakeHash, 
        1, session.getMasterSecret(),
        session.getSuite());
    } else {
      cipher = cipherSuite.prf.name;
      mesg = new FinishedMessage(this.protocolVersion, handshakeHash, 
        1, session.getMasterSecret(), session.getSuite());
    }
    // We need to know verify_data in the finished message. Save it
    conn.setClientVerifyData(mesg.getVerifyData());
    
    sendChangeCipherAndFinish(mesg, resumingSession);
    // State 19 lets only the server's Finished (20) through next.
    handshakeState = 19;
  }

  /**
   * Create client hello message.
   */
  @Override
  HandshakeMessage createClientHello() throws SSLException {
    ClientHelloMessage mesg = new ClientHelloMessage(sslContext.getSecureRandom(), 
      protocolVersion, null, null);
    // Recorded now and again after renegotiation_info is added, because serverHello compares the
    // server's extensions against this set.
    serverExtensions = mesg.extensions;

    clientRandom = mesg.random;

    /*
     * Look up a cached session for this peer that may be resumed.
     */
    session = ((SessionContextImpl)sslContext.engineGetClientSessionContext()).get(conn.getPeerHost(), conn.getPeerPort());

    if (debug != null && Debug.isOn(STRINGS[26])) {
        if (session != null) {
          System.out.println(STRINGS[72] + session + (session.isRejoinable() ? "" : STRINGS[68]));
        } else {
          System.out.println(STRINGS[67]);
        }
    }

    // A session that may not be rejoined is never offered.
    if (session != null && !session.isRejoinable()) {
      session = null;
    }

    if (session != null) {
      // Check the suite and protocol, if they work, then reuse the session
      CipherSuite sessionSuite = session.getSuite();
      ProtocolVersion sessionVer = session.getProtocolVersion();
      // The cached suite and version must still be enabled; otherwise a new session is negotiated.
      if (!isEnabledSuite(sessionSuite)) {
        if (debug != null && Debug.isOn(STRINGS[26]))
          System.out.println(STRINGS[73]);

        session = null;
      }

      if (session != null && !enabledProtocols.contains(sessionVer)) {
        if (debug != null && Debug.isOn(STRINGS[26]))
          System.out.println(STRINGS[71]);

        session = null;
      }

      if (session != null) {
        if (debug != null) {
          if (Debug.isOn(STRINGS[0]) || Debug.isOn(STRINGS[26]))
            System.out.println(STRINGS[70] + session);
        }
        // Offering the cached ID and version asks the server to resume that session.
        mesg.sessionId = session.getSessionId();
        mesg.protocolVersion = sessionVer;
        setProtocolVersion(sessionVer);
      }

      // Without new sessions the cached one must be resumed
      if (!enableNewSession) {
        if (session == null) {
          throw new SSLException(STRINGS[69]);
        }

        // Include only the session suite
        mesg.setCipherSuites(new CipherSuiteList(sessionSuite));

        // A verifying handshake sends the connection's renegotiation data. Otherwise an empty
        // renegotiation_info is added unless RENEGOTIATION_SCSV is already in the suite list.
        if (verifyFingerprint) {
          mesg.extensions.add(new RenegotiationInfoExtension(conn.getRenegotiationData()));
        } else {
          if (!mesg.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)) {
            // Include an empty renegotiation_info extension
            mesg.extensions.add(RenegotiationInfoExtension.EMPTY);
          }
        }

        serverExtensions = mesg.extensions;

        return mesg;
      }
    }

    if (session == null) {
      if (!enableNewSession) {
        throw new SSLException(STRINGS[66]);
      }
      // With nothing to resume, the empty ID of nullSession is sent.
      mesg.sessionId = SSLSessionImpl.nullSession.getSessionId();
    }

    mesg.setCipherSuites(enabledCipherSuites);

    if (verifyFingerprint) {
      mesg.extensions.add(new RenegotiationInfoExtension(conn.getRenegotiationData()));
    } else {
      if (!mesg.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)) {
        // Include an empty renegotiation_info extension
        mesg.extensions.add(RenegotiationInfoExtension.EMPTY);
      }
    }
    serverExtensions = mesg.extensions;

    return mesg;
  }

  /*
   * Reports the given alert as a protocol failure.
   */
  @Override
  void fatalAlert(byte alertType) throws SSLProtocolException {
    // A received fatal alert is turned into an SSLProtocolException that carries the alert's
    // description.
    String message = Alerts.describe(alertType);

    if (debug != null) {
      if (Debug.isOn(STRINGS[0]))
        System.out.println(STRINGS[3] + message);
    }
    throw new SSLProtocolException(STRINGS[2] + message);
  }

  private void processServerCertificate(CertificateMessage mesg) throws IOException {
    if (debug != null) {
      if (Debug.isOn(STRINGS[0]))
        mesg.print(System.out);
    }

    X509Certificate[] peerCerts = mesg.getCertificates();
    // Checked before peerCerts[0] is used by the fingerprint step below.
    if (peerCerts.length == 0)
      conn.fatal((byte) 42, STRINGS[13]);

    if (protocolVersion.value == 771) {
      // The server chain must be signed with an offered signature scheme
      if (! checkSigAlgorithms(peerCerts)) {
        conn.fatal((byte) 42, STRINGS[11]);
      }
    }

    /*
     * Verify the certificate chain with the trust manager.
     */
    X509TrustManager manager = sslContext.getTrustManager();

    // create the certificate auth type
    String authType = null;

    try {
      // This runs when the Certificate arrives. keyExchangeReceived was reset by ServerHello and
      // ServerKeyExchange can only come later, so K_RSA_EXPORT is checked as K_RSA here.
      if (keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT && !keyExchangeReceived) {
        authType = CipherSuite.KeyExchange.K_RSA.name;
      } else {
        authType = keyExchange.name;
      }

      // An ExtendedTrustManager also gets the peer host and identification hostname. A plain
      // X509TrustManager cannot check a hostname, so one set here raises a RuntimeException.
      String hostName = conn.getIdentificationHostname();
      if (manager instanceof ExtendedTrustManager) {
        ExtendedTrustManager xtm =(ExtendedTrustManager)manager;
        // A copy is passed, so the manager works on its own array while the original chain is
        // stored in the session.
        xtm.checkServerTrustedForHost(peerCerts != null ? peerCerts.clone() : null,
            authType, conn.getPeerHost(), hostName);
      } else {
        if (hostName != null) {
          throw new RuntimeException(STRINGS[77]);
        } else {
          manager.checkServerTrusted(peerCerts != null ? peerCerts.clone() : peerCerts, authType);
        }
      }
    } catch (java.security.cert.CertificateException ce) {
      // The exception text picks the alert: STRINGS[78] or STRINGS[76] give 45,
      // certificate_expired; STRINGS[79] gives 44, certificate_revoked; anything else ends at 46,
      // certificate_unknown.
      String cMesg = ce.getMessage();
      if (cMesg != null) {
        if (cMesg.contains(STRINGS[78])
            || cMesg.contains(STRINGS[76])) {
          conn.fatalWithException((byte) 45, ce);
        }
        if (cMesg.contains(STRINGS[79])) {
          conn.fatalWithException((byte) 44, ce);
        }
      }

      conn.fatalWithException((byte) 46, ce);
    }

    // Same fingerprint rule as the asyncMode branch of handleHandshakeMessage: store on a first
    // handshake, compare on a verifying one.
    if (trackServerCertificate) {
      MessageDigest md = HandshakeUtil.getFingerprintDigest();
      byte[] digest = null;
      try {
        digest = md.digest(peerCerts[0].getEncoded());
      } catch (CertificateEncodingException e) {
        conn.fatal((byte) 40, STRINGS[18]);
      }
      if (verifyFingerprint) {
        if (conn.getServerCertFingerprint() == null ||
            !MessageDigest.isEqual(conn.getServerCertFingerprint(), digest)) {
          conn.fatal((byte) 40, STRINGS[16]);
        }
      } else {
        conn.setServerCertFingerprint(digest);
      }
    }

    session.setPeerCertificates(peerCerts);
  }

  /*
   * Returns true when the server hello carries an empty renegotiation_info
   * extension; a non-empty one is a fatal error.
   */
  private boolean checkRenegotiationInfo(ServerHelloMessage serverHello) throws IOException {
    boolean serverSupportsNSRI = false;

    RenegotiationInfoExtension renegotiationInfo =
      (RenegotiationInfoExtension) serverHello.extensions.get(ExtensionType.RENEGOTIATION_INFO);
    // No extension means the server has no secure renegotiation support, and that is not an error
    // here.
    if (renegotiationInfo == null) {
      return serverSupportsNSRI;
    }
    if (renegotiationInfo.dataLength == 0) {
      serverSupportsNSRI = true;
    } else {
      if (debug != null && Debug.isOn(STRINGS[0]))
        System.out.println(STRINGS[1]);
      conn.fatal((byte) 40, STRINGS[1]);
    }

    return serverSupportsNSRI;
  }

  @Override
  ProtoSSLEngineResult.Status processTasks() throws IOException {
    // asyncState 14 sends Certificate and ClientKeyExchange once the tasks finish, 16 sends
    // CertificateVerify and 15 sends Finished. 19 is a resumption waiting for key derivation, and
    // 20 is done.
    switch (asyncState) {
      case 14:
        // Five task keys are checked: certificate verify, DH key generation, EC key generation,
        // certificate chooser and anonymous verify. Which of them were queued depends on the
        // suite.
        if (isTaskDone(STRINGS[9])
            && isTaskDone(STRINGS[75])
            && isTaskDone(STRINGS[82])
            && isTaskDone(STRINGS[62])
            && isTaskDone(STRINGS[45])) {
          CertificateMessage clientCert = null; // cert to send to server
          if (certificateRequest != null) {
            ClientCertChooserTask certTask = (ClientCertChooserTask)
                tasks.get(STRINGS[62]);

            // The chooser found no chain, so the same fallback applies as in the synchronous path:
            // an empty Certificate for TLS, no_certificate for SSLv3.
            X509Certificate[] certChain = certTask == null ? null : certTask.getCertChain();
            if (certChain != null) {
              clientCert = new CertificateMessage(certChain);
              session.setLocalCertificates(certChain);
            } else {
              if (protocolVersion.value >= ProtocolVersion.TLS_V1.value) {
                clientCert = new CertificateMessage(new X509Certificate[0]);
              } else {
                // TLS must send cert message with 0 length for no_certificate
                // alert, for SSL we send a no_certificate alert.
                conn.warning((byte) 41);
              }
            }
          }

          HandshakeMessage keyExMsg = null;
          switch (keyExchange) {
            case K_RSA_EXPORT:
            case K_RSA:
              // The RSA message was built in the KeyExchangeTask constructor, so its premaster
              // secret matches the one the task uses.
              keyExMsg = ((KeyExchangeTask) (tasks.get(STRINGS[58]))).getMessage();
              break;
            case K_DHE_DSS:
            case K_DHE_RSA:
            case K_DH_ANON:
              DhKeyGenTask dhKeyTask = (DhKeyGenTask) (tasks.get(STRINGS[75]));
              // dhKeyAgreement was set by DhKeyGenTask; the isTaskDone checks above ensure it has
              // run.
              keyExMsg = new DhClientKeyExchange(dhKeyAgreement.getPublicValue());
              break;
            case K_DH_RSA:
            case K_DH_DSS:
              keyExMsg = new DhClientKeyExchange();
              break;
            case K_ECDHE_ECDSA:
            case K_ECDHE_RSA:
            case K_ECDH_ANON:
            case K_ECDH_ECDSA:
            case K_ECDH_RSA:
              EcKeyGenTask ecKeyTask = (EcKeyGenTask) (tasks.get(STRINGS[82]));
              // For static ECDH the agreement comes from the KeyExchangeTask constructor, for
              // ECDHE from EcKeyGenTask.
              keyExMsg = new EcdhClientKeyExchange(ecdhKeyAgreement.getPublicKey());
              break;
            default:
              throw new RuntimeException(STRINGS[49] + keyExchange);
          }

          // Certificate must go out before ClientKeyExchange, and both are hashed together by
          // doHashes.
          if (clientCert != null) {
            if (debug != null) {
              if (Debug.isOn(STRINGS[0]))
                clientCert.print(System.out);
            }
            clientCert.send(output);
          }

          if (debug != null) {
            if (Debug.isOn(STRINGS[0]))
              keyExMsg.print(System.out);
          }
          keyExMsg.send(output);

          output.doHashes();
          output.flush();
          asyncState = 16;

          return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        } else {
          return ProtoSSLEngineResult.Status.HS_NEED_TASK;
        }

      case 16: {
        ClientCertChooserTask certTask = (ClientCertChooserTask)
          tasks.get(STRINGS[62]);

        // A CertificateVerify is sent only if the chooser produced a private key; its scheme comes
        // from the certificate's signature algorithm name via getSigAlgByName.
        if (certTask != null) {
          PrivateKey key = certTask.getPrivateKey();
          String algorithm = certTask.getSigAlgName();
          if (key != null) {
            CertificateVerifyMessage verifyCert = null;
            try {
              verifyCert = new CertificateVerifyMessage(protocolVersion, handshakeHash,
                key, session.getMasterSecret(),
                sslContext.getSecureRandom(),
                getSigAlgByName(algorithm));
            } catch (GeneralSecurityException gse) {
              if (Debug.isOn(STRINGS[14])) {
                Debug.print(Debug.traceComponent, gse.toString());
                gse.printStackTrace();
              }
              conn.fatalWithCause((byte) 40, STRINGS[53], gse);
            }

            if (debug != null) {
              if (Debug.isOn(STRINGS[0]))
                verifyCert.print(System.out);
            }
            verifyCert.send(output);

            output.doHashes();
            output.flush();
            // After a CertificateVerify, the next call goes to state 15 to send Finished.
            asyncState = 15;

            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
          }
        }
        // With no client key the state moves to 15 and falls straight through in this same call.
        asyncState = 15;
      }
      // falls through

      case 15:
        // KeyExchangeTask state 0 means still pending and 1 means keys computed, so Finished can
        // be sent. 2 means the premaster computation failed.
        switch (((KeyExchangeTask) tasks.get(STRINGS[58])).getState()) {
          case 0:
            return ProtoSSLEngineResult.Status.HS_NEED_TASK;
          case 1:
            sendFinished(false);
            asyncState = 20;
            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
          case 2:
            throw new SSLException(STRINGS[103]);
          default:
            break;
        }
        break;

      case 19:
        break;

      case 20:
        return ProtoSSLEngineResult.Status.OK;

      default:
        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }

    // Only reached for state 19 or a KeyExchangeTask state above 2. While the derivation task is
    // pending the caller must run it; otherwise the server's Finished is awaited.
    HandshakeTask keyDeriv = tasks.get(STRINGS[21]);
    if (keyDeriv != null && keyDeriv.getState() == 0) {
      return ProtoSSLEngineResult.Status.HS_NEED_TASK;
    }
    return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
  }

  @Override
  ProtoSSLEngineResult.Status getHandshakeStatus() {
    ProtoSSLEngineResult.Status status = null;
    // Pending input wins over tasks, and tasks over asyncState.
    if (hasPendingUnwrap()) {
      status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    } else if (getDelegatedTask() != null) {
      status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
    } else {
      // -1 and the sending states 14 to 16 report NEED_WRAP, 20 reports finished, and every other
      // state waits for input.
      switch (asyncState) {
        case -1:
          status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
          break;
        case 14:
        case 15:
        case 16:
          status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
          break;
        case 19:
          status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
          break;
        case 20:
          status = ProtoSSLEngineResult.Status.HS_FINISHED;
          break;
        default:
          status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
          break;
      }
    }

    if (Debug.isOn(STRINGS[14])) {
      Debug.println(Debug.traceComponent, STRINGS[48] + status + STRINGS[47] +
        stateToString( asyncState ));
    }

    return status;
  }

  private boolean checkSigAlgorithms(X509Certificate[] peerCerts) {
    if (debug != null) {
      if (Debug.isOn(STRINGS[0]))
        debug.println(STRINGS[86]);
    }
    // With no ClientHello extensions, no signature_algorithms extension or no scheme list, every
    // chain is accepted.
    if (serverExtensions == null ||
        serverExtensions.list().isEmpty()) {
      return true;
    }

    // Is the signature_algorithms extension present
    SignatureAlgorithmsExtension sigAlgsExt = (SignatureAlgorithmsExtension)
      serverExtensions.get(ExtensionType.SIGNATURE_ALGORITHMS);
    if (sigAlgsExt == null) {
      return true;
    }

    // Is the signature_algorithms extension empty
    Collection<SignatureScheme> schemes = sigAlgsExt.getSchemes();
    if (schemes == null) {
      return true;
    }

    // Check algorithms
    for (int i=0; i<peerCerts.length; i++) {
      String sigAlgName = peerCerts[i].getSigAlgName();
      boolean foundEntry = false;
      for (Iterator<SignatureScheme> it = schemes.iterator(); it.hasNext();) {
        SignatureScheme scheme = it.next();
        if (scheme.getName().equalsIgnoreCase(sigAlgName)) {
          foundEntry = true;
          break;
        }
      }

      if (!foundEntry) {
        if (debug != null) {
          if (Debug.isOn(STRINGS[0])) {
            debug.println(STRINGS[85]);
            debug.println(STRINGS[84] + sigAlgName +
              STRINGS[83]);
          }
        }
        return false;
      }
    }

    return true;
  }

  public static SignatureScheme
  getSigAlgByName( String name ) throws GeneralSecurityException {
    SignatureScheme.HashAlgorithm digestAlg = null;
    SignatureScheme.SignatureAlgorithm signatureAlg = null;
    String schemeName = null;
    int keyLength = 0;
    // Twelve names, entries 101 down to 90, map to a hash and signature pair, each with key length
    // 240. Matching ignores case, and the returned scheme keeps the table's spelling, not the
    // caller's.
    if ( name.equalsIgnoreCase( STRINGS[101] ) ) {
      digestAlg = SignatureScheme.HashAlgorithm.MD5;
      signatureAlg = SignatureScheme.SignatureAlgorithm.RSA;
      schemeName = STRINGS[101];
      keyLength = 240;
    }
    else if ( name.equalsIgnoreCase( STRINGS[100] ) ) {
      digestAlg = SignatureScheme.HashAlgorithm.SHA1;
      signatureAlg = SignatureScheme.SignatureAlgorithm.RSA;
      schemeName = STRINGS[100];
      keyLength = 240;
    }
    else if ( name.equalsIgnoreCase( STRINGS[99] ) ) {
      digestAlg = SignatureScheme.HashAlgorithm.SHA1;
      signatureAlg = SignatureScheme.SignatureAlgorithm.DSA;
      schemeName = STRINGS[99];
      keyLength = 240;
    }
    else if ( name.equalsIgnoreCase( STRINGS[98] ) ) {
      digestAlg = SignatureScheme.HashAlgorithm.SHA1;
      signatureAlg = SignatureScheme.SignatureAlgorithm.ECDSA;
      schemeName = STRINGS[98];
      keyLength = 240;
    }
    else if ( name.equalsIgnoreCase( STRINGS[97] ) ) {
      digestAlg = SignatureScheme.HashAlgorithm.SHA224;
      signatureAlg = SignatureScheme.SignatureAlgorithm.RSA;
      schemeName = STRINGS[97];
      keyLength = 240;
    }
    else if ( name.equalsIgnoreCase( STRINGS[96] ) ) {
      digestAlg = SignatureScheme.HashAlgorithm.SHA224;
      signatureAlg = SignatureScheme.SignatureAlgorithm.ECDSA;
      schemeName = STRINGS[96];
      keyLength = 240;
    }
    else if ( name.equalsIgnoreCase( STRINGS[95] ) ) {
      digestAlg = SignatureScheme.HashAlgorithm.SHA256;
      signatureAlg = SignatureScheme.SignatureAlgorithm.RSA;
      schemeName = STRINGS[95];
      keyLength = 240;
    }
    else if ( name.equalsIgnoreCase( STRINGS[94] ) ) {
      digestAlg = SignatureScheme.HashAlgorithm.SHA256;
      signatureAlg = SignatureScheme.SignatureAlgorithm.ECDSA;
      schemeName = STRINGS[94];
      keyLength = 240;
    }
    else if ( name.equalsIgnoreCase( STRINGS[93] ) ) {
      digestAlg = SignatureScheme.HashAlgorithm.SHA384;
      signatureAlg = SignatureScheme.SignatureAlgorithm.RSA;
      schemeName = STRINGS[93];
      keyLength = 240;
    }
    else if ( name.equalsIgnoreCase( STRINGS[92] ) ) {
      digestAlg = SignatureScheme.HashAlgorithm.SHA384;
      signatureAlg = SignatureScheme.SignatureAlgorithm.ECDSA;
      schemeName = STRINGS[92];
      keyLength = 240;
    }
    else if ( name.equalsIgnoreCase( STRINGS[91] ) ) {
      digestAlg = SignatureScheme.HashAlgorithm.SHA512;
      signatureAlg = SignatureScheme.SignatureAlgorithm.RSA;
      schemeName = STRINGS[91];
      keyLength = 240;
    }
    else if ( name.equalsIgnoreCase( STRINGS[90] ) ) {
      digestAlg = SignatureScheme.HashAlgorithm.SHA512;
      signatureAlg = SignatureScheme.SignatureAlgorithm.ECDSA;
      schemeName = STRINGS[90];
      keyLength = 240;
    }
    else {
      // An unknown name throws, which the CertificateVerify callers turn into a handshake_failure.
      throw new GeneralSecurityException(
        STRINGS[102] + name );
    }

    return new SignatureScheme(
      digestAlg, signatureAlg, schemeName, keyLength );
  }

  /**
   * Chooses the client certificate chain and private key as a task.
   */
  class ClientCertChooserTask extends HandshakeTask implements Runnable {
    private X509Certificate[] certChain;
    private PrivateKey privateKey;
    private String[] keyTypes;
    private X500Principal[] issuers;
    static final String TAG = decode("", 91, 31, 63, 20, 16);
    private boolean sigAlgMatched;
    private String sigAlgName;
    /**
     * MESSAGES[0] is the debug switch, [1] and [2] are substring tests on the signature algorithm
     * name, and [3] is the match notice.
     */
    private static final String[] MESSAGES = {
      decode("", 91, 31, 63, 20, 16),
      decode("", 91, 31, 63, 20, 16),
      decode("", 91, 31, 63, 20, 16),
      decode("", 91, 31, 63, 20, 16)
    };

    ClientCertChooserTask(String[] keyTypes, X500Principal[] issuers) {
      this.keyTypes = keyTypes;
      this.issuers = issuers;
    }

    @Override
    public void run() {
      // run does work only in state 0 and always ends in state 1, even when no alias is found.
      if (state == 0) {
        X509ExtendedKeyManager manager = sslContext.getKeyManager();
        String alias = null;

        // The key types and issuers were fixed when the task was created at ServerHelloDone.
        alias = manager.chooseClientAlias(keyTypes, issuers, null);
        if (alias != null) {
          certChain = manager.getCertificateChain(alias);
          PublicKey publicKey = certChain[0].getPublicKey();
          sigAlgName = certChain[0].getSigAlgName().toUpperCase();
          if (publicKey instanceof ECPublicKey) {
            ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
            ECParameterSpec params = ecPublicKey.getParams();
            int ecType = EcCurves.getCurveId(params);
            if (! EcCurves.isSupported(ecType)) {
              // an unsupported curve does not stop the selection here
            }

            // check signature algorithm of the selected certificate
            boolean matched = false;
            // Same type-matching loop as processServerHelloDone; here the result is kept in
            // sigAlgMatched.
            for (int i = 0; i < certificateRequest.certTypes.length
                && (certificateRequest.certTypes[i] != 64 || !sigAlgName.contains(MESSAGES[2])); i++) {
              if ((certificateRequest.certTypes[i] == 66) &&
                  (sigAlgName.contains(MESSAGES[2]))) {
                matched = true;
                break;
              }
              if ((certificateRequest.certTypes[i] == 65) &&
                  (sigAlgName.contains(MESSAGES[1]))) {
                matched = true;
                break;
              }
            }

            if (matched) {
              sigAlgMatched = true;
            }
            if (sigAlgMatched && debug != null && Debug.isOn(MESSAGES[0])) {
              System.out.println(MESSAGES[3]);
            }
          }

          // The private key is stored for processTasks state 16 and also recorded in the session.
          privateKey = manager.getPrivateKey(alias);
          session.setLocalPrivateKey(privateKey);
        }
        state = 1;
      }
    }

    public PrivateKey getPrivateKey() {
      return privateKey;
    }

    public X509Certificate[] getCertChain() {
      return certChain;
    }

    public boolean isSigAlgMatched() {
      return sigAlgMatched;
    }

    public String getSigAlgName() {
      return sigAlgName;
    }
  }

  /**
   * Verifies the server certificate chain as a task.
   */
  class ServerCertVerifyTask extends HandshakeTask implements Runnable {
    private X509Certificate[] chain;
    private String authType;
    static final String TAG;
    static final String SECOND_TAG;
    private static final String[] MESSAGES;

    static {
      SECOND_TAG = decode("", 105, 115, 7, 88, 55);
      TAG = decode("", 105, 115, 7, 88, 55);
      MESSAGES = new String[] {
        decode("", 105, 115, 7, 88, 55),
        decode("", 105, 115, 7, 88, 55),
        decode("", 105, 115, 7, 88, 55),
        decode("", 105, 115, 7, 88, 55)
      };
    }

    ServerCertVerifyTask(X509Certificate[] certChain) {
      chain = certChain;
    }

    void setAuthType(String authenticationType) {
      authType = authenticationType;
    }

    @Override
    public void run() {
      if (state == 0) {
        X509TrustManager manager = sslContext.getTrustManager();

        // An auth type preset for an anonymous suite is kept. Otherwise it is worked out when run
        // executes, using the keyExchange and keyExchangeReceived values at that time.
        if (authType == null) {
          if (keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT
              && !keyExchangeReceived) {
            authType = CipherSuite.KeyExchange.K_RSA.name;
          } else {
            authType = keyExchange.name;
          }
        }
        
        try {
          // A null chain (anonymous suite) always goes to checkServerTrusted, since the host-aware
          // check needs a chain to clone.
          if (chain != null && manager instanceof ExtendedTrustManager) {
            ((ExtendedTrustManager) manager).checkServerTrustedForHost(chain.clone(), authType,
                conn.getPeerHost(), conn.getIdentificationHostname());
          } else {
            manager.checkServerTrusted(chain, authType);
          }
        } catch (CertificateException certificateException) {
          if (Debug.isOn(MESSAGES[0])) {
            Debug.print(Debug.traceComponent, certificateException.toString());
            certificateException.printStackTrace();
          }

          // Same alert mapping as processServerCertificate. An IOException raised while sending
          // the alert is only logged, so error and state 2 are still set below.
          try {
            String certMesg = certificateException.getMessage();
            if (certMesg != null) {
              if (certMesg.contains(MESSAGES[3])
                  || certMesg.contains(MESSAGES[2])) {
                conn.fatalWithException((byte) 45,
                    certificateException);
              }
              if (certMesg.contains(MESSAGES[1])) {
                conn.fatalWithException((byte) 44,
                    certificateException);
              }
            }
            conn.fatalWithException((byte) 46,
                certificateException);
          } catch (IOException ioException) {
            if (Debug.isOn(MESSAGES[0])) {
              Debug.print(Debug.traceComponent, ioException.toString());
              ioException.printStackTrace();
            }
          }

          error = (IOException) new IOException(
              certificateException.getMessage())
          .initCause(certificateException);
          state = 2;
        }

        // state 1 marks a successful check; state 2 from the catch block is left as it is.
        if (state != 2) {
          state = 1;
        }
      }
    }
  }

  /**
   * Builds the client key exchange message and computes the premaster
   * secret as a task.
   */
  class KeyExchangeTask extends HandshakeTask implements Runnable {
    static final String TAG = decode("", 3, 82, 75, 67, 17);
    private static final String[] MESSAGES = {
      decode("", 3, 82, 75, 67, 17),
      decode("", 3, 82, 75, 67, 17)
    };
    // the RSA client key exchange message, or null for DH and ECDH
    HandshakeMessage keyMessage;

    /**
     * The constructor runs at ServerHelloDone. For RSA it builds the message, and with it the
     * premaster secret, right away so processTasks can send it; static ECDH gets its key pair on
     * the certificate's curve here.
     */
    KeyExchangeTask() throws IOException {
      if (keyExchange == CipherSuite.KeyExchange.K_RSA || keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT) {
        PublicKey publicKey;
        if (! keyExchangeReceived || keyExchange == CipherSuite.KeyExchange.K_RSA) {
          publicKey = serverPublicKey; // cached server public key
        } else {
          publicKey = ephemeralPublicKey; // server public key received
          // in server key exchange message
        }

        keyMessage = new RsaClientKeyExchange(protocolVersion, enabledProtocols.maxVersion,
            sslContext.getSecureRandom(), publicKey);
      } else if (keyExchange == CipherSuite.KeyExchange.K_ECDH_ECDSA || keyExchange == CipherSuite.KeyExchange.K_ECDH_RSA) {
        ecdhKeyAgreement = new EcdhKeyAgreement(((ECPublicKey) serverPublicKey).getParams(), sslContext.getSecureRandom());
      }
    }

    HandshakeMessage getMessage() {
      return keyMessage;
    }

    @Override
    public void run() {
      if (state == 0) {
        SecretKey pms = null;

        // RSA takes the premaster secret from the prepared message. Otherwise DH is used if
        // dhKeyAgreement exists; failing that, ECDH against the ephemeral key, or the certificate
        // key when there is none.
        if (keyMessage != null) {
          // the RSA client key exchange message
          pms = ((RsaClientKeyExchange) keyMessage).preMasterSecret;
        } else {
          try {
            // the DH or ECDH key agreement
            pms = dhKeyAgreement != null ? dhKeyAgreement.computeSecret(serverDhValue, true)
                : ecdhKeyAgreement.computeSecret(ephemeralPublicKey != null ? ephemeralPublicKey : serverPublicKey);
          } catch (java.io.IOException generalException) {
            error = (IOException) new java.io.IOException(
                generalException.getMessage()).initCause(generalException);
            state = 2;
            if (debug != null && Debug.isOn(MESSAGES[0])) {
              Debug.print(Debug.traceComponent, MESSAGES[1]);
            }
          }
        }

        // A failure leaves pms null and state 2; only a computed secret derives keys and moves to
        // state 1, which processTasks state 15 waits for.
        if (pms != null) {
          calculateKeys(pms, null);
          state = 1;
        }
      }
    }
  }

  /**
   * Generates the DH key pair as a task.
   */
  class DhKeyGenTask extends HandshakeTask implements Runnable {
    BigInteger dhPrime;
    BigInteger dhGenerator;
    boolean initialized;
    static final String TAG = decode("", 17, 65, 91, 24, 9);

    DhKeyGenTask(BigInteger p, BigInteger g) {
      dhPrime = p;
      dhGenerator = g;
    }

    @Override
    public void run() {
      // Writes the outer dhKeyAgreement, which processTasks reads once this task reports done.
      if (state == 0) {
        dhKeyAgreement = new DhKeyAgreement(dhPrime, dhGenerator, sslContext.getSecureRandom());
        state = 1;
      }
    }
  }

  /**
   * Generates the ephemeral ECDH key pair as a task.
   */
  class EcKeyGenTask extends HandshakeTask implements Runnable {
    ECParameterSpec params;
    SecureRandom random;
    boolean initialized;
    static final String TAG = decode("", 74, 37, 103, 24, 40);

    EcKeyGenTask(ECParameterSpec params, SecureRandom random) {
      this.params = params;
      this.random = random;
    }

    @Override
    public void run() {
      // Writes the outer ecdhKeyAgreement with the curve parameters from the server's ephemeral
      // key.
      if (state == 0) {
        ecdhKeyAgreement = new EcdhKeyAgreement(params, random);
        state = 1;
      }
    }
  }
}
