/*
 * Both constructors hand to the superclass either the given public value or, with no argument,
 * nothing.
 */
package com.ibm.jsse2;

import java.math.BigInteger;

/** DH ClientKeyExchange: the client's public value, left out for fixed DH (written as eb). */
final class DhClientKeyExchange extends eb {
  DhClientKeyExchange(BigInteger value) {
    super(value);
  }

  DhClientKeyExchange() {
  }
}
