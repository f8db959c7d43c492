/*
 * Derives SSLv3 and TLS secrets and builds handshake signatures from JCA primitives. prf and the
 * SSLv3 hash expand secrets. masterSecret feeds keys, which cuts the key block into six slices for
 * two CipherBox objects. finished turns the transcript into verify_data. Every signing and
 * verifying path ends in prepare, which picks a scheme algorithm for TLS 1.2 and a NONEwith
 * algorithm over precomputed MD5 and SHA-1 digests for older versions. No state is shared, because
 * each call gets its own digest, Mac and Signature instances.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.function.IntPredicate;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/**
 * The PRF, the master secret and key block, Finished data and the signatures
 * of ServerKeyExchange and CertificateVerify, for SSLv3 to TLS 1.2. Versions
 * are wire values, signature schemes are {hash, signature} as an int (0 below
 * TLS 1.2).
 */
final class TlsCrypto {
  /**
   * These are the per-side sender constants that the SSLv3 Finished hash mixes in, and both peers
   * must hash identical bytes.
   */
  private static final byte[] CLIENT = {0x43, 0x4C, 0x4E, 0x54}, SERVER = {0x53, 0x52, 0x56, 0x52};

  private TlsCrypto() {
  }

  static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.write(part, 0, part.length);
    }
    return out.toByteArray();
  }

  static byte[] digest(String algorithm, byte[] data) throws GeneralSecurityException {
    return MessageDigest.getInstance(algorithm).digest(data);
  }

  /** The TLS PRF: P_hash for TLS 1.2, P_MD5 xor P_SHA1 before. */
  static byte[] prf(int version, String hash, byte[] secret, String label, byte[] seed, int length)
      throws GeneralSecurityException {
    byte[] labelSeed = concat(label.getBytes(StandardCharsets.US_ASCII), seed);
    // From TLS 1.2 on, a single HMAC with the suite's hash is used; for example, hash SHA256
    // selects HmacSHA256.
    if (version >= ProtocolVersion.TLS_V1_2.value) {
      return pHash("Hmac" + hash, secret, labelSeed, length);
    }
    // The two halves overlap by one byte when the length is odd. A 47-byte secret gives half 24,
    // so MD5 gets bytes 0..23 and SHA-1 gets bytes 23..46.
    int half = (secret.length + 1) / 2;
    byte[] out = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, half), labelSeed, length);
    byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length), labelSeed, length);
    for (int i = 0; i < length; i++) {
      out[i] ^= sha[i];
    }
    return out;
  }

  /**
   * Each round advances A(i) = HMAC(secret, A(i-1)) and appends HMAC(secret, A(i) + seed). Because
   * doFinal resets the Mac, the update followed by doFinal(seed) hashes that concatenation. With
   * HmacSHA256 and length 48, two 32-byte rounds give 64 bytes, which are cut to 48; a length of 0
   * returns an empty array.
   */
  private static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int length)
      throws GeneralSecurityException {
    Mac mac = Mac.getInstance(algorithm);
    mac.init(new SecretKeySpec(secret, algorithm));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] a = seed;
    while (out.size() < length) {
      a = mac.doFinal(a);
      mac.update(a);
      out.write(mac.doFinal(seed), 0, mac.getMacLength());
    }
    return Arrays.copyOf(out.toByteArray(), length);
  }

  /** SSLv3 key derivation: MD5(secret + SHA1("A" + secret + r1 + r2)) + MD5(... "BB" ...) ... */
  private static byte[] ssl3Hash(byte[] secret, byte[] r1, byte[] r2, int length) throws GeneralSecurityException {
    // Round i uses the letter 'A' + i repeated i + 1 times, so 'A', then 'BB', then 'CCC'. Each
    // round adds 16 bytes, so 48 bytes take three rounds.
    MessageDigest md5 = MessageDigest.getInstance("MD5"), sha = MessageDigest.getInstance("SHA-1");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; out.size() < length; i++) {
      byte[] label = new byte[i + 1];
      Arrays.fill(label, (byte) ('A' + i));
      md5.update(secret);
      md5.update(sha.digest(concat(label, secret, r1, r2)));
      out.write(md5.digest(), 0, 16);
    }
    return Arrays.copyOf(out.toByteArray(), length);
  }

  static SecretKey masterSecret(int version, String hash, SecretKey preMaster, byte[] clientRandom,
      byte[] serverRandom) throws GeneralSecurityException {
    byte[] pms = preMaster.getEncoded();
    // Both forms yield 48 bytes, and the SSLv3 form takes the client random first, as the TLS seed
    // does.
    byte[] master = version == ProtocolVersion.SSL_V3.value ? ssl3Hash(pms, clientRandom, serverRandom, 48)
        : prf(version, hash, pms, "master secret", concat(clientRandom, serverRandom), 48);
    return new SecretKeySpec(master, "TlsMasterSecret");
  }

  /** The record protection of both directions: {read, write} for the given side. */
  static CipherBox[] keys(int version, CipherSuite suite, SecretKey master, byte[] clientRandom,
      byte[] serverRandom, boolean client, SecureRandom random) throws GeneralSecurityException {
    // The block holds both MAC keys, then both cipher keys, then both IVs. With mac 20, key 16 and
    // iv 16 it is 2 * 52 = 104 bytes.
    int mac = suite.macSize, key = suite.keySize, iv = suite.ivSize;
    int length = 2 * (mac + key + iv);
    // Here the server random comes first, the reverse of the master secret order, for SSLv3 and
    // TLS alike.
    byte[] block = version == ProtocolVersion.SSL_V3.value
        ? ssl3Hash(master.getEncoded(), serverRandom, clientRandom, length)
        : prf(version, suite.prf.name, master.getEncoded(), "key expansion", concat(serverRandom, clientRandom), length);
    byte[][] parts = new byte[6][];
    int at = 0;
    // The slices come in this order: 0 client MAC, 1 server MAC, 2 client key, 3 server key, 4
    // client IV, 5 server IV. A size of zero gives an empty slice.
    for (int i = 0; i < 6; i++) {
      int size = i < 2 ? mac : i < 4 ? key : iv;
      parts[i] = Arrays.copyOfRange(block, at, at + size);
      at += size;
    }
    if (suite.exportable) {
      // RFC 2246 6.3; export suites here are stream ciphers, so no IVs
      for (int i = 2; i < 4; i++) {
        // Index 2 is the client key and index 3 the server key, and each is widened to a final
        // 16-byte key. SSLv3 hashes the writer's own random first, while TLS always seeds with the
        // client random and then the server random.
        boolean clientKey = i == 2;
        parts[i] = version == ProtocolVersion.SSL_V3.value
            ? Arrays.copyOf(digest("MD5", clientKey ? concat(parts[i], clientRandom, serverRandom)
                : concat(parts[i], serverRandom, clientRandom)), 16)
            : prf(version, suite.prf.name, parts[i], clientKey ? "client write key" : "server write key",
                concat(clientRandom, serverRandom), 16);
      }
    }
    // Each box receives true exactly for the direction this side writes, so a client reads with
    // serverWrite and a server reads with clientWrite.
    CipherBox clientWrite = new CipherBox(version, suite, client, parts[2], parts[0], parts[4], random);
    CipherBox serverWrite = new CipherBox(version, suite, !client, parts[3], parts[1], parts[5], random);
    return client ? new CipherBox[] {serverWrite, clientWrite} : new CipherBox[] {clientWrite, serverWrite};
  }

  /** The verify_data of a Finished message from the client or the server. */
  static byte[] finished(int version, String hash, SecretKey master, HandshakeHash transcript, boolean fromClient)
      throws GeneralSecurityException {
    // SSLv3 hashes the transcript digests with the master secret and the sender constant, and
    // gives 36 bytes rather than 12.
    if (version == ProtocolVersion.SSL_V3.value) {
      return ssl3Hashes(transcript.b(), transcript.c(), master, fromClient ? CLIENT : SERVER);
    }
    // TLS 1.2 renames the PRF hash for MessageDigest, for example SHA384 to SHA-384. Earlier
    // versions seed the PRF with the 36-byte concatenation of the MD5 and SHA-1 digests.
    byte[] digest = version >= ProtocolVersion.TLS_V1_2.value
        ? transcript.digest("SHA-" + hash.substring(3)).digest()
        : concat(transcript.b().digest(), transcript.c().digest());
    return prf(version, hash, master.getEncoded(), fromClient ? "client finished" : "server finished", digest, 12);
  }

  /** SSLv3 Finished and CertificateVerify hashes over digests that hold the transcript. */
  private static byte[] ssl3Hashes(MessageDigest md5, MessageDigest sha, SecretKey master, byte[] sender) {
    // For each digest, inner = H(transcript so far, sender, secret, pad1) and outer = H(secret,
    // pad2, inner), giving 16 + 20 = 36 bytes. The pads are 48 bytes for MD5 and 40 for SHA-1.
    // digest() resets each given digest, so its transcript state is used up by this call.
    byte[] secret = master.getEncoded();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (MessageDigest md : new MessageDigest[] {md5, sha}) {
      int padLength = md == md5 ? 48 : 40;
      byte[] pad1 = new byte[padLength], pad2 = new byte[padLength];
      Arrays.fill(pad1, (byte) 0x36);
      Arrays.fill(pad2, (byte) 0x5c);
      if (sender != null) {
        md.update(sender);
      }
      md.update(secret);
      md.update(pad1);
      byte[] inner = md.digest();
      md.update(secret);
      md.update(pad2);
      md.update(inner);
      byte[] outer = md.digest();
      out.write(outer, 0, outer.length);
    }
    return out.toByteArray();
  }

  /** The JCA name of a TLS 1.2 scheme. */
  static String schemeName(int scheme) {
    // The high byte is the hash and the low byte the signature, so 0x0401 becomes {0x04, 0x01}.
    // The name can be null, which verifySigned checks.
    return SignatureAlgorithms.nameOf(new byte[] {(byte) (scheme >> 8), (byte) scheme});
  }

  /**
   * Prepares a signature: over the data itself with a TLS 1.2 scheme, else
   * RSA over MD5 and SHA-1 of it, and DSA or ECDSA over SHA-1 of it.
   */
  private static Signature prepare(int scheme, Key key, byte[] md5, byte[] sha, byte[] data, SecureRandom random)
      throws GeneralSecurityException {
    String algorithm = key.getAlgorithm();
    // Scheme 0 stands for a version below TLS 1.2, and the NONEwith algorithm is picked by the
    // key's algorithm. Any key that is neither RSA nor EC is treated as DSA.
    Signature signature = Signature.getInstance(scheme != 0 ? schemeName(scheme)
        : algorithm.equals("RSA") ? "NONEwithRSA" : algorithm.equals("EC") ? "NONEwithECDSA" : "NONEwithDSA");
    if (key instanceof PrivateKey) {
      signature.initSign((PrivateKey) key, random);
    } else {
      signature.initVerify((PublicKey) key);
    }
    // RSA signs the 36-byte MD5 plus SHA-1 value, and DSA and ECDSA sign only the 20-byte SHA-1
    // digest. With a scheme, the raw data goes in and the algorithm hashes it.
    signature.update(scheme != 0 ? data : algorithm.equals("RSA") ? concat(md5, sha) : sha);
    return signature;
  }

  private static Signature paramsSignature(int scheme, Key key, byte[] clientRandom, byte[] serverRandom,
      byte[] params, SecureRandom random) throws GeneralSecurityException {
    // The signed data is the client random, then the server random, then the params. Both digests
    // are computed even when a scheme makes prepare ignore them.
    byte[] data = concat(clientRandom, serverRandom, params);
    return prepare(scheme, key, digest("MD5", data), digest("SHA-1", data), data, random);
  }

  /** Signs ServerKeyExchange parameters. */
  static byte[] signParams(int scheme, PrivateKey key, byte[] clientRandom, byte[] serverRandom, byte[] params,
      SecureRandom random) throws GeneralSecurityException {
    return paramsSignature(scheme, key, clientRandom, serverRandom, params, random).sign();
  }

  static boolean verifyParams(int scheme, PublicKey key, byte[] clientRandom, byte[] serverRandom, byte[] params,
      byte[] signature) throws GeneralSecurityException {
    return paramsSignature(scheme, key, clientRandom, serverRandom, params, null).verify(signature);
  }

  /** Reads and checks the signature of ServerKeyExchange parameters. */
  static void verifySigned(HandshakeInStream in, int version, IntPredicate accepted, PublicKey key,
      byte[] clientRandom, byte[] serverRandom, byte[] params) throws IOException, GeneralSecurityException {
    int scheme = 0;
    if (version >= ProtocolVersion.TLS_V1_2.value) {
      // The two-byte scheme precedes the signature on the wire, so it is read first. It must pass
      // the caller's filter and have a known JCA name.
      scheme = in.getInt16();
      if (!accepted.test(scheme) || schemeName(scheme) == null) {
        throw new SSLHandshakeException("Unsupported signature algorithm in ServerKeyExchange");
      }
    }
    if (!verifyParams(scheme, key, clientRandom, serverRandom, params, in.getBytes16())) {
      throw new SignatureException("Invalid ServerKeyExchange signature");
    }
  }

  /** Signs the transcript for CertificateVerify. */
  static byte[] signHandshake(int version, int scheme, PrivateKey key, HandshakeHash transcript, SecretKey master,
      SecureRandom random) throws GeneralSecurityException {
    return handshakeSignature(version, scheme, key, transcript.b(), transcript.c(), transcript.d(), master, random)
        .sign();
  }

  /** Checks a CertificateVerify signature over the transcript, given as MD5 and SHA-1 digests and bytes. */
  static boolean verifyHandshake(int version, int scheme, PublicKey key, MessageDigest md5, MessageDigest sha,
      byte[] transcript, SecretKey master, byte[] signature) throws GeneralSecurityException {
    return handshakeSignature(version, scheme, key, md5, sha, transcript, master, null).verify(signature);
  }

  private static Signature handshakeSignature(int version, int scheme, Key key, MessageDigest md5,
      MessageDigest sha, byte[] transcript, SecretKey master, SecureRandom random) throws GeneralSecurityException {
    if (version == ProtocolVersion.SSL_V3.value) {
      // SSLv3 signs its own 36-byte hash without a sender: bytes 0..15 come from MD5 and bytes
      // 16..35 from SHA-1. The data is null because scheme 0 never reads it.
      byte[] hashes = ssl3Hashes(md5, sha, master, null);
      return prepare(0, key, Arrays.copyOf(hashes, 16), Arrays.copyOfRange(hashes, 16, 36), null, random);
    }
    // TLS 1.0 and 1.1 drop the given scheme. Both digests are finished here even for TLS 1.2,
    // which resets them.
    return prepare(version >= ProtocolVersion.TLS_V1_2.value ? scheme : 0, key, md5.digest(), sha.digest(), transcript,
        random);
  }
}
