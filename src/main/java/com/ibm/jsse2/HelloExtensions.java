/*
 * Keeps a hello message's extensions in arrival order, parses them from the end of the message and
 * writes them back behind one total length. The reading constructor sends three types to their own
 * read methods and keeps every other type unparsed in an nb. get() returns the first entry of a
 * type, so a duplicate type is never found by it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/** The extensions of a hello message; unknown ones are kept as they came. */
class HelloExtensions {
  private final List<HelloExtension> list = new ArrayList<>();

  HelloExtensions() {
  }

  /** Reads the extensions that end the message, if there are any. */
  HelloExtensions(HandshakeInStream in) throws IOException {
    // A hello with nothing after its fixed fields has no extensions block at all, so the list
    // stays empty.
    if (in.available() == 0) {
      return;
    }
    // The block length is counted from the position just after the length field itself.
    int end = in.getInt16() + in.position();
    while (in.position() < end) {
      ab type = ab.a(in.getInt16());
      byte[] data = in.getBytes16();
      list.add(type == ab.m ? RenegotiationInfoExtension.read(data)
          : type == ab.l ? SignatureAlgorithmsExtension.read(data)
          : type == ab.j ? EllipticCurvesExtension.read(data) : new nb(type, data));
    }
    // An extension whose data runs past the declared block leaves the position beyond end, and
    // that is rejected.
    if (in.position() != end) {
      throw new SSLProtocolException("Bad extensions length");
    }
  }

  List<HelloExtension> list() {
    return list;
  }

  HelloExtension get(ExtensionType type) {
    for (HelloExtension ext : list) {
      if (ext.type == type) {
        return ext;
      }
    }
    return null;
  }

  void add(HelloExtension ext) {
    list.add(ext);
  }

  void send(HandshakeOutStream out) {
    // An empty list writes no block at all, which matches the reader treating a missing block as
    // no extensions.
    if (list.isEmpty()) {
      return;
    }
    int length = 0;
    for (HelloExtension ext : list) {
      // Each entry costs 4 header bytes, two for the type and two for the length, plus its data;
      // entries with 2 and 5 data bytes give 4+2+4+5 = 15.
      length += 4 + ext.data.length;
    }
    out.putInt16(length);
    for (HelloExtension ext : list) {
      ext.send(out);
    }
  }
}
