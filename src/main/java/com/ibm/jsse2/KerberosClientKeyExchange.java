/*
 * Builds the client's Kerberos key exchange message. The constructor takes the Subject from the
 * given access control context and has GSS obtain a service ticket for the host into that Subject.
 * It then fills a 48-byte premaster secret with random bytes, stamps the version into it and
 * encrypts it under the ticket's session key. write() sends the encoded ticket and the encrypted
 * secret, preMasterSecret() hands out copies for key derivation, and e() and f() return the
 * ticket's client and server principals.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AccessControlContext;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;

import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Kerberos ClientKeyExchange (RFC 2712) of EngineClientHandshaker: a service ticket for host/HOST
 * obtained with the caller's Kerberos credentials, and the premaster secret encrypted with the
 * ticket's session key (key usage 0; RFC 2712 names none).
 */
final class KerberosClientKeyExchange extends Message {
  private final byte[] ticket, encrypted, preMaster = new byte[48];
  private final KerberosPrincipal client, server;

  @SuppressWarnings("removal")
  KerberosClientKeyExchange(String host, sc conn, AccessControlContext context, ac version, SecureRandom random)
      throws IOException {
    super(16);
    Subject subject = Subject.getSubject(context);
    // Without a Subject there are no Kerberos credentials to use, so the handshake fails before
    // any ticket is requested.
    if (subject == null) {
      throw new SSLHandshakeException("No Kerberos Subject in the calling context");
    }
    KerberosTicket serviceTicket = serviceTicket(subject, host);
    random.nextBytes(preMaster);
    // The first two bytes carry the version value high byte first, so 0x0303 gives 03 03; the
    // other 46 bytes stay random.
    preMaster[0] = (byte) (version.y >> 8);
    preMaster[1] = (byte) version.y;
    try {
      EncryptionKey key = new EncryptionKey(serviceTicket.getSessionKeyType(),
          serviceTicket.getSessionKey().getEncoded());
      // The encrypted result is encoded with KrbCodec, so encrypted holds that encoding rather
      // than bare ciphertext.
      encrypted = KrbCodec.encode(EncryptionHandler.encrypt(preMaster, key, KeyUsage.NONE));
    } catch (KrbException e) {
      // Only the message of the Kerberos error is kept; the exception itself is not attached as
      // the cause.
      throw new SSLHandshakeException("Cannot encrypt the premaster secret: " + e.getMessage());
    }
    ticket = serviceTicket.getEncoded();
    client = serviceTicket.getClient();
    server = serviceTicket.getServer();
  }

  /** GSS asks the KDC for the ticket and keeps it among the Subject's credentials. */
  @SuppressWarnings("removal")
  private static KerberosTicket serviceTicket(Subject subject, String host) throws SSLHandshakeException {
    try {
      return Subject.doAs(subject, (PrivilegedExceptionAction<KerberosTicket>) () -> {
        GSSManager manager = GSSManager.getInstance();
        GSSContext gss = manager.createContext(manager.createName("host@" + host, GSSName.NT_HOSTBASED_SERVICE),
            new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
        try {
          // Starting the context with an empty token is how GSS is made to fetch the ticket. Its
          // output token is not used, and the finally block disposes the context even when this
          // step throws.
          gss.initSecContext(new byte[0], 0, 0);
        } finally {
          gss.dispose();
        }
        // The ticket is looked up among the Subject's private credentials by the server name
        // prefix host/HOST@, so a ticket from any realm matches.
        for (KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class)) {
          if (ticket.getServer().getName().startsWith("host/" + host + "@")) {
            return ticket;
          }
        }
        // No matching ticket ends the action with NO_CRED. It arrives wrapped in a
        // PrivilegedActionException and is attached as the cause of the SSLHandshakeException.
        throw new GSSException(GSSException.NO_CRED);
      });
    } catch (PrivilegedActionException e) {
      throw (SSLHandshakeException) new SSLHandshakeException("No Kerberos service ticket for " + host)
          .initCause(e.getCause());
    }
  }

  @Override
  void write(HandshakeOutStream out) {
    out.putBytes16(ticket);
    // The middle of the three length-prefixed fields is always written empty.
    out.putBytes16(new byte[0]);
    out.putBytes16(encrypted);
  }

  KerberosPrincipal e() {
    return client;
  }

  KerberosPrincipal f() {
    return server;
  }

  byte[] preMasterSecret() {
    // Returns a copy, so a caller cannot change the secret this message holds.
    return preMaster.clone();
  }
}
