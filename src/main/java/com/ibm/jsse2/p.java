package com.ibm.jsse2;

import java.io.IOException;

/** A delegated task of the dc handshaker: d is 0 pending, 1 done, 2 failed with e. */
class p {
  int d;
  IOException e;

  int a() {
    return d;
  }
}
