package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/** The extensions of a hello of the dc and lb handshakers; unknown ones are kept as they came. */
final class ExtensionList {
  private final List<nb> list = new ArrayList<>();

  ExtensionList() {
  }

  /** Reads the extensions that end the message, if there are any. */
  ExtensionList(HandshakeInStream in) throws IOException {
    if (in.available() == 0) {
      return;
    }
    int end = in.getInt16() + in.position();
    while (in.position() < end) {
      ab type = ab.a(in.getInt16());
      byte[] data = in.getBytes16();
      list.add(type == ab.m ? ob.a(data) : type == ab.j ? rb.a(data) : type == ab.l ? new qb(data) : new nb(type, data));
    }
    if (in.position() != end) {
      throw new SSLProtocolException("Bad extensions length");
    }
  }

  nb a(ab type) {
    for (nb ext : list) {
      if (ext.a == type) {
        return ext;
      }
    }
    return null;
  }

  List<nb> a() {
    return list;
  }

  void a(nb ext) {
    list.add(ext);
  }

  void write(HandshakeOutStream out) {
    if (list.isEmpty()) {
      return;
    }
    int length = 0;
    for (nb ext : list) {
      length += 4 + ext.data.length;
    }
    out.putInt16(length);
    for (nb ext : list) {
      out.putInt16(ext.a.id);
      out.putBytes16(ext.data);
    }
  }
}
