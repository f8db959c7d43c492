/*
 * Exposes renegotiation_info data under short names, with a shared empty instance.
 */
package com.ibm.jsse2;

/** renegotiation_info under the names ServerHandshaker and EngineClientHandshaker use. */
final class ob extends RenegotiationInfoExtension {
  static final ob e = new ob(new byte[0]);

  /**
   * Field initializers run after the super constructor, so these fields read the values it has
   * already set.
   */
  final byte[] c = renegotiatedConnection;
  final int d = dataLength;

  ob(byte[] verifyData) {
    super(verifyData);
  }

  /** The server's form: client and server verify_data. */
  ob(byte[] clientVerifyData, byte[] serverVerifyData) {
    this(TlsCrypto.concat(clientVerifyData, serverVerifyData));
  }
}
