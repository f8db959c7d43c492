package com.ibm.jsse2;

import java.util.Collection;

import javax.net.ssl.SSLProtocolException;

/** signature_algorithms of the dc and lb handshakers. */
final class qb extends nb {
  private final Collection<kc> algorithms;

  qb(byte[] data) throws SSLProtocolException {
    super(ab.l, data);
    if (data.length < 2 || ((data[0] & 0xff) << 8 | data[1] & 0xff) != data.length - 2) {
      throw new SSLProtocolException("Bad signature_algorithms");
    }
    algorithms = kc.a(new lc(SignatureAlgorithms.read(java.util.Arrays.copyOfRange(data, 2, data.length))));
  }

  Collection<kc> b() {
    return algorithms;
  }
}
