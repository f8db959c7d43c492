/*
 * Registry of hello extension types keyed by numeric id, so that each id maps to one shared
 * instance.
 */
package com.ibm.jsse2;

import java.util.HashMap;
import java.util.Map;

/** Hello extension types; one instance per type id. */
final class ExtensionType {
  private static final Map<Integer, ExtensionType> TYPES = new HashMap<>();

  static final ExtensionType RENEGOTIATION_INFO = get(0xff01, "renegotiation_info");
  static final ExtensionType SIGNATURE_ALGORITHMS = get(13, "signature_algorithms");
  /** ec_point_formats and elliptic_curves, which a server may answer below TLS 1.2 too. */
  static final ExtensionType LEGACY_PERMITTED = get(11, "ec_point_formats");
  static final ExtensionType LEGACY_PERMITTED_ALT = get(10, "elliptic_curves");

  final int id;
  private final String name;

  private ExtensionType(int id, String name) {
    this.id = id;
    this.name = name;
  }

  /**
   * Registers unconditionally, replacing any earlier entry for the id. It is called only at class
   * load and from valueOf after a miss.
   */
  private static ExtensionType get(int id, String name) {
    ExtensionType type = new ExtensionType(id, name);
    TYPES.put(id, type);
    return type;
  }

  static synchronized ExtensionType valueOf(int id) {
    ExtensionType type = TYPES.get(id);
    // An unknown id is registered on its first lookup under a generated name; for example, 35
    // becomes "type_35".
    return type != null ? type : get(id, "type_" + id);
  }

  @Override
  public String toString() {
    return name;
  }
}
