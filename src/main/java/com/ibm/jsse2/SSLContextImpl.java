/*
 * Holds what every socket, server socket and engine made by one context shares: a key manager, a
 * trust manager, a SecureRandom and two session caches, one for clients and one for servers.
 * engineInit must run first, because the factories and engines it hands out get the context itself
 * and read these values through the package-level getters. A non-null random marks the context as
 * initialized. Before that, asking for a factory or an engine throws IllegalStateException, while
 * the session contexts can be read at any time.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/** The SSLContext of the provider: key and trust managers, randomness and the session caches. */
class SSLContextImpl extends SSLContextSpi {
  /** The key manager of a context that was given none. */
  private static final X509ExtendedKeyManager NO_KEYS = new X509ExtendedKeyManager() {
    // Every lookup answers null, so no alias, chain or key is ever found; the engine alias methods
    // are the ones X509ExtendedKeyManager itself supplies.
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return null;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
      return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
      return null;
    }
  };

  /** A plain key manager as an extended one: its engine methods answer as the socket ones do. */
  private static X509ExtendedKeyManager extended(X509KeyManager keys) {
    // The wrapper keeps a reference to keys and asks it on every call, so it answers whatever that
    // manager answers at the time.
    return new X509ExtendedKeyManager() {
      @Override
      public String[] getClientAliases(String keyType, Principal[] issuers) {
        return keys.getClientAliases(keyType, issuers);
      }

      @Override
      public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return keys.chooseClientAlias(keyTypes, issuers, socket);
      }

      @Override
      public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        // An engine has no socket, so the plain manager is asked with null in its place and never
        // sees the engine.
        return keys.chooseClientAlias(keyTypes, issuers, null);
      }

      @Override
      public String[] getServerAliases(String keyType, Principal[] issuers) {
        return keys.getServerAliases(keyType, issuers);
      }

      @Override
      public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return keys.chooseServerAlias(keyType, issuers, socket);
      }

      @Override
      public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        // As on the client side, the engine is dropped and null is passed where the socket would
        // go.
        return keys.chooseServerAlias(keyType, issuers, null);
      }

      @Override
      public X509Certificate[] getCertificateChain(String alias) {
        return keys.getCertificateChain(alias);
      }

      @Override
      public PrivateKey getPrivateKey(String alias) {
        return keys.getPrivateKey(alias);
      }
    };
  }

  /**
   * Created with the context and never touched by engineInit, so a second engineInit leaves both
   * caches as they were.
   */
  private final SessionContextImpl clientSessions = new SessionContextImpl();
  private final SessionContextImpl serverSessions = new SessionContextImpl();
  private X509ExtendedKeyManager keyManager;
  private X509TrustManager trustManager;
  /**
   * Null until engineInit has run; checkInit treats it as the initialized flag.
   */
  private SecureRandom random;

  @Override
  protected void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom secureRandom)
      throws KeyManagementException {
    // Reset first so a repeated engineInit never keeps the earlier manager; it stays NO_KEYS when
    // the array is null, empty or holds no X509KeyManager.
    keyManager = NO_KEYS;
    for (KeyManager km : keyManagers == null ? new KeyManager[0] : keyManagers) {
      if (km instanceof X509KeyManager) {
        // Only the first X509KeyManager in the array is used; a plain one is wrapped so the engine
        // alias methods have answers.
        keyManager = km instanceof X509ExtendedKeyManager ? (X509ExtendedKeyManager) km : extended((X509KeyManager) km);
        break;
      }
    }
    trustManager = null;
    for (TrustManager tm : trustManagers == null ? new TrustManager[0] : trustManagers) {
      if (tm instanceof X509TrustManager) {
        // The first X509TrustManager is passed to a new oc, and later ones are ignored.
        trustManager = new oc((X509TrustManager) tm);
        break;
      }
    }
    if (trustManager == null) {
      // Reached when the array is null, empty or has no X509TrustManager.
      trustManager = new DefaultTrustManager();
    }
    // A caller's SecureRandom is used as given; otherwise a new default one is created.
    random = secureRandom != null ? secureRandom : new SecureRandom();
  }

  private void checkInit() {
    if (random == null) {
      throw new IllegalStateException("SSLContext is not initialized");
    }
  }

  X509TrustManager getTrustManager() {
    return trustManager;
  }

  X509ExtendedKeyManager getKeyManager() {
    return keyManager;
  }

  SecureRandom getSecureRandom() {
    return random;
  }

  @Override
  protected SSLSocketFactory engineGetSocketFactory() {
    checkInit();
    return new SSLSocketFactoryImpl(this);
  }

  @Override
  protected SSLServerSocketFactory engineGetServerSocketFactory() {
    checkInit();
    return new SSLServerSocketFactoryImpl(this);
  }

  @Override
  protected SSLEngine engineCreateSSLEngine() {
    // A null host and port -1, as in the no-argument SSLEngine form.
    return engineCreateSSLEngine(null, -1);
  }

  @Override
  protected SSLEngine engineCreateSSLEngine(String host, int port) {
    checkInit();
    return new SSLEngineImpl(this, host, port);
  }

  @Override
  protected SSLSessionContext engineGetClientSessionContext() {
    return clientSessions;
  }

  @Override
  protected SSLSessionContext engineGetServerSessionContext() {
    return serverSessions;
  }
}
