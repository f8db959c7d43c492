package com.ibm.jsse2;

/** The type of a field lb declares and never uses. */
final class ub {
  private ub() {
  }
}
