/*
 * Holds one hello extension's type and data, and writes it as the two-byte type id followed by the
 * data with a two-byte length.
 */
package com.ibm.jsse2;

/** A hello extension: its type and its data. */
class HelloExtension {
  final ExtensionType type;
  final byte[] data;

  HelloExtension(ExtensionType type, byte[] data) {
    this.type = type;
    this.data = data;
  }

  void send(HandshakeOutStream out) {
    out.putInt16(type.id);
    out.putBytes16(data);
  }
}
