/*
 * Keeps the task's state and error in plain fields that tasks set and the overrides return.
 */
package com.ibm.jsse2;

import java.io.IOException;

/** A HandshakeTask under the names ServerHandshaker's tasks use: d the state, e the error. */
class p extends HandshakeTask {
  int d;
  IOException e;

  int a() {
    return getState();
  }

  @Override
  int getState() {
    return d;
  }

  @Override
  IOException getError() {
    return e;
  }
}
