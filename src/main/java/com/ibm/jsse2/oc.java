/*
 * Adds one check entry point per peer role over the wrapping trust manager, each adding a host
 * check only when one is asked for.
 */
package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** The wrapping trust manager as ServerHandshaker and EngineClientHandshaker call it. */
class oc extends ExtendedTrustManager {
  oc(X509TrustManager trustManager) {
    super(trustManager);
  }

  /** A server's chain, then, with an endpoint identification algorithm, the host check. */
  void b(X509Certificate[] chain, String authType, String host, String identificationAlgorithm)
      throws CertificateException {
    // The host is passed as the identification host only when an identification algorithm is set,
    // and null is passed otherwise.
    checkServerTrustedForHost(chain, authType, host, identificationAlgorithm == null ? null : host);
  }

  /** A client's chain, then, when an identification host is given, the host check. */
  void a(X509Certificate[] chain, String authType, String peerHost, String identificationHost)
      throws CertificateException {
    checkClientTrusted(chain, authType);
    if (identificationHost != null) {
      // Only the leaf certificate, chain[0], is matched against the host.
      checkHost(chain[0], identificationHost);
    }
  }
}
