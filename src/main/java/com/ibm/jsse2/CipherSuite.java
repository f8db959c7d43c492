/*
 * Builds a fixed registry of cipher suites at class load. Each table row is parsed into a hex id
 * and an IANA name, and every property of the suite is derived from the parts of that name. Suites
 * are looked up by id through valueOf or by name through forName. The map keeps table order, so
 * names() and forName follow that order. isAvailable combines a JCA probe, made at construction,
 * with the version range that the hash and the export flag imply.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * The cipher suites, one instance each. Every property of a suite is read off
 * its IANA name: key exchange, bulk cipher, MAC and PRF hash.
 */
final class CipherSuite {
  /**
   * The name strings match the key-exchange part of a suite name, which is how the constructor
   * finds the constant.
   */
  enum KeyExchange {
    K_RSA("RSA"), K_RSA_EXPORT("RSA_EXPORT"), K_DH_RSA("DH_RSA"), K_DH_DSS("DH_DSS"),
    K_DHE_DSS("DHE_DSS"), K_DHE_RSA("DHE_RSA"), K_DH_ANON("DH_anon"),
    K_ECDH_ECDSA("ECDH_ECDSA"), K_ECDH_RSA("ECDH_RSA"), K_ECDHE_ECDSA("ECDHE_ECDSA"),
    K_ECDHE_RSA("ECDHE_RSA"), K_ECDH_ANON("ECDH_anon"), K_KRB5("KRB5"),
    K_KRB5_EXPORT("KRB5_EXPORT"), K_SCSV("SCSV");

    /** The name, as trust managers expect it for the authentication type. */
    final String name;

    KeyExchange(String name) {
      this.name = name;
    }
  }

  /** The hash of the TLS 1.2 PRF. */
  static class Prf {
    final String name;

    Prf(String name) {
      this.name = name;
    }
  }

  /**
   * Insertion-ordered, so names() and forName walk the suites in table order.
   */
  private static final Map<Integer, CipherSuite> BY_ID = new LinkedHashMap<>();
  private static final Prf SHA256 = new r.Prf("SHA256"), SHA384 = new r.Prf("SHA384");

  final int id;
  final String name;
  final KeyExchange keyExchange;
  final boolean exportable;
  /** JCA transformation, and the sizes of key (before export expansion) and IV. */
  final String cipher;
  final int keySize, ivSize;
  /** JCA MAC name and size; null and 0 for AEAD ciphers. */
  final String mac;
  final int macSize;
  final Prf prf;
  final int minVersion, maxVersion;
  final boolean enabledByDefault;
  private final boolean available;

  static {
    // Each row is four hex digits, a space, then the name, and the constructor depends on this
    // fixed layout.
    String[] table = {
      "C02C TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "C02B TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
      "C02F TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "C009 TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
      "C013 TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "009C TLS_RSA_WITH_AES_128_GCM_SHA256",
      "003C TLS_RSA_WITH_AES_128_CBC_SHA256", "0035 TLS_RSA_WITH_AES_256_CBC_SHA",
      "002F TLS_RSA_WITH_AES_128_CBC_SHA", "009E TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
      "0033 TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "00A2 TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
      "0032 TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "C004 TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
      "C00E TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", "00A6 TLS_DH_anon_WITH_AES_128_GCM_SHA256",
      "0034 TLS_DH_anon_WITH_AES_128_CBC_SHA", "C018 TLS_ECDH_anon_WITH_AES_128_CBC_SHA",
      "0003 TLS_RSA_EXPORT_WITH_RC4_40_MD5", "0017 TLS_DH_anon_EXPORT_WITH_RC4_40_MD5",
      "0020 TLS_KRB5_WITH_RC4_128_SHA", "00FF TLS_EMPTY_RENEGOTIATION_INFO_SCSV"
    };
    for (String row : table) {
      // For example, "C02F TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" gives the id 0xC02F, which is
      // 49199.
      CipherSuite suite = new CipherSuite(Integer.parseInt(row.substring(0, 4), 16), row.substring(5));
      BY_ID.put(suite.id, suite);
    }
  }

  /**
   * Declared after the static block, so BY_ID is already filled when this runs; declared earlier,
   * it would be null.
   */
  static final CipherSuite RENEGOTIATION_SCSV = BY_ID.get(0x00FF);

  private CipherSuite(int id, String name) {
    this.id = id;
    this.name = name;
    int with = name.indexOf("_WITH_");
    // A name without _WITH_ gets empty properties and is never enabled by default or available.
    if (with < 0) {
      keyExchange = KeyExchange.K_SCSV;
      exportable = false;
      cipher = mac = null;
      keySize = ivSize = macSize = minVersion = maxVersion = 0;
      prf = SHA256;
      enabledByDefault = available = false;
      return;
    }
    // Skips the leading "TLS_"; for example, TLS_RSA_EXPORT_WITH_RC4_40_MD5 gives kx "RSA_EXPORT".
    String kx = name.substring(4, with);
    exportable = kx.endsWith("_EXPORT");
    KeyExchange named = keyExchange(kx);
    // The full name is tried first, so RSA_EXPORT and KRB5_EXPORT map to their own constants. Only
    // a name without its own constant falls back to its form without _EXPORT, so DH_anon_EXPORT
    // becomes K_DH_ANON.
    keyExchange = named != null ? named : keyExchange(kx.replace("_EXPORT", ""));
    int last = name.lastIndexOf('_');
    // For TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, bulk is "AES_128_GCM" and hash is "SHA256".
    String bulk = name.substring(with + 6, last), hash = name.substring(last + 1);
    boolean gcm = bulk.endsWith("GCM");
    cipher = bulk.startsWith("RC4") ? "RC4" : gcm ? "AES/GCM/NoPadding" : "AES/CBC/NoPadding";
    // The key is 5 bytes for RC4_40, 32 when the bulk name contains 256, and 16 otherwise.
    keySize = bulk.equals("RC4_40") ? 5 : bulk.contains("256") ? 32 : 16;
    // GCM's 4 bytes are the salt that CipherBox puts in front of each nonce.
    ivSize = gcm ? 4 : cipher.equals("RC4") ? 0 : 16;
    mac = gcm ? null : "Hmac" + (hash.equals("SHA") ? "SHA1" : hash);
    macSize = gcm ? 0 : hash.equals("MD5") ? 16 : hash.equals("SHA") ? 20 : hash.equals("SHA256") ? 32 : 48;
    prf = hash.equals("SHA384") ? SHA384 : SHA256;
    // Only SHA256 and SHA384 suites require TLS 1.2; suites ending in SHA or MD5 are allowed from
    // SSLv3 on.
    minVersion = hash.startsWith("SHA2") || hash.startsWith("SHA3") ? ProtocolVersion.TLS_V1_2.value
        : ProtocolVersion.SSL_V3.value;
    // Export suites stop at TLS 1.0.
    maxVersion = exportable ? ProtocolVersion.TLS_V1.value : ProtocolVersion.TLS_V1_2.value;
    // Anonymous, export, Kerberos and RC4 suites are still listed by names(false) but are left out
    // of names(true).
    enabledByDefault = !name.matches(".*(anon|EXPORT|KRB5|RC4).*");
    boolean ok;
    // Probes the JCA transformation once. A failure marks the suite unavailable and does not stop
    // the class from loading.
    try {
      Cipher.getInstance(cipher);
      ok = true;
    } catch (Exception e) {
      ok = false;
    }
    available = ok;
  }

  private static KeyExchange keyExchange(String name) {
    for (KeyExchange kx : KeyExchange.values()) {
      if (kx.name.equals(name)) {
        return kx;
      }
    }
    return null;
  }

  /** The suite with this id, or null if it is not supported. */
  static CipherSuite valueOf(int id) {
    return BY_ID.get(id);
  }

  /**
   * A linear scan over the table. An unknown name throws, so CipherSuiteList(String[]) rejects the
   * whole array if one name is unknown.
   */
  static CipherSuite forName(String name) {
    for (CipherSuite suite : BY_ID.values()) {
      if (suite.name.equals(name)) {
        return suite;
      }
    }
    throw new IllegalArgumentException("Unsupported cipher suite: " + name);
  }

  /** Names of the supported suites, or of those enabled by default. */
  static String[] names(boolean defaultsOnly) {
    List<String> names = new ArrayList<>();
    for (CipherSuite suite : BY_ID.values()) {
      if (!defaultsOnly || suite.enabledByDefault) {
        names.add(suite.name);
      }
    }
    return names.toArray(new String[0]);
  }

  /** Whether the suite can be negotiated at this version. */
  boolean isAvailable(int version) {
    return available && version >= minVersion && version <= maxVersion;
  }

  @Override
  public String toString() {
    return name;
  }
}
