/*
 * Declares an empty final class that nothing can instantiate, because its only constructor is
 * private.
 */
package com.ibm.jsse2;

/** The type of a field EngineClientHandshaker declares and never uses. */
final class ub {
  private ub() {
  }
}
