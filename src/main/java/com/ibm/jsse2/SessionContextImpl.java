/*
 * Caches sessions in two maps under one lock: byId is keyed by value-compared SessionId, and
 * byPeer by "host:port". put registers a session in both maps, and evicts the oldest inserted
 * entry when a positive cacheSize is exceeded; a cacheSize of 0 never evicts. remove drops a
 * session from both maps.
 */
package com.ibm.jsse2;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/** A session cache, by session id and, for clients, by peer host and port. */
final class SessionContextImpl implements SSLSessionContext {
  private final Map<SessionId, SSLSessionImpl> byId = new LinkedHashMap<>();
  private final Map<String, SSLSessionImpl> byPeer = new LinkedHashMap<>();
  private int timeout = 86400, cacheSize;

  synchronized SSLSessionImpl get(String host, int port) {
    return byPeer.get(host + ':' + port);
  }

  synchronized SSLSessionImpl get(byte[] id) {
    return byId.get(new SessionId(id));
  }

  synchronized void put(SSLSessionImpl session) {
    session.setContext(this);
    byId.put(session.getSessionId(), session);
    if (session.cacheKey() != null) {
      byPeer.put(session.cacheKey(), session);
    }
    // Example: with cacheSize 2, a third distinct put makes byId hold 3, so the first-inserted
    // session is removed. Re-putting an existing id keeps its original position in the insertion
    // order.
    if (cacheSize > 0 && byId.size() > cacheSize) {
      remove(byId.values().iterator().next());
    }
  }

  synchronized void remove(SSLSessionImpl session) {
    byId.remove(session.getSessionId());
    byPeer.values().remove(session);
  }

  @Override
  public synchronized Enumeration<byte[]> getIds() {
    // Each id is copied through b, so callers can't alter the map keys.
    return Collections.enumeration(
        byId.keySet().stream().map(SessionId::b).collect(java.util.stream.Collectors.toList()));
  }

  @Override
  public SSLSession getSession(byte[] id) {
    return get(id);
  }

  @Override
  public void setSessionTimeout(int seconds) {
    if (seconds < 0) {
      throw new IllegalArgumentException("Negative timeout");
    }
    timeout = seconds;
  }

  @Override
  public int getSessionTimeout() {
    return timeout;
  }

  @Override
  public void setSessionCacheSize(int size) {
    if (size < 0) {
      throw new IllegalArgumentException("Negative cache size");
    }
    cacheSize = size;
  }

  @Override
  public int getSessionCacheSize() {
    return cacheSize;
  }
}
