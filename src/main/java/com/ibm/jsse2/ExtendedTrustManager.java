/*
 * Passes the three X509TrustManager checks unchanged to the wrapped manager and adds endpoint
 * identification. checkServerTrustedForHost runs the delegate's chain check first, and only when
 * that passes matches the leaf certificate against the host. Host matching tries subjectAltName
 * entries and falls back to the subject CN only for DNS hosts. matches() compares the names and
 * allows a single wildcard label on the left.
 */
package com.ibm.jsse2;

import java.net.IDN;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.X509TrustManager;

/** Wraps a trust manager: its chain check, then the host check of endpoint identification. */
class ExtendedTrustManager implements X509TrustManager {
  private final X509TrustManager trustManager;

  ExtendedTrustManager(X509TrustManager trustManager) {
    this.trustManager = trustManager;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    trustManager.checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    trustManager.checkServerTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return trustManager.getAcceptedIssuers();
  }

  /** The chain check, then, when an identification host is given, the host check. */
  void checkServerTrustedForHost(X509Certificate[] chain, String authType, String peerHost, String identificationHost)
      throws CertificateException {
    // A failed chain check throws here, so an untrusted chain never reaches the host check.
    checkServerTrusted(chain, authType);
    if (identificationHost != null) {
      checkHost(chain[0], identificationHost);
    }
  }

  /** The host must match a subjectAltName (DNS name, or IP address for a literal), or the CN when there is none. */
  static void checkHost(X509Certificate cert, String host) throws CertificateException {
    boolean ip = host.matches("[0-9.]+|.*:.*");
    String name = ip ? host : IDN.toASCII(host).toLowerCase(Locale.ROOT);
    boolean hasDns = false;
    Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
    if (altNames != null) {
      for (List<?> altName : altNames) {
        // In the getSubjectAlternativeNames encoding, entry type 2 is dNSName and 7 is iPAddress.
        // hasDns records any DNS entry, even one that does not match, and that alone rules out the
        // CN fallback below.
        int type = (Integer) altName.get(0);
        hasDns |= type == 2;
        if ((ip && type == 7 && host.equalsIgnoreCase((String) altName.get(1)))
            || (!ip && type == 2 && matches(name, (String) altName.get(1)))) {
          return;
        }
      }
    }
    // The CN is consulted only for host names, and only when the certificate lists no DNS name at
    // all.
    if (!ip && !hasDns) {
      try {
        for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
          if (rdn.getType().equalsIgnoreCase("CN") && matches(name, rdn.getValue().toString())) {
            return;
          }
        }
      } catch (InvalidNameException e) {
        throw new CertificateException("Bad subject name", e);
      }
    }
    throw new CertificateException("No name matching " + host + " found");
  }

  /** A pattern may start with "*." to stand for one leftmost label. */
  private static boolean matches(String host, String pattern) {
    // Only the pattern is lowercased here, because checkHost already passes the host lowercased.
    pattern = pattern.toLowerCase(Locale.ROOT);
    if (pattern.startsWith("*.")) {
      int dot = host.indexOf('.');
      return dot > 0 && host.substring(dot).equals(pattern.substring(1));
    }
    return host.equals(pattern);
  }
}
