/*
 * Wraps HelloExtensions for building, parsing, looking up and writing a hello's extensions.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.List;

/** The extensions of a hello under the names ServerHandshaker and EngineClientHandshaker use. */
final class ExtensionList extends HelloExtensions {
  ExtensionList() {
  }

  ExtensionList(HandshakeInStream in) throws IOException {
    super(in);
  }

  nb a(ab type) {
    // The lookup goes through the numeric id, so valueOf registers a type that ExtensionType did
    // not know yet.
    return (nb) get(ExtensionType.valueOf(type.id));
  }

  List<nb> a() {
    return list().stream().map(nb.class::cast).toList();
  }

  void a(nb ext) {
    add(ext);
  }

  void write(HandshakeOutStream out) {
    send(out);
  }
}
