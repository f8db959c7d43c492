/*
 * Pairs a hello extension with its interned ab type, so types can be compared by reference.
 */
package com.ibm.jsse2;

/** A hello extension under the type ServerHandshaker and EngineClientHandshaker compare. */
class nb extends HelloExtension {
  final ab a;

  nb(ab type, byte[] data) {
    super(ExtensionType.valueOf(type.id), data);
    a = type;
  }
}
