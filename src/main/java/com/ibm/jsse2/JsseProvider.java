/*
 * Registers a single SSLContext service named TLS, with no aliases and no attributes. Its
 * newInstance ignores the parameter and returns a new ec on every call.
 */
package com.ibm.jsse2;

import java.security.Provider;
import java.util.List;

/** The provider: SSLContext "TLS", for SSLv3 and TLS 1.0 to 1.2. */
public final class JsseProvider extends Provider {
  private static final long serialVersionUID = 1L;

  public JsseProvider() {
    super("JsseProvider", "1.0", "SSLContext for SSLv3 and TLS 1.0-1.2");
    putService(new Service(this, "SSLContext", "TLS", ec.class.getName(), List.of(), null) {
      @Override
      public Object newInstance(Object parameter) {
        return new ec();
      }
    });
  }
}
