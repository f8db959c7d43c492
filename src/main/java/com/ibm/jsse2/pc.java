package com.ibm.jsse2;

import java.security.KeyManagementException;

/** The default trust manager under the name EngineClientHandshaker checks: anonymous suites are refused with it. */
final class pc extends DefaultTrustManager {
  pc() throws KeyManagementException {
  }
}
