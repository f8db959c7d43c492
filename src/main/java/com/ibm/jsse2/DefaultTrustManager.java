/*
 * Takes the first X509TrustManager from the platform's default TrustManagerFactory and passes it
 * to the superclass constructor. Any lookup or provider failure is reported as a
 * KeyManagementException.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** The JDK's default trust manager, used when a context is given none; anonymous suites are refused with it. */
final class DefaultTrustManager extends oc {
  DefaultTrustManager() throws KeyManagementException {
    super(jdkDefault());
  }

  private static X509TrustManager jdkDefault() throws KeyManagementException {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory load its default trust material.
      factory.init((KeyStore) null);
      for (TrustManager tm : factory.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          return (X509TrustManager) tm;
        }
      }
      // Reached when the factory returns only non-X509 managers; provider errors are wrapped as a
      // KeyManagementException as well.
      throw new KeyManagementException("No default X509TrustManager");
    } catch (GeneralSecurityException e) {
      throw new KeyManagementException(e);
    }
  }
}
