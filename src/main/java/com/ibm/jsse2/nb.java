package com.ibm.jsse2;

/** A hello extension of the dc and lb handshakers: its type and data. */
class nb {
  final ab a;
  final byte[] data;

  nb(ab type, byte[] data) {
    a = type;
    this.data = data;
  }
}
