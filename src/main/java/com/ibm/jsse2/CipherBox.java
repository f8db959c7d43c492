/*
 * Wraps and unwraps the fragment of one record direction. The constructor picks one of three modes
 * from the suite. In the stream and implicit-IV CBC mode the cipher is initialised once and keeps
 * its state across records. In the explicit-IV CBC mode it is re-initialised for each record with
 * a fresh random IV. In the GCM mode it is re-initialised for each record with a nonce built from
 * the salt and the header's sequence bytes. seal and open both advance the shared sequence
 * counter, through header or mac, so the records of a direction must go through them one call
 * each, in order.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The protection of one direction's records: bulk cipher, MAC and sequence
 * number. CBC uses the implicit IV chain in SSLv3 and TLS 1.0 and an explicit
 * IV from TLS 1.1; GCM takes a 4-byte salt and the sequence number as nonce.
 */
final class CipherBox {
  /**
   * Has no cipher, so seal and open return a copy of the input unchanged and never advance the
   * sequence.
   */
  static final CipherBox NULL = new CipherBox();

  private final Cipher cipher;
  private final SecretKeySpec key;
  private final Mac mac;
  private final byte[] salt;
  private final int version;
  private final boolean block, explicitIv;
  private final SecureRandom random;
  /**
   * Incremented once for every record sealed or opened, and written big-endian into the header;
   * nothing here resets it.
   */
  private long sequence;

  private CipherBox() {
    cipher = null;
    key = null;
    mac = null;
    salt = null;
    version = 0;
    block = explicitIv = false;
    random = null;
  }

  CipherBox(int version, CipherSuite suite, boolean encrypt, byte[] keyBytes, byte[] macKey, byte[] iv,
      SecureRandom random) throws GeneralSecurityException {
    this.version = version;
    this.random = random;
    cipher = Cipher.getInstance(suite.cipher);
    // The key algorithm is AES for any AES transformation and RC4 for everything else.
    key = new SecretKeySpec(keyBytes, suite.cipher.startsWith("AES") ? "AES" : "RC4");
    block = suite.cipher.startsWith("AES/CBC");
    explicitIv = block && version >= ProtocolVersion.TLS_V1_1.value;
    // A suite without a MAC is treated as AEAD: the IV bytes become the 4-byte GCM salt, and the
    // cipher stays uninitialised until each record.
    salt = suite.mac == null ? iv : null;
    if (suite.mac == null) {
      mac = null;
    } else {
      // SSLv3 uses the SSL MAC variants, chosen by whether the suite's MAC is HmacMD5 or anything
      // else.
      String name = version == ProtocolVersion.SSL_V3.value
          ? (suite.mac.equals("HmacMD5") ? "SslMacMD5" : "SslMacSHA1") : suite.mac;
      mac = Mac.getInstance(name);
      mac.init(new SecretKeySpec(macKey, name));
    }
    // Only the stream and implicit-IV CBC ciphers are initialised here. With GCM or an explicit IV
    // the cipher is initialised for each record, so for explicit-IV CBC the iv argument goes
    // unused.
    if (salt == null && !explicitIv) {
      int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
      if (block) {
        cipher.init(mode, key, new IvParameterSpec(iv));
      } else {
        cipher.init(mode, key);
      }
    }
  }

  /**
   * Builds the 13-byte MAC input or AAD: an 8-byte big-endian sequence number, the type, a 2-byte
   * version and a 2-byte length. For sequence 1, type 23, version 0x0303 and length 5 it is 00 00
   * 00 00 00 00 00 01 17 03 03 00 05.
   */
  private byte[] header(byte type, int length) {
    byte[] h = new byte[13];
    for (int i = 0; i < 8; i++) {
      h[i] = (byte) (sequence >>> (56 - 8 * i));
    }
    h[8] = type;
    h[9] = (byte) (version >> 8);
    h[10] = (byte) version;
    h[11] = (byte) (length >> 8);
    h[12] = (byte) length;
    return h;
  }

  private byte[] mac(byte type, byte[] data, int offset, int length) {
    byte[] h = header(type, length);
    sequence++;
    // The SSLv3 MAC leaves out the version, so bytes 9 and 10 are skipped and only the sequence,
    // type and length (11 bytes) are hashed.
    if (version == ProtocolVersion.SSL_V3.value) {
      mac.update(h, 0, 9);
      mac.update(h, 11, 2);
    } else {
      mac.update(h);
    }
    mac.update(data, offset, length);
    return mac.doFinal();
  }

  /**
   * The 12-byte nonce is the 4-byte salt followed by 8 explicit bytes, used with a 128-bit tag.
   */
  private GCMParameterSpec nonce(byte[] explicit, int offset) {
    byte[] nonce = Arrays.copyOf(salt, 12);
    System.arraycopy(explicit, offset, nonce, 4, 8);
    return new GCMParameterSpec(128, nonce);
  }

  /** The protected fragment of a record. */
  byte[] seal(byte type, byte[] data, int offset, int length) throws GeneralSecurityException {
    if (cipher == null) {
      return Arrays.copyOfRange(data, offset, offset + length);
    }
    if (salt != null) {
      // For GCM the header also serves as the AAD. Its first 8 bytes, the sequence number, are the
      // explicit nonce, and they are sent ahead of the ciphertext and tag.
      byte[] aad = header(type, length);
      sequence++;
      cipher.init(Cipher.ENCRYPT_MODE, key, nonce(aad, 0));
      cipher.updateAAD(aad);
      return TlsCrypto.concat(Arrays.copyOf(aad, 8), cipher.doFinal(data, offset, length));
    }
    byte[] digest = mac(type, data, offset, length);
    int plain = length + digest.length;
    // Padding brings content plus MAC up to a multiple of 16 and is never empty. For example, 5
    // data bytes plus a 20-byte MAC give 25; 25 % 16 is 9, so padding is 7, the total is 32, and
    // each pad byte is 6.
    int padding = block ? 16 - plain % 16 : 0;
    byte[] buf = new byte[plain + padding];
    System.arraycopy(data, offset, buf, 0, length);
    System.arraycopy(digest, 0, buf, length, digest.length);
    // Every padding byte, the final length byte included, holds padding - 1. For a stream cipher
    // padding is 0 and the fill range is empty.
    Arrays.fill(buf, plain, buf.length, (byte) (padding - 1));
    if (explicitIv) {
      byte[] iv = new byte[16];
      random.nextBytes(iv);
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      return TlsCrypto.concat(iv, cipher.doFinal(buf));
    }
    // Without an explicit IV the cipher carries its chaining or stream state into the next record,
    // which is why update is used here and not doFinal.
    return cipher.update(buf);
  }

  /** The content of a protected fragment; BadPaddingException when it does not check out. */
  byte[] open(byte type, byte[] data, int offset, int length) throws GeneralSecurityException {
    if (cipher == null) {
      return Arrays.copyOfRange(data, offset, offset + length);
    }
    if (salt != null) {
      // 24 bytes is the 8-byte explicit nonce plus the 16-byte tag; the AAD length is the
      // plaintext length, which is length minus both.
      if (length < 24) {
        throw new BadPaddingException("Record too short");
      }
      byte[] aad = header(type, length - 24);
      sequence++;
      cipher.init(Cipher.DECRYPT_MODE, key, nonce(data, offset));
      cipher.updateAAD(aad);
      return cipher.doFinal(data, offset + 8, length - 8);
    }
    int macLength = mac.getMacLength();
    byte[] buf;
    if (explicitIv) {
      // The fragment needs at least one IV block and one ciphertext block, and only whole blocks.
      if (length < 32 || length % 16 != 0) {
        throw new BadPaddingException("Bad record length");
      }
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, offset, 16));
      buf = cipher.doFinal(data, offset + 16, length - 16);
    } else {
      if (block && length % 16 != 0) {
        throw new BadPaddingException("Bad record length");
      }
      // An empty fragment gives content of -macLength below, and it is rejected as bad padding.
      buf = length == 0 ? new byte[0] : cipher.update(data, offset, length);
    }
    int content = buf.length - macLength;
    if (block && buf.length > 0) {
      // The last byte is the pad length, and content drops the padding, its length byte and the
      // MAC. For example, with 32 bytes, a 20-byte MAC and a last byte of 6, content is 32 - 20 -
      // 7 = 5.
      int padding = buf[buf.length - 1] & 0xff;
      content -= padding + 1;
      // For TLS every pad byte must equal the pad length. The loop runs only while content is
      // still non-negative, so an oversized pad length never gives a negative index.
      for (int i = buf.length - 1 - padding;
          i < buf.length && version != ProtocolVersion.SSL_V3.value && content >= 0; i++) {
        if ((buf[i] & 0xff) != padding) {
          content = -1;
        }
      }
      // SSLv3 padding is not checked byte by byte, but it must be shorter than one block.
      if (version == ProtocolVersion.SSL_V3.value && padding >= 16) {
        content = -1;
      }
    }
    if (content < 0) {
      throw new BadPaddingException("Bad record padding");
    }
    // The MAC is recomputed over the content alone, which advances the sequence, and is compared
    // with MessageDigest.isEqual against the bytes that follow the content.
    byte[] digest = mac(type, buf, 0, content);
    if (!MessageDigest.isEqual(digest, Arrays.copyOfRange(buf, content, content + macLength))) {
      throw new BadPaddingException("Bad record MAC");
    }
    return Arrays.copyOf(buf, content);
  }
}
