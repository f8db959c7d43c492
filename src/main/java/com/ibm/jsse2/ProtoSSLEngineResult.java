/*
 * Holds only the Status enum through which handshakers tell the engine what to do next; the
 * private constructor prevents instances.
 */
package com.ibm.jsse2;

/** Handshake status as the handshakers report it to the engine. */
final class ProtoSSLEngineResult {
  private ProtoSSLEngineResult() {
  }

  enum Status { OK, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_NEED_TASK, HS_FINISHED }
}
