/*
 * Makes or reads the 32-byte hello random. A new random is 32 random bytes whose first four are
 * replaced by the current time in seconds, high byte first, and both fields name the same array.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.SecureRandom;

/** The 32-byte random of a hello message. */
final class HelloRandom {
  final byte[] a;
  final byte[] randomBytes;

  HelloRandom(SecureRandom random) {
    a = new byte[32];
    random.nextBytes(a);
    int time = (int) (System.currentTimeMillis() / 1000);
    for (int i = 0; i < 4; i++) {
      a[i] = (byte) (time >>> (24 - 8 * i));
    }
    randomBytes = a;
  }

  HelloRandom(HandshakeInStream in) throws IOException {
    a = in.read(32);
    randomBytes = a;
  }
}
