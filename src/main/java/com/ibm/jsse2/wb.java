package com.ibm.jsse2;

import java.security.AccessControlContext;

import javax.security.auth.Subject;

/** Kerberos helpers of EngineClientHandshaker. */
final class wb {
  private wb() {
  }

  /** The Subject of the calling context, which holds its Kerberos credentials; null if none. */
  @SuppressWarnings("removal")
  static Subject a(AccessControlContext context) {
    return Subject.getSubject(context);
  }
}
