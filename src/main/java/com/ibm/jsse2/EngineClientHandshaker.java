/*
 * Drives the client side of the handshake. w() builds the ClientHello, possibly offering a cached
 * session, and a(byte, int) sends each incoming message by type to a handler that checks it and
 * stores what later steps need. The server certificate key Y, the key exchange key Z and the
 * values in ab_2, bb_2 and cb are used up when ServerHelloDone arrives. That handler sends the
 * client certificate, the key exchange and CertificateVerify, derives the premaster secret and
 * sends Finished. Messages must come in rising type order, tracked in q, and a resumed session
 * jumps straight to Finished. The fields lb_2, kb and jb decide whether a renegotiated server
 * certificate must match the earlier one.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

// Client side of the handshake
final class EngineClientHandshaker extends EngineClientHandshakerBase
{
	// when set, a renegotiated server certificate is not compared with the one of the previous session
	private static boolean jb;
	// set when this handshake renegotiates an established connection
	private boolean lb_2;
	// curve id chosen by the server
	protected int eb = -1;
	// curves extension received in the server hello
	private EllipticCurvesExtension db;
	// certificate request received from the server
	private Message.CertificateRequest fb;
	// key received in the server key exchange message
	private PublicKey Z;
	// public key of the server certificate
	private PublicKey Y;
	/**
	 * Created on the curve of the server's EC key. Its a() output goes into the client key
	 * exchange, and a(key) later yields the premaster secret.
	 */
	private w cb;
	// server's public value from the DH server key exchange
	private BigInteger ab_2;
	/**
	 * Built from the values of a DH server key exchange, and required before the DH key exchange
	 * message can be sent.
	 */
	private t bb_2;
	// whether a server key exchange message was received
	private boolean hb;
	// peer certificates of the session being resumed
	private X509Certificate[] kb = null;
	/**
	 * Set from the certificate request's key algorithms when the negotiated version is at or above
	 * ac.h.
	 */
	lc gb = null;
	// protocol version offered in the client hello
	private ac ib;
	private ub mb;
	// decoded message strings
	private static final String[] nb;

	/**
	 * The last flag becomes lb_2. The two constructors differ only in passing a socket or an
	 * engine to the superclass.
	 */
	EngineClientHandshaker(SSLSocketImpl socket, sc context, HandshakeRequest protocolVersion, ac activeProtocolVersion, boolean secureEmptyRenegoInfoExt, boolean secureRenegotiation)
	{
		super(socket, context, protocolVersion, true, true, activeProtocolVersion, secureEmptyRenegoInfoExt);
		this.lb_2 = secureRenegotiation;
	}

	EngineClientHandshaker(SSLEngineImpl engine, sc context, HandshakeRequest protocolVersion, ac activeProtocolVersion, boolean secureEmptyRenegoInfoExt, boolean secureRenegotiation)
	{
		super(engine, context, protocolVersion, true, true, activeProtocolVersion, secureEmptyRenegoInfoExt);
		this.lb_2 = secureRenegotiation;
	}

	/**
	 * Dispatches one incoming handshake message. A type not above q is out of order, except
	 * HelloRequest (0), which is let through at any time. After a message is handled, q rises to
	 * its type, so repeats and earlier types are refused: after ServerHello (2) a Certificate (11)
	 * passes, but a second ServerHello does not.
	 */
	@Override
	void a(byte type, int length) throws IOException
	{
		if (this.q >= type && type != 0) {
			throw new SSLProtocolException(nb[89] + type);
		}
		switch (type) {
		case 0:
			this.a(new Message.HelloRequest(this.o_2));
			break;
		case 2:
			this.serverHello(new Message.ServerHello(this.o_2, length));
			break;
		case 11: {
			// A Certificate message is unexpected for anonymous or Kerberos exchanges, so alert 10
			// is raised before any parsing.
			if (this.y == r.KeyExchange.K_DH_ANON || this.y == r.KeyExchange.K_ECDH_ANON || this.y == r.KeyExchange.K_KRB5 || this.y == r.KeyExchange.K_KRB5_EXPORT) {
				this.a((byte)10, nb[88]);
			}
			final Message.Certificate mesg = new Message.Certificate(this.o_2);
			this.a(mesg);
			// The leaf's key is kept in Y, for verifying signed server key exchanges and for RSA
			// and fixed ECDH key exchange.
			this.Y = this.v.getPeerCertificates()[0].getPublicKey();
			break;
		}
		case 12:
		{
			// Records that a ServerKeyExchange arrived; ServerHello resets it for each handshake.
			this.hb = true;
			switch (this.y) {
			// RSA_EXPORT needs the certificate key to verify the temporary key, then falls through
			// into the RSA parsing.
			case K_RSA_EXPORT:
				if (this.Y == null) {
					throw new SSLProtocolException(nb[72]);
				}
			case K_RSA:
				try {
					this.a(new Message.RsaServerKeyExchange(this.o_2, this.Y));
				}
				catch (GeneralSecurityException e1) {
					this.a(nb[87], e1);
				}
				break;
			case K_DH_ANON:
				try {
					// Anonymous DH parameters are parsed without a certificate key, so no
					// signature is checked against one.
					this.a(new Message.DhServerKeyExchange(this.o_2, this.a, this.x.o));
				}
				catch (GeneralSecurityException e1) {
					this.a(nb[87], e1);
				}
				break;
			case K_DHE_DSS:
			case K_DHE_RSA:
				try {
					// Signed parameters are parsed with the certificate key and with the values
					// saved in t from the ClientHello and in u from the ServerHello.
					this.a(new Message.DhServerKeyExchange(this.o_2, this.Y, this.t.a, this.u.a, length, this.f, this.a, this.x.o));
				}
				catch (GeneralSecurityException e1) {
					this.a(nb[87], e1);
				}
				break;
			case K_ECDH_ANON:
			case K_ECDHE_ECDSA:
			case K_ECDHE_RSA:
				try {
					this.a(new Message.EcdhServerKeyExchange(this.o_2, this.Y, this.t.a, this.u.a, this.f, this.a));
				}
				catch (GeneralSecurityException e1) {
					this.a(nb[87], e1);
				}
				break;
			// Kerberos and fixed DH or ECDH suites carry no ServerKeyExchange, so receiving one is
			// a protocol error.
			case K_KRB5:
			case K_KRB5_EXPORT:
				throw new SSLProtocolException(nb[97]);
			case K_ECDH_ECDSA:
			case K_DH_RSA:
			case K_DH_DSS:
			case K_ECDH_RSA:
				throw new SSLProtocolException(nb[98] + this.y);
			default:
				throw new SSLProtocolException(nb[96] + this.y);
			}
			break;
		}
		case 13: {
			// Anonymous and Kerberos exchanges may not ask for a client certificate.
			if (this.y == r.KeyExchange.K_DH_ANON || this.y == r.KeyExchange.K_ECDH_ANON) {
				throw new SSLHandshakeException(nb[95]);
			}
			if (this.y == r.KeyExchange.K_KRB5 || this.y == r.KeyExchange.K_KRB5_EXPORT) {
				throw new SSLHandshakeException(nb[94]);
			}
			this.fb = new Message.CertificateRequest(this.o_2, this.a);
			if (L != null && Debug.isOn(nb[0])) {
				this.fb.a(System.out);
			}
			// At or above ac.h, the request must list signature algorithms that map to key
			// algorithms and then to issuers. An empty result at any step fails the handshake, and
			// the issuers are stored both on the handshake and on the session v.
			if (this.a.y >= ac.h.y) {
				final Collection sigAlgParams = this.fb.d();
				if (sigAlgParams == null || sigAlgParams.isEmpty()) {
					throw new SSLHandshakeException(nb[93]);
				}
				Collection certificateRequestKeyAlgs = kc.d(sigAlgParams);
				if (certificateRequestKeyAlgs == null || certificateRequestKeyAlgs.isEmpty()) {
					throw new SSLHandshakeException(nb[92]);
				}
				this.gb = kc.e(certificateRequestKeyAlgs);
				Collection certificateIssuers = kc.a(certificateRequestKeyAlgs);
				if (certificateIssuers.isEmpty()) {
					throw new SSLHandshakeException(nb[91]);
				}
				this.a(certificateIssuers);
				this.v.a(certificateIssuers);
			}
			break;
		}
		case 14: {
			// A ServerHelloDone whose handling throws an IOException is answered with alert 40,
			// handshake_failure.
			try {
				this.a(new Message.ServerHelloDone(this.o_2));
				break;
			}
			catch (IOException e2) {
				this.a((byte)40, e2);
			}
			break;
		}
		case 20: {
			this.a(new Message.Finished(this.a, this.o_2, this.x));
			break;
		}
		default: {
			throw new SSLProtocolException(nb[90] + type);
		}
		}
		// q only ever rises, so a HelloRequest that arrives mid-handshake leaves the order state
		// as it was.
		if (this.q < type) {
			this.q = type;
		}
	}

	/**
	 * Calls v() only while no message has been handled yet (q below 1); a HelloRequest that
	 * arrives during a handshake is only traced.
	 */
	private void a(final Message.HelloRequest mesg) throws IOException
	{
		if (L != null && Debug.isOn(nb[0])) {
			mesg.a(System.out);
		}
		if (this.q < 1) {
			this.v();
		}
	}

	/**
	 * Checks the ServerHello, fixes the version, suite, server value u and session, then takes one
	 * of two paths. Either it resumes the cached session and sets q to 19, so only Finished can
	 * follow, or it creates a new session and checks the extensions.
	 */
	private void serverHello(final Message.ServerHello mesg) throws IOException
	{
		// Reset for each ServerHello, so a ServerKeyExchange seen in an earlier handshake does not
		// count.
		this.hb = false;
		if (L != null && Debug.isOn(nb[0])) {
			mesg.a(System.out);
		}
		// An anonymous suite needs a trust manager that accepts a missing certificate. The default
		// one is refused outright; a custom one is asked with a null chain and the key-exchange
		// name, and a rejection of either kind fails the handshake.
		if (mesg.s.i == r.KeyExchange.K_DH_ANON || mesg.s.i == r.KeyExchange.K_ECDH_ANON) {
			final X509TrustManager tm = this.s.c();
			if (tm instanceof DefaultTrustManager) {
				throw new SSLHandshakeException(nb[26] + mesg.s);
			}
			final String authType = mesg.s.i.name;
			try {
				tm.checkServerTrusted(null, authType);
			}
			catch (IllegalArgumentException iae) {
				throw new SSLHandshakeException(nb[30] + tm.getClass().getName() + nb[34] + mesg.s);
			}
			catch (CertificateException ce) {
				throw new SSLHandshakeException(nb[30] + tm.getClass().getName() + nb[34] + mesg.s);
			}
			// With X set, a renegotiation whose first handshake stored a certificate digest may
			// not switch to an anonymous suite. An initial handshake clears the stored digest
			// instead.
			if (X) {
				if (this.lb_2) {
					if (this.l != null) {
						if (this.l.z() != null) {
							this.a((byte)40, nb[7]);
						}
					}
					else if (this.m.q() != null) {
						this.a((byte)40, nb[7]);
					}
				}
				else if (this.l != null) {
					this.l.c(null);
				}
				else {
					this.m.c(null);
				}
			}
		}
		final ac mesgVersion = mesg.p;
		// The server's version must pass d(); it is then handed to n and to b().
		if (!this.d(mesgVersion)) {
			throw new SSLHandshakeException(nb[10] + mesgVersion + nb[13] + nb[16]);
		}
		this.n.a(mesgVersion);
		this.b(mesgVersion);
		this.u = mesg.q;
		// The chosen suite must pass the same b() check that w() applies to the offered list, or
		// the handshake ends with illegal_parameter (47).
		if (!this.b(mesg.s)) {
			this.a((byte)47, nb[19] + mesg.s);
		}
		this.a(mesg.s);
		if (this.a.y >= ac.h.y) {
			this.n.b(this.x.l.a());
		}
		// Only compression method 0 is accepted.
		if (mesg.t != 0) {
			this.a((byte)47, nb[22] + mesg.t);
		}
		// On an initial handshake, whether the renegotiation_info extension is present is stored
		// through l or m. Its absence is fatal when S is 1 or 3 and is only traced otherwise.
		if (!this.lb_2) {
			final boolean renegotiationIndicated = this.a(mesg);
			if (this.l != null) {
				this.l.e(renegotiationIndicated);
			}
			else {
				this.m.a(renegotiationIndicated);
			}
			if (!renegotiationIndicated) {
				if (this.S == 1 || this.S == 3) {
					this.a((byte)40, nb[25]);
				}
				else if (L != null && Debug.isOn(nb[0])) {
					System.out.println(nb[29]);
				}
			}
		}
		else {
			// On renegotiation, N == 3 always refuses: from ac.f on a no_renegotiation warning
			// (100) goes first, then handshake_failure.
			if (this.N == 3) {
				if (this.a.y >= ac.f.y) {
					this.a((byte)100);
				}
				this.a((byte)40, nb[33]);
			}
			// If the earlier handshake recorded secure renegotiation, the extension is checked by
			// a(Message). Otherwise N == 1 allows the renegotiation only when the ServerHello has
			// no renegotiation_info, and any other N refuses it.
			boolean renegotiationIndicated = this.l != null ? this.l.w() : this.m.n();
			if (renegotiationIndicated) {
				this.a((Message)mesg);
			}
			else if (this.N == 1) {
				if (mesg.u.a(ab.m) != null) {
					this.a((byte)40, nb[6]);
				}
				if (L != null && Debug.isOn(nb[0])) {
					System.out.println(nb[9]);
				}
			}
			else {
				if (L != null && Debug.isOn(nb[0])) {
					System.out.println(nb[12]);
				}
				if (this.a.y >= ac.f.y) {
					this.a((byte)100);
				}
				this.a((byte)40, nb[15]);
			}
		}
		if (this.v != null) {
			// An echoed session id means the server is resuming, so the suite and version must be
			// exactly those of the cached session.
			if (this.v.d().equals(mesg.r_2)) {
				final r sessionSuite = this.v.e();
				if (this.x != sessionSuite) {
					throw new SSLProtocolException(nb[18]);
				}
				final ac sessionVersion = this.v.f();
				if (this.a != sessionVersion) {
					throw new SSLProtocolException(nb[21]);
				}
				// For a Kerberos session, the cached local principal must be among the principals
				// of the current Subject, which is read in a privileged action. If the Subject or
				// the principal is missing, resumption fails.
				if (sessionSuite.i == r.KeyExchange.K_KRB5 || sessionSuite.i == r.KeyExchange.K_KRB5_EXPORT) {
					final Principal localPrincipal = this.v.getLocalPrincipal();
					Subject localSubject = null;
					try {
						localSubject = AccessController.doPrivileged(new PrivilegedExceptionAction<Subject>() {
							@Override
							public Subject run() throws Exception {
								return Subject.getSubject(EngineClientHandshaker.this.g());
							}
						});
					}
					catch (PrivilegedActionException e) {
						localSubject = null;
						if (L != null && Debug.isOn(nb[24])) {
							System.out.println(nb[28]);
						}
					}
					if (localSubject == null) {
						if (L != null && Debug.isOn(nb[24])) {
							System.out.println(nb[8]);
						}
						throw new SSLProtocolException(nb[11]);
					}
					final Set<Principal> princs = localSubject.getPrincipals(Principal.class);
					if (!princs.contains(localPrincipal)) {
						throw new SSLProtocolException(nb[32]);
					}
					if (L != null && Debug.isOn(nb[24])) {
						System.out.println(nb[5]);
					}
				}
				// z marks the handshake as resumed, and q at 19 makes the server's Finished (20)
				// the only message accepted next.
				this.z = true;
				this.q = 19;
				this.a(this.v.a());
				if (L != null && Debug.isOn(nb[24])) {
					System.out.println(nb[14] + this.v);
				}
			}
			else {
				// The server did not resume, so the cached session is dropped; with A false this
				// throws.
				this.v = null;
				if (!this.A) {
					throw new SSLException(nb[17]);
				}
			}
		}
		// Creates a new session; this branch is also taken after a declined resumption has cleared
		// v.
		if (!this.z || this.v == null) {
			for (final nb ext : mesg.u.a()) {
				final ab type = ext.a;
				// Only four extension types may appear in the ServerHello; any other gets
				// unsupported_extension (110).
				if (type != ab.j && type != ab.k && type != ab.d && type != ab.m) {
					this.a((byte)110, nb[20] + type);
				}
			}
			if (this.a.y >= ac.h.y) {
				this.db = (EllipticCurvesExtension)mesg.u.a(ab.j);
				// In Suite B modes the server must name exactly one curve: 23 or 24 in mode 1, and
				// 24 in mode 2. That curve is kept in eb.
				if (this.db != null && (EngineClientSettings.suiteB == 1 || EngineClientSettings.suiteB == 2)) {
					final int[] namedCurves = this.db.b();
					if (namedCurves.length != 1) {
						throw new SSLProtocolException(nb[27]);
					}
					if (EngineClientSettings.suiteB == 1) {
						if (!this.db.a(23) && !this.db.a(24)) {
							throw new SSLProtocolException(nb[23]);
						}
						this.eb = namedCurves[0];
					}
					else if (EngineClientSettings.suiteB == 2) {
						if (!this.db.a(24)) {
							throw new SSLProtocolException(nb[23]);
						}
						this.eb = namedCurves[0];
					}
				}
			}
			this.v = new SSLSessionImpl(this.a, this.x, this.i(), mesg.r_2, this.a(), this.d());
			this.a(this.v);
			if (L != null && Debug.isOn(nb[0])) {
				System.out.println(nb[31] + this.x);
			}
		}
		else {
			// A resumed session still gets n.c(null) at or above ac.h, as a full handshake does
			// when no CertificateVerify is sent.
			if (this.a.y >= ac.h.y) {
				this.n.c(null);
			}
			this.a(this.v);
		}
	}

	/**
	 * The temporary RSA key is accepted only when mesg.a confirms it against the certificate key
	 * and the values in t and u. It is then kept in Z for an export RSA exchange.
	 */
	private void a(final Message.RsaServerKeyExchange mesg) throws IOException, GeneralSecurityException
	{
		if (L != null && Debug.isOn(nb[0])) {
			mesg.a(System.out);
		}
		final boolean ok = mesg.a(this.Y, this.t, this.u);
		if (!ok) {
			this.a((byte)40, nb[100]);
		}
		this.Z = mesg.c();
	}

	private void a(final Message.DhServerKeyExchange mesg) throws IOException
	{
		if (L != null && Debug.isOn(nb[0])) {
			mesg.a(System.out);
		}
		// bb_2 is built from the message's c() and d() values and from s.a(). ab_2 holds the
		// server's value until the premaster secret is computed, after the client key exchange has
		// been sent.
		this.bb_2 = new t(mesg.c(), mesg.d(), this.s.a());
		this.ab_2 = mesg.e();
	}

	private void a(final Message.EcdhServerKeyExchange mesg) throws IOException
	{
		if (L != null && Debug.isOn(nb[0])) {
			mesg.a(System.out);
		}
		final ECPublicKey ecpk = mesg.c();
		// cb is created on the curve parameters of the server's key, and that key goes to Z for
		// the agreement.
		this.cb = new w(ecpk.getParams(), this.s.a());
		this.Z = ecpk;
	}

	/**
	 * Sends the client's flight in order: a Certificate if one was requested, then the key
	 * exchange, then CertificateVerify when a client private key was chosen, and last Finished
	 * through b(false).
	 */
	private void a(final Message.ServerHelloDone mesg) throws IOException
	{
		if (L != null && Debug.isOn(nb[0])) {
			mesg.a(System.out);
		}
		this.o_2.a();
		PrivateKey certPrivateKey = null;
		PublicKey certPublicKey = null;
		X509Certificate[] certChain = null;
		final boolean aliasChecked = false;
		Message.Certificate certmesg = null;
		if (this.fb != null) {
			final X509ExtendedKeyManager x509km = this.s.b();
			if (L != null && Debug.isOn(nb[0])) {
				System.out.println(nb[82] + x509km.getClass().getName());
			}
			final List<String> keyTypes = new ArrayList<String>(4);
			// Each requested certificate type maps to a key type at most once. Types 1 and 2 map
			// to fixed strings; type 64 maps to one of two strings, chosen by version, and only
			// when vb.a() returns true.
			for (int i = 0; i < this.fb.C.length; ++i) {
				String typ = null;
				switch (this.fb.C[i]) {
				case 1: {
					typ = nb[39];
					break;
				}
				case 2: {
					typ = nb[81];
					break;
				}
				case 64: {
					if (this.a.y >= ac.h.y) {
						typ = (vb.a() ? nb[44] : null);
						break;
					}
					typ = (vb.a() ? nb[80] : null);
					break;
				}
				}
				if (typ != null && !keyTypes.contains(typ)) {
					keyTypes.add(typ);
				}
			}
			String alias = null;
			final int keyTypesSize = keyTypes.size();
			// With no usable key type, the key manager is not asked and no client certificate is
			// chosen.
			if (keyTypesSize != 0) {
				final String[] typeArray = keyTypes.toArray(new String[keyTypesSize]);
				// chooseClientAlias takes a Socket and chooseEngineClientAlias takes an SSLEngine,
				// so whichever of l or m this handshaker was built with decides the call.
				if (this.l != null) {
					alias = x509km.chooseClientAlias(typeArray, this.fb.c(), this.l);
				}
				else {
					alias = x509km.chooseEngineClientAlias(typeArray, this.fb.c(), this.m);
				}
			}
			if (alias != null) {
				certChain = x509km.getCertificateChain(alias);
				if (certChain != null && certChain.length != 0) {
					certPublicKey = certChain[0].getPublicKey();
					// An EC certificate on a curve this side does not support is dropped, so no
					// certificate is sent for it.
					if (certPublicKey instanceof ECPublicKey) {
						final int cid = EcCurves.getCurveId(((ECPublicKey)certPublicKey).getParams());
						if (!EllipticCurvesExtension.isSupported(cid)) {
							certPublicKey = null;
						}
						if (aliasChecked) {
							if (this.Y instanceof ECPublicKey && cid != EcCurves.getCurveId(((ECPublicKey)this.Y).getParams())) {
								certPublicKey = null;
								this.a((byte)40, nb[79]);
							}
							if (L != null && Debug.isOn(nb[0])) {
								System.out.println(nb[78]);
							}
						}
					}
					if (certPublicKey != null) {
						certmesg = new Message.Certificate(certChain);
						certPrivateKey = x509km.getPrivateKey(alias);
						// The chosen key and chain are recorded on the session before the
						// Certificate message goes out.
						this.v.a(certPrivateKey);
						this.v.b(certChain);
					}
				}
			}
			// Without a usable certificate, versions from ac.f on send an empty Certificate;
			// earlier versions send alert 41 instead.
			if (certmesg == null) {
				if (this.a.y >= ac.f.y) {
					certmesg = new Message.Certificate(new X509Certificate[0]);
				}
				else {
					this.a((byte)41);
				}
			}
			if (certmesg != null) {
				if (L != null && Debug.isOn(nb[0])) {
					certmesg.a(System.out);
				}
				certmesg.a(this.p);
			}
		}
		Message keyExchangeMessage = null;
		SecretKey preMasterSecret = null;
		// Builds the key exchange message for the negotiated exchange. Each case fails if the
		// value it needs from the Certificate or the ServerKeyExchange never arrived.
		switch (this.y) {
		case K_RSA:
		case K_RSA_EXPORT: {
			if (this.Y == null) {
				throw new SSLProtocolException(nb[72]);
			}
			PublicKey key = null;
			// Plain RSA encrypts to the certificate key. Export RSA also uses it when it is an RSA
			// key and vb.a(Y) is at most 512; otherwise it needs the temporary key Z from the
			// ServerKeyExchange.
			if (this.y == r.KeyExchange.K_RSA) {
				key = this.Y;
			}
			else if (this.Y instanceof RSAPublicKey && vb.a(this.Y) <= 512) {
				key = this.Y;
			}
			else {
				if (this.Z == null) {
					throw new SSLProtocolException(nb[77]);
				}
				key = this.Z;
			}
			keyExchangeMessage = new jb(this.a, this.ib, this.s.a(), key);
			break;
		}
		case K_DH_ANON:
		case K_DHE_DSS:
		case K_DHE_RSA:
		{
			if (this.bb_2 == null) {
				throw new SSLProtocolException(nb[76]);
			}
			keyExchangeMessage = new eb(this.bb_2.c());
			break;
		}
		case K_ECDH_ANON:
		case K_ECDHE_ECDSA:
		case K_ECDHE_RSA:
		{
			if (this.cb == null) {
				throw new SSLProtocolException(nb[75]);
			}
			keyExchangeMessage = new fb(this.cb.a());
			break;
		}
		// Fixed DH sends the message without a public value.
		case K_DH_RSA:
		case K_DH_DSS: {
			keyExchangeMessage = new eb();
			break;
		}
		case K_ECDH_ECDSA:
		case K_ECDH_RSA: {
			if (this.Y == null) {
				throw new SSLProtocolException(nb[72]);
			}
			if (!(this.Y instanceof ECPublicKey)) {
				throw new SSLProtocolException(nb[74]);
			}
			if (!aliasChecked) {
				// For fixed ECDH a new key is made on the curve of the server certificate, and its
				// public point is sent.
				final ECParameterSpec parms = ((ECPublicKey)this.Y).getParams();
				this.cb = new w(parms, this.s.a());
				keyExchangeMessage = new fb(this.cb.a());
			}
			else {
				this.cb = new w(certPrivateKey, certPublicKey);
				keyExchangeMessage = new fb();
			}
			break;
		}
		case K_KRB5:
		case K_KRB5_EXPORT: {
			// Kerberos needs a host name from a(); the message's e() and f() values are stored on
			// the session before the message is sent.
			final String hostname = this.a();
			if (hostname == null) {
				throw new IOException(nb[73]);
			}
			final KerberosClientKeyExchange kerberosMessage = new KerberosClientKeyExchange(hostname, this.c(), this.g(), this.a, this.s.a());
			this.v.a(kerberosMessage.e());
			this.v.b(kerberosMessage.f());
			keyExchangeMessage = kerberosMessage;
			break;
		}
		default: {
			throw new RuntimeException(nb[71] + this.y);
		}
		}
		if (L != null && Debug.isOn(nb[0])) {
			keyExchangeMessage.a(System.out);
		}
		// The message is written and flushed before the premaster secret is computed below.
		keyExchangeMessage.a(this.p);
		this.p.a();
		this.p.flush();
		switch (this.y) {
		case K_RSA:
		case K_RSA_EXPORT: {
			preMasterSecret = ((jb)keyExchangeMessage).q;
			break;
		}
		case K_DH_ANON:
		case K_DHE_DSS:
		case K_DHE_RSA: {
			// The true flag makes the server's DH value go through the range check before
			// agreement.
			preMasterSecret = this.bb_2.a(this.ab_2, true);
			break;
		}
		case K_ECDH_ANON:
		case K_ECDHE_ECDSA:
		case K_ECDHE_RSA: {
			// Ephemeral ECDH agrees with the ServerKeyExchange key in Z, and fixed ECDH with the
			// certificate key in Y.
			preMasterSecret = this.cb.a(this.Z);
			break;
		}
		case K_ECDH_ECDSA:
		case K_ECDH_RSA: {
			preMasterSecret = this.cb.a(this.Y);
			break;
		}
		case K_KRB5:
		case K_KRB5_EXPORT: {
			final byte[] secretBytes = ((KerberosClientKeyExchange)keyExchangeMessage).preMasterSecret();
			preMasterSecret = new SecretKeySpec(secretBytes, nb[86]);
			break;
		}
		default: {
			throw new IOException(nb[85] + this.y);
		}
		}
		// Runs before CertificateVerify and Finished are built, both of which read v.a().
		this.a(preMasterSecret, null);
		if (certPrivateKey != null && !aliasChecked) {
			Message.CertificateVerify certificateVerifyMessage = null;
			try {
				kc signingKeyAndAlg = null;
				// At or above ac.h, a signing key and algorithm are picked from g to fit the
				// private key. No match, or an empty name from kc.a, fails the handshake;
				// otherwise the name is passed to n.c.
				if (this.a.y >= ac.h.y) {
					final String alg = certPrivateKey.getAlgorithm();
					signingKeyAndAlg = kc.a(this.g, alg, certPrivateKey);
					if (signingKeyAndAlg == null) {
						throw new SSLHandshakeException(nb[70]);
					}
					final String ka = kc.a(signingKeyAndAlg);
					if (ka == null || ka.length() == 0) {
						throw new SSLHandshakeException(nb[84]);
					}
					this.n.c(ka);
				}
				certificateVerifyMessage = new Message.CertificateVerify(this.a, this.n, certPrivateKey, this.v.a(), this.s.a(), signingKeyAndAlg);
			}
			catch (GeneralSecurityException e) {
				this.a((byte)40, nb[83], e);
			}
			if (L != null && Debug.isOn(nb[0])) {
				certificateVerifyMessage.a(System.out);
			}
			certificateVerifyMessage.a(this.p);
			this.p.a();
		}
		else if (this.a.y >= ac.h.y) {
			this.n.c(null);
		}
		// In a full handshake the client's Finished is always sent here, before the server's.
		this.b(false);
	}

	/**
	 * Verifies the server's Finished and stores its verify data through l or m. In a resumed
	 * handshake the client's own Finished is sent only after this check passes. A full handshake
	 * puts the session in the client cache when v.b() is true.
	 */
	private void a(final Message.Finished mesg) throws IOException
	{
		if (L != null && Debug.isOn(nb[0])) {
			mesg.a(System.out);
		}
		// The 2 here pairs with the 1 that b() passes when it builds the client's Finished.
		final boolean verified = mesg.a(this.n, 2, this.v.a());
		if (this.l != null) {
			this.l.b(mesg.c());
		}
		else {
			this.m.b(mesg.c());
		}
		if (!verified) {
			this.a((byte)47, nb[102]);
		}
		if (this.z) {
			this.o_2.a();
			this.b(true);
		}
		// The session time is set on both paths. Only a new session is added to the cache, because
		// a resumed one came from it in w().
		this.v.a(System.currentTimeMillis());
		if (!this.z) {
			if (this.v.b()) {
				((SessionContextImpl)this.s.engineGetClientSessionContext()).put(this.v);
				if (L != null && Debug.isOn(nb[24])) {
					System.out.println(nb[101] + this.v);
				}
			}
			else if (L != null && Debug.isOn(nb[24])) {
				System.out.println(nb[103] + this.v);
			}
		}
	}

	/**
	 * Builds the client's Finished (side 1) from n, stores its verify data through l or m, sends
	 * it, and sets q to 19 so that only the server's Finished is accepted next.
	 */
	private void b(final boolean resumed) throws IOException
	{
		final Message.Finished finished = new Message.Finished(this.a, this.n, 1, this.v.a(), this.x);
		if (this.l != null) {
			this.l.a(finished.c());
		}
		else {
			this.m.a(finished.c());
		}
		this.a(finished, resumed);
		this.q = 19;
	}

	/**
	 * Builds the ClientHello. A cached session is offered only if v.b() is true, its suite passes
	 * b() and its version passes d(); its id and version are then used in the hello. When A is
	 * false resumption is required, and only the session's suite is offered, plus r.J on an
	 * initial handshake.
	 */
	@Override
	Message w() throws SSLException
	{
		SessionId defaultVersion = SSLSessionImpl.a.d();
		s cipherList = this.k();
		this.ib = this.a;
		this.v = ((SessionContextImpl)this.s.engineGetClientSessionContext()).get(this.a(), this.d());
		if (L != null && Debug.isOn(nb[24])) {
			if (this.v != null) {
				System.out.println(nb[69] + this.v + (this.v.b() ? "" : nb[68]));
			}
			else {
				System.out.println(nb[67]);
			}
		}
		if (this.v != null) {
			// A renegotiation keeps the earlier peer chain in kb for the certificate-change check,
			// unless jb is set. An unverified peer leaves kb null, which skips that check.
			if (!jb && this.lb_2) {
				try {
					this.kb = (X509Certificate[])this.v.getPeerCertificates();
				}
				catch (SSLPeerUnverifiedException ex) {}
			}
			if (!this.v.b()) {
				this.v = null;
			}
		}
		if (this.v != null) {
			final r sessionSuite = this.v.e();
			final ac sessionVersion = this.v.f();
			if (!this.b(sessionSuite)) {
				if (L != null && Debug.isOn(nb[24])) {
					System.out.println(nb[66]);
				}
				this.v = null;
			}
			if (this.v != null && !this.d(sessionVersion)) {
				if (L != null && Debug.isOn(nb[24])) {
					System.out.println(nb[65]);
				}
				this.v = null;
			}
			if (this.v != null) {
				if (L != null && (Debug.isOn(nb[0]) || Debug.isOn(nb[24]))) {
					System.out.println(nb[64] + this.v + nb[63] + this.e());
				}
				defaultVersion = this.v.d();
				this.ib = sessionVersion;
				this.b(sessionVersion);
			}
			// With A false there is no fallback, so a missing or rejected session ends here.
			if (!this.A) {
				if (this.v == null) {
					throw new SSLException(nb[62]);
				}
				final List<r> list = new ArrayList<r>(2);
				list.add(sessionSuite);
				if (!this.lb_2 && cipherList.a(r.J)) {
					list.add(r.J);
				}
				cipherList = new s(list);
			}
		}
		if (this.v == null && !this.A) {
			throw new SSLHandshakeException(nb[61]);
		}
		// On renegotiation r.J is taken out of the offered list; the stored data from l or m goes
		// in an ob extension instead.
		if (this.lb_2 && cipherList.a(r.J)) {
			final List<r> list = new ArrayList<r>(cipherList.d() - 1);
			for (final r suite : cipherList.c()) {
				if (suite != r.J) {
					list.add(suite);
				}
			}
			cipherList = new s(list);
		}
		boolean cipherOK = false;
		for (final r cipherSuite : cipherList.c()) {
			if (this.b(cipherSuite)) {
				cipherOK = true;
				break;
			}
		}
		// At least one offered suite must pass b(), or there is nothing to negotiate.
		if (!cipherOK) {
			throw new SSLHandshakeException(nb[60]);
		}
		if (EngineClientSettings.suiteB == 1 || EngineClientSettings.suiteB == 2) {
			cipherList.k();
		}
		final Message.ClientHello mesg = new Message.ClientHello(this.s.a(), this.ib, defaultVersion, cipherList);
		if (this.lb_2) {
			if (this.l != null) {
				mesg.u.a(new ob(this.l.x()));
			}
			else {
				mesg.u.a(new ob(this.m.o()));
			}
		}
		else if (!cipherList.a(r.J)) {
			mesg.u.a(ob.e);
		}
		// At or above the offered version ac.h, the hello carries the algorithms from i(), and an
		// empty list fails before anything is sent.
		if (this.ib.y >= ac.h.y) {
			final Collection algList = this.i();
			if (algList.isEmpty()) {
				throw new SSLHandshakeException(nb[70]);
			}
			mesg.a(algList);
		}
		// The hello's q value is kept in t, which the ServerKeyExchange handlers pass along with
		// u.
		this.t = mesg.q;
		return mesg;
	}

	/**
	 * Turns any value passed in into an SSLProtocolException that carries its name from
	 * Alerts.describe, tracing it first.
	 */
	@Override
	void b(final byte level) throws SSLProtocolException
	{
		final String aname = Alerts.describe(level);
		if (L != null && Debug.isOn(nb[0])) {
			System.out.println(nb[104] + aname);
		}
		throw new SSLProtocolException(nb[105] + aname);
	}

	/**
	 * Checks the server chain. The chain must be non-empty, then at or above ac.h it goes through
	 * the algorithm, Suite B and curve checks, then the trust manager, then the renegotiation
	 * identity rules. The text of a trust failure selects alert 45 or 44, and 46 is used
	 * otherwise.
	 */
	private void a(final Message.Certificate mesg) throws IOException
	{
		if (L != null && Debug.isOn(nb[0])) {
			mesg.a(System.out);
		}
		final X509Certificate[] peerCerts = mesg.c();
		// An empty chain is answered with bad_certificate (42); everything below reads
		// peerCerts[0].
		if (peerCerts.length == 0) {
			this.a((byte)42, nb[53]);
		}
		if (this.a.y >= ac.h.y) {
			try {
				this.a(peerCerts, this.i());
			}
			catch (CertificateException ce) {
				this.a((byte)42, nb[56]);
			}
			try {
				this.c(peerCerts);
			}
			catch (Exception e) {
				this.a((byte)42, nb[36]);
			}
			try {
				this.b(peerCerts);
			}
			catch (Exception e) {
				this.a((byte)42, nb[38]);
			}
		}
		final X509TrustManager tm = this.s.c();
		try {
			// hb is still false at this point, because a ServerKeyExchange (12) cannot come before
			// Certificate (11). So RSA_EXPORT is checked here under the RSA name.
			final String keyExchangeString = (this.y == r.KeyExchange.K_RSA_EXPORT && !this.hb) ? r.KeyExchange.K_RSA.name : this.y.name;
			// Below ac.h, the leaf's key algorithm or signature algorithm must fit the
			// key-exchange name, and each mismatch is bad_certificate.
			if (this.a.y < ac.h.y) {
				final String defaultAlgorithm = peerCerts[0].getPublicKey().getAlgorithm().toUpperCase(Locale.ENGLISH);
				final String sigAlgName = peerCerts[0].getSigAlgName().toUpperCase(Locale.ENGLISH);
				if (keyExchangeString.equals(nb[41]) || keyExchangeString.equals(nb[43])) {
					if (!defaultAlgorithm.equals(nb[44]) && !sigAlgName.contains(nb[46])) {
						this.a((byte)42, nb[48]);
					}
				}
				else if (keyExchangeString.equals(nb[50])) {
					if (!defaultAlgorithm.equals(nb[44]) && !sigAlgName.contains(nb[52])) {
						this.a((byte)42, nb[55]);
					}
				}
				else if (keyExchangeString.equals(nb[35]) && !defaultAlgorithm.equals(nb[39]) && !sigAlgName.contains(nb[52])) {
					this.a((byte)42, nb[37]);
				}
			}
			final String hostnameVerificationSetting = this.f();
			// An oc manager also receives a() and the setting from f(). Any other manager throws a
			// RuntimeException when f() is non-null. The chain is cloned, so the manager cannot
			// change the array later stored on the session.
			if (tm instanceof oc) {
				((oc)tm).b((peerCerts != null) ? peerCerts.clone() : null, keyExchangeString, this.a(), hostnameVerificationSetting);
			}
			else {
				if (hostnameVerificationSetting != null) {
					throw new RuntimeException(nb[40]);
				}
				tm.checkServerTrusted((peerCerts != null) ? peerCerts.clone() : peerCerts, keyExchangeString);
			}
		}
		catch (CertificateException e2) {
			final String error = e2.getMessage();
			if (error != null) {
				if (error.contains(nb[42]) || error.contains(nb[45])) {
					// The message text picks the alert: either of two texts gives 45, a third
					// gives 44, and any other failure gives 46.
					this.a((byte)45, e2);
				}
				if (error.contains(nb[47])) {
					this.a((byte)44, e2);
				}
			}
			this.a((byte)46, e2);
		}
		// With X set, the server's identity across renegotiation is pinned by a vb.e() digest of
		// the leaf. A renegotiation must present the same digest, and an initial handshake stores
		// it through l or m.
		if (X) {
			final MessageDigest md = vb.e();
			byte[] dgst = null;
			try {
				dgst = md.digest(peerCerts[0].getEncoded());
			}
			catch (CertificateEncodingException e3) {
				this.a((byte)40, nb[49]);
			}
			if (this.lb_2) {
				if (this.l != null) {
					if (this.l.z() == null || !MessageDigest.isEqual(this.l.z(), dgst)) {
						this.a((byte)40, nb[51]);
					}
				}
				else if (this.m.q() == null || !MessageDigest.isEqual(this.m.q(), dgst)) {
					this.a((byte)40, nb[51]);
				}
			}
			else if (this.l != null) {
				this.l.c(dgst);
			}
			else {
				this.m.c(dgst);
			}
		}
		else if (!jb && this.lb_2 && this.kb != null && !a(peerCerts[0], this.kb[0])) {
			this.a((byte)42, nb[54]);
		}
		this.v.a(peerCerts);
	}

	// compares certificates by IP address, then DNS name, then subject and issuer
	private static boolean a(final X509Certificate cert1, final X509Certificate cert2) {
		if (cert1.equals(cert2)) {
			return true;
		}
		final Object cert1IpAddress = a(cert1, 7);
		final Object cert2IpAddress = a(cert2, 7);
		// Comparison stops at the first kind of name both certificates have. Two certificates with
		// different IP addresses are unequal even if their subjects match.
		if (cert1IpAddress != null && cert2IpAddress != null) {
			return cert1IpAddress.equals(cert2IpAddress);
		}
		final Object cert1DnsName = a(cert1, 2);
		final Object cert2DnsName = a(cert2, 2);
		if (cert1DnsName != null && cert2DnsName != null) {
			return cert1DnsName.equals(cert2DnsName);
		}
		final X500Principal cert1SubjectX500Principal = cert1.getSubjectX500Principal();
		final X500Principal cert2SubjectX500Principal = cert2.getSubjectX500Principal();
		final X500Principal cert1IssuerX500Principal = cert1.getIssuerX500Principal();
		final X500Principal cert2IssuerX500Principal = cert2.getIssuerX500Principal();
		// Subject names must be non-empty, so two certificates with empty subjects and no
		// alternative names never match.
		return !cert1SubjectX500Principal.getName().isEmpty() && !cert2SubjectX500Principal.getName().isEmpty() && cert1SubjectX500Principal.equals(cert2SubjectX500Principal) && cert1IssuerX500Principal.equals(cert2IssuerX500Principal);
	}

	/**
	 * Returns the value of the first subjectAltName entry of the given GeneralName type (7 for IP
	 * address, 2 for DNS name), or null. A parse error counts as no value.
	 */
	private static Object a(final X509Certificate cert, final int type) {
		Collection<List<?>> subjectAltNames = null;
		try {
			subjectAltNames = cert.getSubjectAlternativeNames();
		}
		catch (CertificateParsingException e) {
			if (L != null && Debug.isOn(nb[0])) {
				System.out.println(nb[1]);
			}
			return null;
		}
		if (subjectAltNames != null) {
			for (final List<?> subjectAltName : subjectAltNames) {
				if (((Integer)subjectAltName.get(0)).intValue() == type) {
					return subjectAltName.get(1);
				}
			}
		}
		return null;
	}

	/**
	 * Returns whether the ServerHello has renegotiation_info. If it is present with d other than
	 * 0, the handshake ends with handshake_failure.
	 */
	private boolean a(final Message.ServerHello mesg) throws IOException {
		final ob serverHelloRI = (ob)mesg.u.a(ab.m);
		if (serverHelloRI == null) {
			return false;
		}
		if (serverHelloRI.d == 0) {
			return true;
		}
		if (L != null && Debug.isOn(nb[0])) {
			System.out.println(nb[99]);
		}
		this.a((byte)40, nb[99]);
		return false;
	}

	/**
	 * With curveCheck 1 or 2, every EC key in the chain must be on a curve allowedByCurveCheck
	 * accepts. A missing key or missing parameters also throws, and non-EC keys pass.
	 */
	private void b(final X509Certificate[] certs) throws Exception {
		if (EngineClientSettings.curveCheck == 1 || EngineClientSettings.curveCheck == 2) {
			for (int i = 0; i < certs.length; ++i) {
				final PublicKey pubKey = certs[i].getPublicKey();
				if (pubKey == null) {
					throw new Exception(nb[2]);
				}
				if (pubKey instanceof ECPublicKey) {
					final ECParameterSpec parms = ((ECPublicKey)pubKey).getParams();
					if (parms == null) {
						throw new Exception(nb[3]);
					}
					final int cid = EcCurves.getCurveId(parms);
					if (!EllipticCurvesExtension.allowedByCurveCheck(cid)) {
						throw new Exception(nb[4]);
					}
				}
			}
		}
	}

	/**
	 * In Suite B modes every key in the chain must be EC. The leaf must be on a Suite B leaf
	 * curve, and each later certificate on a curve id no lower than the leaf's: in mode 1, leaf 23
	 * with issuer 24 passes, and leaf 24 with issuer 23 fails.
	 */
	private void c(final X509Certificate[] certs) throws Exception {
		if (EngineClientSettings.suiteB == 1 || EngineClientSettings.suiteB == 2) {
			int cid = -1;
			for (int i = 0; i < certs.length; ++i) {
				final PublicKey pubKey = certs[i].getPublicKey();
				if (pubKey == null) {
					throw new Exception(nb[57]);
				}
				if (!(pubKey instanceof ECPublicKey)) {
					throw new Exception(nb[57]);
				}
				final ECParameterSpec parms = ((ECPublicKey)pubKey).getParams();
				if (parms == null) {
					throw new Exception(nb[57]);
				}
				final int tmpCid = EcCurves.getCurveId(parms);
				if (i == 0) {
					cid = tmpCid;
					if (!EllipticCurvesExtension.isSuiteBLeafCurve(tmpCid)) {
						throw new Exception(nb[59]);
					}
				}
				else if (!EllipticCurvesExtension.isSuiteBChainCurve(tmpCid, cid)) {
					throw new Exception(nb[58]);
				}
			}
		}
	}

	// first step of the string decoding: single characters get an extra mask
	private static char[] z(String encoded) {
		char[] deChars = encoded.toCharArray();
		if (deChars.length == 1) {
			deChars[0] ^= 0xd;
		}
		return deChars;
	}

	// second step of the string decoding: repeating five-value XOR mask
	private static String z(char[] chars) {
		for (int i = 0; i < chars.length; ++i) {
			int key;
			switch (i % 5) {
			case 0:
				key = 46;
				break;
			case 1:
				key = 53;
				break;
			case 2:
				key = 10;
				break;
			case 3:
				key = 102;
				break;
			default:
				key = 13;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

	static {
		// Fills nb once at class load; every message and trace option used above is an index into
		// it.
		final String[] s = new String[106];
		s[0] = z(z(""));
		s[1] = z(z(""));
		s[2] = z(z(""));
		s[3] = z(z(""));
		s[4] = z(z(""));
		s[5] = z(z(""));
		s[6] = z(z(""));
		s[7] = z(z(""));
		s[8] = z(z(""));
		s[9] = z(z(""));
		s[10] = z(z(""));
		s[11] = z(z(""));
		s[12] = z(z(""));
		s[13] = z(z(""));
		s[14] = z(z(""));
		s[15] = z(z(""));
		s[16] = z(z(""));
		s[17] = z(z(""));
		s[18] = z(z(""));
		s[19] = z(z(""));
		s[20] = z(z(""));
		s[21] = z(z(""));
		s[22] = z(z(""));
		s[23] = z(z(""));
		s[24] = z(z(""));
		s[25] = z(z(""));
		s[26] = z(z(""));
		s[27] = z(z(""));
		s[28] = z(z(""));
		s[29] = z(z(""));
		s[30] = z(z(""));
		s[31] = z(z(""));
		s[32] = z(z(""));
		s[33] = z(z(""));
		s[34] = z(z(""));
		s[35] = z(z(""));
		s[36] = z(z(""));
		s[37] = z(z(""));
		s[38] = z(z(""));
		s[39] = z(z(""));
		s[40] = z(z(""));
		s[41] = z(z(""));
		s[42] = z(z(""));
		s[43] = z(z(""));
		s[44] = z(z(""));
		s[45] = z(z(""));
		s[46] = z(z(""));
		s[47] = z(z(""));
		s[48] = z(z(""));
		s[49] = z(z(""));
		s[50] = z(z(""));
		s[51] = z(z(""));
		s[52] = z(z(""));
		s[53] = z(z(""));
		s[54] = z(z(""));
		s[55] = z(z(""));
		s[56] = z(z(""));
		s[57] = z(z(""));
		s[58] = z(z(""));
		s[59] = z(z(""));
		s[60] = z(z(""));
		s[61] = z(z(""));
		s[62] = z(z(""));
		s[63] = z(z(""));
		s[64] = z(z(""));
		s[65] = z(z(""));
		s[66] = z(z(""));
		s[67] = z(z(""));
		s[68] = z(z(""));
		s[69] = z(z(""));
		s[70] = z(z(""));
		s[71] = z(z(""));
		s[72] = z(z(""));
		s[73] = z(z(""));
		s[74] = z(z(""));
		s[75] = z(z(""));
		s[76] = z(z(""));
		s[77] = z(z(""));
		s[78] = z(z(""));
		s[79] = z(z(""));
		s[80] = z(z(""));
		s[81] = z(z(""));
		s[82] = z(z(""));
		s[83] = z(z(""));
		s[84] = z(z(""));
		s[85] = z(z(""));
		s[86] = z(z(""));
		s[87] = z(z(""));
		s[88] = z(z(""));
		s[89] = z(z(""));
		s[90] = z(z(""));
		s[91] = z(z(""));
		s[92] = z(z(""));
		s[93] = z(z(""));
		s[94] = z(z(""));
		s[95] = z(z(""));
		s[96] = z(z(""));
		s[97] = z(z(""));
		s[98] = z(z(""));
		s[99] = z(z(""));
		s[100] = z(z(""));
		s[101] = z(z(""));
		s[102] = z(z(""));
		s[103] = z(z(""));
		s[104] = z(z(""));
		s[105] = z(z(""));
		nb = s;
		// Sets jb from a boolean property read inside doPrivileged, so the read also works under a
		// security manager; it defaults to false.
		final boolean disabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			// property name, decoded with its own XOR mask
			private final String propertyName;

			{
				final char[] chars = "".toCharArray();
				for (int i = 0; i < chars.length; ++i) {
					int key;
					switch (i % 5) {
					case 0:
						key = 120;
						break;
					case 1:
						key = 108;
						break;
					case 2:
						key = 125;
						break;
					case 3:
						key = 45;
						break;
					default:
						key = 48;
						break;
					}
					chars[i] ^= key;
				}
				propertyName = new String(chars).intern();
			}

			@Override
			public Boolean run() {
				return Debug.getBooleanProperty(propertyName, false);
			}
		});
		if (disabled) {
			if (L != null && Debug.isOn(nb[0]) && !X) {
				System.out.println(z(z("")));
			}
			jb = true;
		}
		else {
			if (L != null && Debug.isOn(nb[0]) && !X) {
				System.out.println(z(z("")));
			}
			jb = false;
		}
	}
}
