/*
 * Parses elliptic_curves data into 2-byte curve ids and answers membership queries on them. It
 * also holds static curve rules for certificate checks, driven by two EngineClientSettings values:
 * curveCheck limits which curves are accepted, and suiteB limits the leaf and chain curves.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLProtocolException;

/** elliptic_curves of ServerHandshaker and EngineClientHandshaker, and the curve rules. */
final class EllipticCurvesExtension extends nb {
  /** The curves this side supports. */
  static final EllipticCurvesExtension SUPPORTED = new EllipticCurvesExtension(EcCurves.EXTENSION);

  private final int[] curves;

  private EllipticCurvesExtension(byte[] data) {
    super(ab.j, data);
    // The ids start after the 2-byte length; EcCurves.EXTENSION gives (8 - 2) / 2 = 3 ids.
    curves = new int[Math.max(0, data.length - 2) / 2];
    for (int i = 0; i < curves.length; i++) {
      curves[i] = (data[2 + 2 * i] & 0xff) << 8 | data[3 + 2 * i] & 0xff;
    }
  }

  static EllipticCurvesExtension read(byte[] data) throws SSLProtocolException {
    // The declared length must equal the number of remaining bytes, and the total must be even.
    // For example, 0 4 0 23 0 24 passes with two curves.
    if (data.length < 2 || ((data[0] & 0xff) << 8 | data[1] & 0xff) != data.length - 2 || data.length % 2 != 0) {
      throw new SSLProtocolException("Bad elliptic_curves");
    }
    return new EllipticCurvesExtension(data);
  }

  int[] b() {
    // Returns a copy, so callers cannot change the stored ids.
    return curves.clone();
  }

  boolean a(int curve) {
    for (int offered : curves) {
      if (offered == curve) {
        return true;
      }
    }
    return false;
  }

  static boolean isSupported(int curve) {
    return EcCurves.params(curve) != null;
  }

  /** A curve the curve check allows: Suite B's in mode 2, the supported ones in mode 1. */
  static boolean allowedByCurveCheck(int curve) {
    return EngineClientSettings.curveCheck == 2 ? curve == 23 || curve == 24 : isSupported(curve);
  }

  /** A Suite B leaf certificate's curve: P-256 or P-384 at 128 bits, P-384 at 192. */
  static boolean isSuiteBLeafCurve(int curve) {
    // With suiteB 1 both 23 and 24 qualify; in any other mode only 24 does.
    return curve == 24 || curve == 23 && EngineClientSettings.suiteB == 1;
  }

  /** A Suite B chain certificate is on a curve at least as strong as the leaf's. */
  static boolean isSuiteBChainCurve(int curve, int leafCurve) {
    // For example, a leaf on 23 allows chain curves 23 or 24, and a leaf on 24 allows only 24.
    return isSuiteBLeafCurve(curve) && curve >= leafCurve;
  }
}
