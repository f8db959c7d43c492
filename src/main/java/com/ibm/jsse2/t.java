package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;

/** The DH key agreement of the dc and lb handshakers. */
final class t extends DhKeyAgreement {
  /** The server's ephemeral keys: 512 bits for export suites. */
  t(boolean notExport, SecureRandom random) {
    super(notExport ? 2048 : 512, random);
  }

  SecretKey a(BigInteger peerValue, boolean checkPeerValue) throws SSLException {
    return computeSecret(peerValue, checkPeerValue);
  }
}
