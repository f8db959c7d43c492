/*
 * Holds a delegated task's state and any failure, which HandshakerBase polls through the getters.
 */
package com.ibm.jsse2;

import java.io.IOException;

/** A piece of handshake work handed to the engine's caller: state 0 pending, 1 done, 2 failed with error. */
class HandshakeTask {
  int state;
  IOException error;

  int getState() {
    return state;
  }

  IOException getError() {
    return error;
  }
}
