/*
 * Maps the three curve ids to curve names by their offset from 23, and looks up each curve's
 * parameters through AlgorithmParameters. Also converts public keys to and from the uncompressed
 * point form: 0x04 followed by X and Y, each padded to the field size in bytes. getCurveId
 * recomputes every supported spec on each call and compares curve, order and generator, so a key
 * is recognised by its parameters even when it carries no curve name.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

/** The named curves secp256r1 (23), secp384r1 (24) and secp521r1 (25), and EC point encoding. */
final class EcCurves {
  /**
   * A curve's id is its index here plus 23.
   */
  private static final String[] NAMES = {"secp256r1", "secp384r1", "secp521r1"};
  /** The elliptic_curves extension data listing them. */
  static final byte[] EXTENSION = {0, 6, 0, 23, 0, 24, 0, 25};

  private EcCurves() {
  }

  static boolean isSupported(int id) {
    // The ids run contiguously from 23, so this range check is the same as a membership test.
    return id >= 23 && id < 23 + NAMES.length;
  }

  static String name(int id) {
    return isSupported(id) ? NAMES[id - 23] : null;
  }

  /** The id of a named curve, or -1. */
  static int id(String name) {
    int index = Arrays.asList(NAMES).indexOf(name);
    return index < 0 ? -1 : 23 + index;
  }

  /** The parameters of a supported curve, or null. */
  static ECParameterSpec params(int id) {
    if (!isSupported(id)) {
      return null;
    }
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
      params.init(new ECGenParameterSpec(NAMES[id - 23]));
      return params.getParameterSpec(ECParameterSpec.class);
    } catch (GeneralSecurityException e) {
      // A provider that lacks the curve makes the curve look unsupported, and nothing is thrown.
      return null;
    }
  }

  /** The id of the named curve with these parameters, or -1. */
  static int getCurveId(ECParameterSpec spec) {
    for (int id = 23; id < 23 + NAMES.length; id++) {
      ECParameterSpec named = params(id);
      if (named != null && named.getCurve().equals(spec.getCurve())
          && named.getOrder().equals(spec.getOrder()) && named.getGenerator().equals(spec.getGenerator())) {
        return id;
      }
    }
    return -1;
  }

  /** The uncompressed point of a public key. */
  static byte[] encodePoint(ECPublicKey key) {
    // Bytes per coordinate, rounded up: a 521-bit field gives 66 bytes and a 133-byte point.
    int size = (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
    byte[] out = new byte[1 + 2 * size];
    out[0] = 4;
    copy(key.getW().getAffineX(), out, 1, size);
    copy(key.getW().getAffineY(), out, 1 + size, size);
    return out;
  }

  private static void copy(BigInteger value, byte[] out, int at, int size) {
    byte[] bytes = value.toByteArray();
    // toByteArray may add a leading sign byte or come out shorter than size. skip drops the extra
    // byte and the copy right-aligns the rest, leaving zeros in front. With size 32 and 33 bytes,
    // skip is 1 and 32 bytes go to at; with 31 bytes they go to at + 1.
    int skip = Math.max(0, bytes.length - size);
    System.arraycopy(bytes, skip, out, at + size - (bytes.length - skip), bytes.length - skip);
  }

  static ECPublicKey decodePoint(byte[] point, ECParameterSpec spec) throws GeneralSecurityException {
    int size = (spec.getCurve().getField().getFieldSize() + 7) / 8;
    // Only an uncompressed point of exactly this curve's length is accepted.
    if (point.length != 1 + 2 * size || point[0] != 4) {
      throw new GeneralSecurityException("Unsupported EC point encoding");
    }
    // A signum of 1 reads each coordinate as unsigned.
    ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 1 + size)),
        new BigInteger(1, Arrays.copyOfRange(point, 1 + size, point.length)));
    return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, spec));
  }
}
