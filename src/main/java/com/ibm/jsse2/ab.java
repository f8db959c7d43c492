/*
 * Interns one ab per extension type, so the handshakers can compare extension types by reference.
 */
package com.ibm.jsse2;

import java.util.HashMap;
import java.util.Map;

/** Hello extension type of ServerHandshaker and EngineClientHandshaker; one instance per ExtensionType. */
final class ab {
  /**
   * ALL must stay declared before the constants below, because static initializers run in order
   * and those constants call a.
   */
  private static final Map<ExtensionType, ab> ALL = new HashMap<>();
  static final ab d = a(0);
  static final ab j = a(ExtensionType.LEGACY_PERMITTED_ALT.id);
  static final ab k = a(ExtensionType.LEGACY_PERMITTED.id);
  static final ab l = a(ExtensionType.SIGNATURE_ALGORITHMS.id);
  static final ab m = a(ExtensionType.RENEGOTIATION_INFO.id);

  final int id;
  private final ExtensionType type;

  private ab(ExtensionType type) {
    this.type = type;
    id = type.id;
  }

  /**
   * Synchronized so that two concurrent first lookups of an id never create two instances for one
   * type.
   */
  static synchronized ab a(int id) {
    return ALL.computeIfAbsent(ExtensionType.valueOf(id), ab::new);
  }

  @Override
  public String toString() {
    return type.toString();
  }
}
