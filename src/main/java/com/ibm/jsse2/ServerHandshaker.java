/*
 * Runs the server side of a TLS handshake over state held in ServerHandshakerBase. a(byte,int)
 * receives each client message, checks its order against the last type stored in h, and dispatches
 * it to a handler. The ClientHello handler chooses version, session and suite, then writes
 * ServerHello, Certificate, ServerKeyExchange, CertificateRequest and ServerHelloDone; later
 * handlers take the client's certificate, key exchange, CertificateVerify and Finished. When n is
 * set, several steps become tasks stored in o_2 or checks stored in ab_2, and the state i records
 * where to resume. k() continues after tasks have run, and l() reports the next engine status.
 * Renegotiation decisions consult the mode E, the value J and the connection's
 * secure-renegotiation state.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Server side of the SSL/TLS handshake.
 */
final class ServerHandshaker extends ServerHandshakerBase
{

	/* client authentication choice. currently 0 = none,  1 = optional,  2 = required */
	private byte P;

	/* server certificate chain */
	private X509Certificate[] Q;

	/* server private key, replaced by the ephemeral RSA key once that is sent */
	private PrivateKey R;

	/* an ephemeral RSA key pair is used */
	private boolean S = false;

	/* a client certificate was received and its CertificateVerify is still outstanding */
	private boolean T = false;

	/* ephemeral RSA private key */
	private PrivateKey U;

	/* ephemeral RSA public key */
	private PublicKey V;

	/* Diffie-Hellman key agreement */
	private t W;

	/* EC key agreement */
	private w X;

	/* protocol version requested by the client */
	private ac Y;

	/* curves offered by the client */
	private EllipticCurvesExtension Z;

	/* verification checks waiting for their delegated tasks */
	private HashMap ab_2 = new HashMap<>();

	final boolean bb = true;

	final boolean cb = false;

	/* true when this handshake renegotiates an existing connection */
	private boolean db;

	/* signature algorithms offered by the client */
	lc eb;

	/**
	 * String table read by index throughout the class. It is filled once by the static block below
	 * and not reassigned after that.
	 */
	private static final String[] fb;

	static
	{
		// Fills all 94 slots in a fixed order. The first pass, with step -1, writes index 0; each
		// later case writes the current index and moves on; step 92 writes index 93 and only then
		// publishes the array to fb.
		String[] decoded = new String[94];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int step = -1;
		outer: while (true)
		{
			// current keeps the step that chose this literal, so the switch below knows which slot
			// to fill.
			int current = step;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			// checkNext starts false only for a one-character literal, which sends it straight
			// into the rewriting loop. Longer literals reach the end test first, and an empty one
			// is stored at once.
			boolean checkNext = length != 1;
			while (true)
			{
				if (!checkNext)
				{
					char[] work = chars;
					int at = pos;
					while (true)
					{
						char c = work[at];
						int key;
						// Five XOR keys cycle by character position, and pos advances once per
						// character. For a nonempty literal limit is nonzero, so each pass
						// rewrites one character and returns to the end test.
						switch (pos % 5)
						{
						case 0:
							key = 125;
							break;

						case 1:
							key = 9;
							break;

						case 2:
							key = 2;
							break;

						case 3:
							key = 45;
							break;

						default:
							key = 110;
							break;
						}
						work[at] = (char) (c ^ key);
						pos++;
						if (limit != 0)
							break;
						work = chars;
						at = limit;
					}
					checkNext = true;
					continue;
				}
				if (limit <= pos)
				{
					String value = new String(chars).intern();
					switch (current)
					{
					case 0:
						target[index] = value;
						target = decoded;
						index = 2;
						encoded = "";
						step = 1;
						continue outer;
					case 1:
						target[index] = value;
						target = decoded;
						index = 3;
						encoded = "";
						step = 2;
						continue outer;
					case 2:
						target[index] = value;
						target = decoded;
						index = 4;
						encoded = "";
						step = 3;
						continue outer;
					case 3:
						target[index] = value;
						target = decoded;
						index = 5;
						encoded = "";
						step = 4;
						continue outer;
					case 4:
						target[index] = value;
						target = decoded;
						index = 6;
						encoded = "";
						step = 5;
						continue outer;
					case 5:
						target[index] = value;
						target = decoded;
						index = 7;
						encoded = "";
						step = 6;
						continue outer;
					case 6:
						target[index] = value;
						target = decoded;
						index = 8;
						encoded = "";
						step = 7;
						continue outer;
					case 7:
						target[index] = value;
						target = decoded;
						index = 9;
						encoded = "";
						step = 8;
						continue outer;
					case 8:
						target[index] = value;
						target = decoded;
						index = 10;
						encoded = "";
						step = 9;
						continue outer;
					case 9:
						target[index] = value;
						target = decoded;
						index = 11;
						encoded = "";
						step = 10;
						continue outer;
					case 10:
						target[index] = value;
						target = decoded;
						index = 12;
						encoded = "";
						step = 11;
						continue outer;
					case 11:
						target[index] = value;
						target = decoded;
						index = 13;
						encoded = "";
						step = 12;
						continue outer;
					case 12:
						target[index] = value;
						target = decoded;
						index = 14;
						encoded = "";
						step = 13;
						continue outer;
					case 13:
						target[index] = value;
						target = decoded;
						index = 15;
						encoded = "";
						step = 14;
						continue outer;
					case 14:
						target[index] = value;
						target = decoded;
						index = 16;
						encoded = "";
						step = 15;
						continue outer;
					case 15:
						target[index] = value;
						target = decoded;
						index = 17;
						encoded = "";
						step = 16;
						continue outer;
					case 16:
						target[index] = value;
						target = decoded;
						index = 18;
						encoded = "";
						step = 17;
						continue outer;
					case 17:
						target[index] = value;
						target = decoded;
						index = 19;
						encoded = "";
						step = 18;
						continue outer;
					case 18:
						target[index] = value;
						target = decoded;
						index = 20;
						encoded = "";
						step = 19;
						continue outer;
					case 19:
						target[index] = value;
						target = decoded;
						index = 21;
						encoded = "";
						step = 20;
						continue outer;
					case 20:
						target[index] = value;
						target = decoded;
						index = 22;
						encoded = "";
						step = 21;
						continue outer;
					case 21:
						target[index] = value;
						target = decoded;
						index = 23;
						encoded = "";
						step = 22;
						continue outer;
					case 22:
						target[index] = value;
						target = decoded;
						index = 24;
						encoded = "";
						step = 23;
						continue outer;
					case 23:
						target[index] = value;
						target = decoded;
						index = 25;
						encoded = "";
						step = 24;
						continue outer;
					case 24:
						target[index] = value;
						target = decoded;
						index = 26;
						encoded = "";
						step = 25;
						continue outer;
					case 25:
						target[index] = value;
						target = decoded;
						index = 27;
						encoded = "";
						step = 26;
						continue outer;
					case 26:
						target[index] = value;
						target = decoded;
						index = 28;
						encoded = "";
						step = 27;
						continue outer;
					case 27:
						target[index] = value;
						target = decoded;
						index = 29;
						encoded = "";
						step = 28;
						continue outer;
					case 28:
						target[index] = value;
						target = decoded;
						index = 30;
						encoded = "";
						step = 29;
						continue outer;
					case 29:
						target[index] = value;
						target = decoded;
						index = 31;
						encoded = "";
						step = 30;
						continue outer;
					case 30:
						target[index] = value;
						target = decoded;
						index = 32;
						encoded = "";
						step = 31;
						continue outer;
					case 31:
						target[index] = value;
						target = decoded;
						index = 33;
						encoded = "";
						step = 32;
						continue outer;
					case 32:
						target[index] = value;
						target = decoded;
						index = 34;
						encoded = "";
						step = 33;
						continue outer;
					case 33:
						target[index] = value;
						target = decoded;
						index = 35;
						encoded = "";
						step = 34;
						continue outer;
					case 34:
						target[index] = value;
						target = decoded;
						index = 36;
						encoded = "";
						step = 35;
						continue outer;
					case 35:
						target[index] = value;
						target = decoded;
						index = 37;
						encoded = "";
						step = 36;
						continue outer;
					case 36:
						target[index] = value;
						target = decoded;
						index = 38;
						encoded = "";
						step = 37;
						continue outer;
					case 37:
						target[index] = value;
						target = decoded;
						index = 39;
						encoded = "";
						step = 38;
						continue outer;
					case 38:
						target[index] = value;
						target = decoded;
						index = 40;
						encoded = "";
						step = 39;
						continue outer;
					case 39:
						target[index] = value;
						target = decoded;
						index = 41;
						encoded = "";
						step = 40;
						continue outer;
					case 40:
						target[index] = value;
						target = decoded;
						index = 42;
						encoded = "";
						step = 41;
						continue outer;
					case 41:
						target[index] = value;
						target = decoded;
						index = 43;
						encoded = "";
						step = 42;
						continue outer;
					case 42:
						target[index] = value;
						target = decoded;
						index = 44;
						encoded = "";
						step = 43;
						continue outer;
					case 43:
						target[index] = value;
						target = decoded;
						index = 45;
						encoded = "";
						step = 44;
						continue outer;
					case 44:
						target[index] = value;
						target = decoded;
						index = 46;
						encoded = "";
						step = 45;
						continue outer;
					case 45:
						target[index] = value;
						target = decoded;
						index = 47;
						encoded = "";
						step = 46;
						continue outer;
					case 46:
						target[index] = value;
						target = decoded;
						index = 48;
						encoded = "";
						step = 47;
						continue outer;
					case 47:
						target[index] = value;
						target = decoded;
						index = 49;
						encoded = "";
						step = 48;
						continue outer;
					case 48:
						target[index] = value;
						target = decoded;
						index = 50;
						encoded = "";
						step = 49;
						continue outer;
					case 49:
						target[index] = value;
						target = decoded;
						index = 51;
						encoded = "";
						step = 50;
						continue outer;
					case 50:
						target[index] = value;
						target = decoded;
						index = 52;
						encoded = "";
						step = 51;
						continue outer;
					case 51:
						target[index] = value;
						target = decoded;
						index = 53;
						encoded = "";
						step = 52;
						continue outer;
					case 52:
						target[index] = value;
						target = decoded;
						index = 54;
						encoded = "";
						step = 53;
						continue outer;
					case 53:
						target[index] = value;
						target = decoded;
						index = 55;
						encoded = "";
						step = 54;
						continue outer;
					case 54:
						target[index] = value;
						target = decoded;
						index = 56;
						encoded = "";
						step = 55;
						continue outer;
					case 55:
						target[index] = value;
						target = decoded;
						index = 57;
						encoded = "";
						step = 56;
						continue outer;
					case 56:
						target[index] = value;
						target = decoded;
						index = 58;
						encoded = "";
						step = 57;
						continue outer;
					case 57:
						target[index] = value;
						target = decoded;
						index = 59;
						encoded = "";
						step = 58;
						continue outer;
					case 58:
						target[index] = value;
						target = decoded;
						index = 60;
						encoded = "";
						step = 59;
						continue outer;
					case 59:
						target[index] = value;
						target = decoded;
						index = 61;
						encoded = "";
						step = 60;
						continue outer;
					case 60:
						target[index] = value;
						target = decoded;
						index = 62;
						encoded = "";
						step = 61;
						continue outer;
					case 61:
						target[index] = value;
						target = decoded;
						index = 63;
						encoded = "";
						step = 62;
						continue outer;
					case 62:
						target[index] = value;
						target = decoded;
						index = 64;
						encoded = "";
						step = 63;
						continue outer;
					case 63:
						target[index] = value;
						target = decoded;
						index = 65;
						encoded = "";
						step = 64;
						continue outer;
					case 64:
						target[index] = value;
						target = decoded;
						index = 66;
						encoded = "";
						step = 65;
						continue outer;
					case 65:
						target[index] = value;
						target = decoded;
						index = 67;
						encoded = "";
						step = 66;
						continue outer;
					case 66:
						target[index] = value;
						target = decoded;
						index = 68;
						encoded = "";
						step = 67;
						continue outer;
					case 67:
						target[index] = value;
						target = decoded;
						index = 69;
						encoded = "";
						step = 68;
						continue outer;
					case 68:
						target[index] = value;
						target = decoded;
						index = 70;
						encoded = "";
						step = 69;
						continue outer;
					case 69:
						target[index] = value;
						target = decoded;
						index = 71;
						encoded = "";
						step = 70;
						continue outer;
					case 70:
						target[index] = value;
						target = decoded;
						index = 72;
						encoded = "";
						step = 71;
						continue outer;
					case 71:
						target[index] = value;
						target = decoded;
						index = 73;
						encoded = "";
						step = 72;
						continue outer;
					case 72:
						target[index] = value;
						target = decoded;
						index = 74;
						encoded = "";
						step = 73;
						continue outer;
					case 73:
						target[index] = value;
						target = decoded;
						index = 75;
						encoded = "";
						step = 74;
						continue outer;
					case 74:
						target[index] = value;
						target = decoded;
						index = 76;
						encoded = "";
						step = 75;
						continue outer;
					case 75:
						target[index] = value;
						target = decoded;
						index = 77;
						encoded = "";
						step = 76;
						continue outer;
					case 76:
						target[index] = value;
						target = decoded;
						index = 78;
						encoded = "";
						step = 77;
						continue outer;
					case 77:
						target[index] = value;
						target = decoded;
						index = 79;
						encoded = "";
						step = 78;
						continue outer;
					case 78:
						target[index] = value;
						target = decoded;
						index = 80;
						encoded = "";
						step = 79;
						continue outer;
					case 79:
						target[index] = value;
						target = decoded;
						index = 81;
						encoded = "";
						step = 80;
						continue outer;
					case 80:
						target[index] = value;
						target = decoded;
						index = 82;
						encoded = "";
						step = 81;
						continue outer;
					case 81:
						target[index] = value;
						target = decoded;
						index = 83;
						encoded = "";
						step = 82;
						continue outer;
					case 82:
						target[index] = value;
						target = decoded;
						index = 84;
						encoded = "";
						step = 83;
						continue outer;
					case 83:
						target[index] = value;
						target = decoded;
						index = 85;
						encoded = "";
						step = 84;
						continue outer;
					case 84:
						target[index] = value;
						target = decoded;
						index = 86;
						encoded = "";
						step = 85;
						continue outer;
					case 85:
						target[index] = value;
						target = decoded;
						index = 87;
						encoded = "";
						step = 86;
						continue outer;
					case 86:
						target[index] = value;
						target = decoded;
						index = 88;
						encoded = "";
						step = 87;
						continue outer;
					case 87:
						target[index] = value;
						target = decoded;
						index = 89;
						encoded = "";
						step = 88;
						continue outer;
					case 88:
						target[index] = value;
						target = decoded;
						index = 90;
						encoded = "";
						step = 89;
						continue outer;
					case 89:
						target[index] = value;
						target = decoded;
						index = 91;
						encoded = "";
						step = 90;
						continue outer;
					case 90:
						target[index] = value;
						target = decoded;
						index = 92;
						encoded = "";
						step = 91;
						continue outer;
					case 91:
						target[index] = value;
						target = decoded;
						index = 93;
						encoded = "";
						step = 92;
						continue outer;
					case 92:
						target[index] = value;
						// Published only after every slot has been written.
						fb = decoded;
						break outer;
					// Reached only on the first pass, with step -1: stores index 0 and starts the
					// sequence at step 0.
					default:
						target[index] = value;
						target = decoded;
						index = 1;
						encoded = "";
						step = 0;
						continue outer;
					}
				}
				checkNext = false;
			}
		}
	}

	ServerHandshaker(ec context, sc connection, HandshakeRequest parameters, byte clientAuth, boolean renegotiation)
	{
		// The base class learns only whether any client authentication is wanted. The exact code
		// (0 none, 1 optional, 2 required) stays in P.
		super(context, connection, parameters, clientAuth != 0, false);
		this.P = clientAuth;
		this.db = renegotiation;
	}

	/**
	 * Change client authentication settings for a handshake.
	 */
	void b(byte clientAuth)
	{
		this.P = clientAuth;
	}

	/**
	 * Processes one handshake message received from the client.
	 */
	@Override
	void a(byte messageType, int length) throws IOException
	{
		// Order check: a type not above the last one seen in h is refused. The exceptions are when
		// h is 16 (ClientKeyExchange) or the message is a CertificateVerify (15). For example, h =
		// 11 with another Certificate (11) throws, while h = 16 lets any type through here.
		if (h >= messageType && h != 16 && messageType != 15)
			throw new SSLProtocolException(fb[92] + h + fb[91] + messageType);
		switch (messageType)
		{
		case 1:
			Message.ClientHello clientHello = null;
			try
			{
				// A parse failure becomes alert 50 (decode_error in TLS) through d.a.
				clientHello = new Message.ClientHello(f, length);
			} catch (SSLProtocolException sslProtocolException)
			{
				d.a((byte) 50, sslProtocolException.getMessage());
			}
			a(clientHello);
			break;

		case 11:
			// A Certificate when client authentication is off (P == 0) draws alert 10
			// (unexpected_message).
			if (P == 0)
				d.a((byte) 10, fb[90]);
			a(new Message.Certificate(f));
			break;

		case 15:
			Collection collection = kc.e();
			a(new Message.CertificateVerify(f, collection, a));
			break;

		case 16:
			SecretKey secretKey;
			// The pre-master secret is recovered according to the key exchange s. The RSA forms
			// pass the current private key R to jb; R is the ephemeral key U once an
			// RsaServerKeyExchange has been sent. The DH forms use W, and the EC forms use X.
			switch (s)
			{
			case K_RSA:
			case K_RSA_EXPORT:
				secretKey = a(new jb(a, ac.n, vb.f(), f, length, R));
				break;

			case K_DHE_RSA:
			case K_DHE_DSS:
			case K_DH_ANON:
				secretKey = a(new eb(f));
				// With n set, a DhPreMasterTask is stored in o_2. When run, it passes the secret
				// and Y to a(SecretKey, ac).
				if (n)
				{
					DhPreMasterTask dhKeyDelivery = new DhPreMasterTask(secretKey, Y);
					o_2.put(fb[10], dhKeyDelivery);
					if (Debug.isOn(fb[8]))
						Debug.println(Debug.c, fb[89]);
				}
				break;

			case K_ECDH_RSA:
			case K_ECDH_ECDSA:
			case K_ECDHE_RSA:
			case K_ECDHE_ECDSA:
			case K_ECDH_ANON:
				secretKey = a(new fb(f));
				if (n)
				{
					EcPreMasterTask ecKeyDelivery = new EcPreMasterTask(secretKey, Y);
					o_2.put(fb[88], ecKeyDelivery);
					if (Debug.isOn(fb[8]))
						Debug.println(Debug.c, fb[87]);
				}
				break;

			default:
				throw new SSLProtocolException(fb[86] + s);
			}
			// Passes the pre-master secret with the client's requested version Y, not the
			// negotiated version a.
			a(secretKey, Y);
			break;

		case 20:
			a(new Message.Finished(a, f, r_2));
			break;

		default:
			throw new SSLProtocolException(fb[85] + messageType);
		}
		// h only moves forward. A CertificateVerify arriving while h is still below 15 sets h to
		// 17, so a later ClientKeyExchange (16) fails the order check. In the usual order h is
		// already 16 and stays 16; other types store their own number.
		if (h < messageType)
			if (messageType == 15)
				h = messageType + 2;
			else
				h = messageType;
	}

	/**
	 * Handles the ClientHello: resumes a cached session or negotiates a new one
	 * and sends the server's hello messages.
	 */
	private void a(Message.ClientHello clientHello) throws IOException
	{
		if (D != null && Debug.isOn(fb[0]))
			clientHello.a(System.out);
		f.a();
		Message.ServerHello serverHello = new Message.ServerHello();
		Y = clientHello.p;
		// Versions compare by their wire value y. A request below b.f fails, and one above b.g is
		// lowered to b.g. For example, with b.g at 770 a client asking for 771 gets 770.
		if (Y.y < this.b.f.y)
			throw new SSLHandshakeException(fb[31] + Y + fb[36]);
		ac version;
		if (Y.y <= this.b.g.y)
			version = Y;
		else
			version = this.b.g;
		a(version);
		serverHello.p = a;
		// k keeps the client random and l gets a fresh server random from the context's generator;
		// both are inputs to the signed key-exchange messages below.
		k = clientHello.q;
		l = new HelloRandom(j.a());
		serverHello.q = l;
		boolean secureRenegotiation;
		// Initial handshake: b(ClientHello) reads secure-renegotiation support from the hello
		// itself, and the result is recorded on the connection with d.d.
		if (!db)
		{
			secureRenegotiation = b(clientHello);
			d.d(secureRenegotiation);
			if (secureRenegotiation)
			{
				serverHello.u.a(ob.e);
			} else if (J != 0 && J != 1)
			{
				if (D != null && Debug.isOn(fb[0]))
					System.out.println(fb[44]);
				d.a((byte) 40, fb[48]);
			} else if (D != null && Debug.isOn(fb[0]))
			{
				System.out.println(fb[40]);
			}
		} else
		{
			// Renegotiation with E == 3 is always refused. From version ac.f upward alert 100
			// (no_renegotiation) is sent before the fatal 40.
			if (E == 3)
			{
				if (a.y >= ac.f.y)
				{
					d.a((byte) 100);
					d.a((byte) 40, fb[14]);
				} else
				{
					d.a((byte) 40, fb[14]);
				}
			}
			// Here the state comes from the existing connection. If it is secure, the hello must
			// not carry the r.J suite, the base class checks the hello with a(Message), and the
			// reply extension carries d.v() and d.w().
			secureRenegotiation = d.u();
			if (secureRenegotiation)
			{
				if (clientHello.c().a(r.J))
				{
					if (D != null && Debug.isOn(fb[0]))
						System.out.println(fb[18]);
					d.a((byte) 40, fb[18]);
				}
				a((Message) clientHello);
				serverHello.u.a(new ob(d.v(), d.w()));
			} else if (E != 0)
			{
				if (clientHello.s.a(r.J) || clientHello.u.a(ab.m) != null)
					d.a((byte) 40, fb[22]);
				if (D != null && Debug.isOn(fb[0]))
					System.out.println(fb[26]);
			} else
			{
				if (D != null && Debug.isOn(fb[0]))
					System.out.println(fb[30]);
				if (a.y >= ac.f.y)
				{
					d.a((byte) 100);
					d.a((byte) 40, fb[35]);
				} else
				{
					d.a((byte) 40, fb[35]);
				}
			}
		}
		// m is this handshake's session. It stays null until resumption or negotiation sets it.
		m = null;
		// A nonzero clientHello.r.a() means the client offered a session id. The cached server
		// session with that id, if any, becomes the candidate for resumption.
		if (clientHello.r.a() != 0)
		{
			SSLSessionImpl session = ((SessionContextImpl) j.engineGetServerSessionContext()).get(clientHello.r.b());
			if (session == null)
			{
				t = false;
				// During insecure renegotiation, every path that rules out resumption goes through
				// q(), which lets the handshake continue only when E is 1.
				if (db && !secureRenegotiation)
				{
					if (D != null && Debug.isOn(fb[0]))
						System.out.println(fb[39]);
					q();
				}
			}
			SessionId currentSessionId = d.t();
			// In insecure renegotiation, offering an id other than the connection's current one
			// discards the candidate.
			if (!clientHello.r.equals(currentSessionId) && db && !secureRenegotiation)
			{
				session = null;
				t = false;
				if (D != null && Debug.isOn(fb[0]))
					System.out.println(fb[43]);
				q();
			}
			if (session != null)
			{
				// t starts from the cached session's b(), which is isRejoinable. It is withdrawn
				// if the cached version object is not the one just chosen, if required
				// authentication finds no peer principal, or if the cached suite is not allowed
				// here or not in the client's list.
				t = session.b();
				if (t && session.f() != a)
				{
					if (db && !secureRenegotiation && D != null && Debug.isOn(fb[0]))
						System.out.println(fb[47]);
					t = false;
				}
				if (t && P == 2)
					try
					{
						// Called only for its exception: under required authentication, a session
						// without a verified peer cannot be resumed.
						session.getPeerPrincipal();
					} catch (SSLPeerUnverifiedException sslPeerUnverifiedException)
					{
						if (db && !secureRenegotiation && D != null && Debug.isOn(fb[0]))
							System.out.println(fb[13]);
						t = false;
					}
				if (t)
				{
					r suite = session.e();
					if (!b(suite) || !clientHello.c().a(suite))
					{
						if (db && !secureRenegotiation && D != null && Debug.isOn(fb[0]))
							System.out.println(fb[17]);
						t = false;
					} else
					{
						if (db && !secureRenegotiation)
						{
							if (D != null && Debug.isOn(fb[0]))
								System.out.println(fb[21]);
							// Resuming during insecure renegotiation continues only when E is 1 or
							// 2; see r().
							r();
						}
						// Adopts the cached suite directly, without running suite selection.
						a(suite);
					}
				}
				if (t)
				{
					m = session;
					if (D != null && (Debug.isOn(fb[0]) || Debug.isOn(fb[25])))
						System.out.println(fb[29] + m);
				} else
				{
					if (db && !secureRenegotiation)
					{
						if (D != null && Debug.isOn(fb[0]))
							System.out.println(fb[34]);
						q();
					}
				}
			}
		} else
		{
			if (db && !secureRenegotiation)
			{
				if (D != null && Debug.isOn(fb[0]))
					System.out.println(fb[38]);
				q();
			}
		}
		if (m == null)
		{
			// The full-handshake path. Without u a new session cannot be negotiated, and an
			// SSLException is thrown.
			if (!u)
				throw new SSLException(fb[42]);
			// The client's curve list is captured before suite selection, because o() and
			// b(String) check curves against it.
			Z = (EllipticCurvesExtension) clientHello.u.a(ab.j);
			if (version.y == 771)
			{
				nb extension = clientHello.u.a(ab.l);
				if (extension != null)
				{
					// For TLS 1.2 (771), a signature-algorithms extension of the wrong class is
					// rejected with an IOException. Otherwise its list is converted with kc.e and
					// filtered through vb.a into eb.
					if (!(extension instanceof qb))
						throw new IOException(fb[46]);
					eb = kc.e(((qb) extension).b());
					eb = vb.a(eb);
				}
			}
			// With n set, suite choice and session creation move into ClientHelloTask. State 2
			// makes k() send the ServerHello once the task is done.
			if (n)
			{
				ClientHelloTask helloTask = new ClientHelloTask(clientHello, serverHello, version);
				o_2.put(fb[12], helloTask);
				i = 2;
				if (Debug.isOn(fb[8]))
					Debug.println(Debug.c, fb[16]);
				return;
			}
			a(clientHello, version);
			Collection collection = kc.a(eb);
			// A new session with a fresh random id, tied to the connection's host and port from
			// d.q() and d.n().
			m = new SSLSessionImpl(a, r_2, collection, j.a(), d.q(), d.n());
			m.a(R);
		}
		// The ServerHello carries the chosen suite r_2, the session's id and the compression code
		// from m.g(), which is always 0.
		serverHello.s = r_2;
		serverHello.r_2 = m.d();
		serverHello.t = m.g();
		if (D != null && Debug.isOn(fb[0]))
		{
			serverHello.a(System.out);
			System.out.println(fb[20] + m.e());
		}
		serverHello.a(g);
		// Resumption skips certificates and key exchange. The cached master secret goes back to
		// the base class, and the server's Finished is sent at once as a non-final message. With n
		// set, a KeyDerivationTask and state 3 defer this instead.
		if (t)
		{
			if (n)
			{
				KeyDerivationTask masterSecretTask = new KeyDerivationTask(m.a());
				o_2.put(fb[24], masterSecretTask);
				i = 3;
				if (Debug.isOn(fb[8]))
					Debug.println(Debug.c, fb[28]);
				return;
			}
			a(m.a());
			d(false);
			return;
		}
		// Each non-anonymous suite must already have a chain from suite selection, and an
		// anonymous suite must have none; a mismatch throws a RuntimeException.
		if (s != r.KeyExchange.K_DH_ANON && s != r.KeyExchange.K_ECDH_ANON)
		{
			if (Q == null)
				throw new RuntimeException(fb[33]);
			Message.Certificate certificateMessage = new Message.Certificate(Q);
			m.b(Q);
			if (D != null && Debug.isOn(fb[0]))
				certificateMessage.a(System.out);
			certificateMessage.a(g);
		} else
		{
			if (Q != null)
				throw new RuntimeException(fb[37]);
		}

		Message.ServerKeyExchange serverKeyExchange;
		switch (s)
		{
		case K_RSA:
			// Plain RSA sends a ServerKeyExchange only when an ephemeral key was set up (S). R
			// then switches to U, so the ClientKeyExchange is decrypted with the ephemeral key.
			if (S)
				try
				{
					serverKeyExchange = new Message.RsaServerKeyExchange(V, R, k, l, j.a());
					R = U;
				} catch (GeneralSecurityException generalSecurityException)
				{
					a(fb[41], generalSecurityException);
					serverKeyExchange = null;
				}
			else
				serverKeyExchange = null;
			break;

		case K_RSA_EXPORT:
			// Export RSA also sends one when vb.a measures the certificate key at more than 512
			// bits.
			if (S || vb.a(Q[0].getPublicKey()) > 512)
				try
				{
					serverKeyExchange = new Message.RsaServerKeyExchange(V, R, k, l, j.a());
					R = U;
				} catch (GeneralSecurityException generalSecurityException)
				{
					a(fb[41], generalSecurityException);
					serverKeyExchange = null;
				}
			else
				serverKeyExchange = null;
			break;

		case K_DHE_RSA:
		case K_DHE_DSS:
			try
			{
				String sigAlgName;
				// For TLS 1.2 the algorithm name comes from the certificate, or from the first
				// entry of eb when there is no chain, and a null eb throws. Before 1.2 the same
				// name is turned into an identifier by cc.b and passed with the version.
				if (a.y == 771)
				{
					if (Q != null)
					{
						if (D != null && Debug.isOn(fb[0]))
							D.println(fb[45]);
						sigAlgName = Q[0].getSigAlgName();
					} else
					{
						if (D != null && Debug.isOn(fb[0]))
							D.println(fb[49]);
						if (eb == null)
							throw new IOException(fb[15]);
						sigAlgName = lc.a(eb.a().iterator().next());
					}
					if (D != null && Debug.isOn(fb[0]))
						D.println(fb[19] + sigAlgName);
					serverKeyExchange = new Tls12DhServerKeyExchange(W, R, k.a, l.a, j.a(), sigAlgName);
				} else
				{
					if (Q != null)
					{
						if (D != null && Debug.isOn(fb[0]))
							D.println(fb[45]);
						sigAlgName = Q[0].getSigAlgName();
					} else
					{
						if (D != null && Debug.isOn(fb[0]))
							D.println(fb[49]);
						if (eb == null)
							throw new IOException(fb[15]);
						sigAlgName = lc.a(eb.a().iterator().next());
					}
					kc sigOid = cc.b(sigAlgName);
					serverKeyExchange = new Message.DhServerKeyExchange(W, R, k.a, l.a, j.a(), sigOid, a);
				}
			} catch (GeneralSecurityException generalSecurityException)
			{
				a(fb[23], generalSecurityException);
				serverKeyExchange = null;
			}
			break;

		case K_DH_ANON:
			// Built from W and the version only, with no private key.
			serverKeyExchange = new Message.DhServerKeyExchange(W, a);
			break;

		case K_ECDH_RSA:
		case K_ECDH_ECDSA:
			// Static ECDH uses the key in the certificate, so no ServerKeyExchange is sent.
			serverKeyExchange = null;
			break;

		case K_ECDHE_RSA:
		case K_ECDHE_ECDSA:
			// Only TLS 1.2 uses the Tls12 form. For older versions control falls through to the
			// K_ECDH_ANON case and its older message form.
			if (a.y == 771)
			{
				try
				{
					String sigAlgName;
					if (Q != null)
					{
						if (D != null && Debug.isOn(fb[0]))
							D.println(fb[45]);
						sigAlgName = Q[0].getSigAlgName();
					} else
					{
						if (D != null && Debug.isOn(fb[0]))
							D.println(fb[49]);
						if (eb == null)
							throw new IOException(fb[15]);
						sigAlgName = lc.a(eb.a().iterator().next());
					}
					if (D != null && Debug.isOn(fb[0]))
						D.println(fb[19] + sigAlgName);
					serverKeyExchange = new Tls12EcdhServerKeyExchange(X, R, k.a, l.a, j.a(), sigAlgName);
				} catch (GeneralSecurityException generalSecurityException)
				{
					a(fb[27], generalSecurityException);
					serverKeyExchange = null;
				}
				break;
			}
			// before TLS 1.2 this continues with the K_ECDH_ANON message form

		case K_ECDH_ANON:
			// Shared by ECDH_anon and pre-1.2 ECDHE. With no chain the algorithm name comes from
			// eb, and a null eb throws an IOException.
			try
			{
				String sigAlgName;
				if (Q != null)
				{
					if (D != null && Debug.isOn(fb[0]))
						D.println(fb[45]);
					sigAlgName = Q[0].getSigAlgName();
				} else
				{
					if (D != null && Debug.isOn(fb[0]))
						D.println(fb[49]);
					if (eb == null)
						throw new IOException(fb[15]);
					sigAlgName = lc.a(eb.a().iterator().next());
				}
				kc sigOid = cc.b(sigAlgName);
				serverKeyExchange = new Message.EcdhServerKeyExchange(X, R, k.a, l.a, j.a(), sigOid, a);
			} catch (GeneralSecurityException generalSecurityException)
			{
				a(fb[27], generalSecurityException);
				serverKeyExchange = null;
			}
			break;

		default:
			throw new RuntimeException(fb[32] + s);
		}
		// A null message, including one whose creation failed and was reported through a(String,
		// Exception), is not written.
		if (serverKeyExchange != null)
		{
			if (D != null && Debug.isOn(fb[0]))
				serverKeyExchange.a(System.out);
			serverKeyExchange.a(g);
		}
		// A CertificateRequest is sent only when P is nonzero and the suite is not anonymous. Its
		// issuer list comes from the context's trust manager.
		if (P != 0 && s != r.KeyExchange.K_DH_ANON && s != r.KeyExchange.K_ECDH_ANON)
		{
			X509Certificate[] acceptedIssuers = j.c().getAcceptedIssuers();
			Collection collection = kc.a(eb);
			Message.CertificateRequest certificateRequest = new Message.CertificateRequest(acceptedIssuers, s, collection, a);
			if (D != null && Debug.isOn(fb[0]))
				certificateRequest.a(System.out);
			certificateRequest.a(g);
		}
		Message.ServerHelloDone helloDone = new Message.ServerHelloDone();
		if (D != null && Debug.isOn(fb[0]))
			helloDone.a(System.out);
		helloDone.a(g);
		// Flushes everything written to g, ending the server's first flight.
		g.flush();
	}

	/**
	 * Picks the first client cipher suite the server can use. The first pass
	 * allows every key exchange, the second only RSA and anonymous DH.
	 */
	private void a(Message.ClientHello clientHello, ac version) throws IOException
	{
		// A suite is taken when a(suite, version) accepts it, it is not DH_anon while
		// authentication is required, and its key setup succeeds. The client's order is kept, so
		// its first usable suite wins. If neither pass finds one, alert 40 ends the handshake.
		boolean allKeyExchanges = true;
		for (int pass = 0; pass <= 1; pass++)
		{
			Iterator iterator = clientHello.s.b();
			while (iterator.hasNext())
			{
				r suite = (r) iterator.next();
				if (a(suite, version) && (P != 2 || suite.i != r.KeyExchange.K_DH_ANON)
						&& a(suite, allKeyExchanges, version))
					return;
			}
			allKeyExchanges = false;
		}
		d.a((byte) 40, fb[68]);
	}

	/**
	 * Sets up the certificate and keys needed for the given cipher suite.
	 * Returns false if the suite cannot be used.
	 */
	boolean a(r suite, boolean allKeyExchanges, ac version) throws IOException
	{
		if (D != null && Debug.isOn(fb[0]))
			D.println(fb[57]);
		// During resumption t is already true, so any suite is accepted without key setup.
		if (t)
			return true;
		if (!suite.a())
			return false;
		r.KeyExchange keyExchange = suite.i;
		// Clears the key material of any earlier candidate, so a rejected suite leaves none
		// behind.
		R = null;
		Q = null;
		W = null;
		U = null;
		V = null;
		if (allKeyExchanges)
		{
			if (D != null && Debug.isOn(fb[0]))
				D.println(fb[55]);
			switch (keyExchange)
			{
			case K_RSA:
			case K_RSA_EXPORT:
			case K_DHE_RSA:
			case K_ECDHE_RSA:
				// Signature type 1 must be allowed before the RSA chain is fetched; the DSS and
				// ECDSA cases below use 2 and 3.
				if (!a(version, (byte) 1))
					return false;
				if (!b(fb[53]))
					return false;
				if (keyExchange == r.KeyExchange.K_RSA_EXPORT)
				{
					try
					{
						// An export suite with a certificate key over 512 bits needs an ephemeral
						// RSA key. A RuntimeException while measuring the key rejects the suite.
						if (vb.a(Q[0].getPublicKey()) > 512 && !b(suite.o))
							return false;
					} catch (RuntimeException runtimeException)
					{
						return false;
					}
				} else if (keyExchange == r.KeyExchange.K_DHE_RSA)
				{
					// DHE gets fresh parameters from c(); ECDHE needs a curve the client can use,
					// checked by o().
					c(suite.o);
				} else if (keyExchange == r.KeyExchange.K_ECDHE_RSA && !o())
				{
					return false;
				}
				// For TLS 1.2 with no list from the client, eb defaults to the single entry 513.
				// The DSS and ECDSA families use 514 and 515.
				if (version.y == 771 && eb == null)
					eb = new lc(new int[] { 513 });
				break;

			case K_DHE_DSS:
				if (!a(version, (byte) 2))
					return false;
				if (!b(fb[52]))
					return false;
				c(suite.o);
				if (version.y == 771 && eb == null)
					eb = new lc(new int[] { 514 });
				break;

			case K_DH_ANON:
				c(suite.o);
				break;

			case K_ECDH_RSA:
				if (!a(version, (byte) 1))
					return false;
				if (!b(fb[56]))
					return false;
				p();
				if (version.y == 771 && eb == null)
					eb = new lc(new int[] { 513 });
				break;

			case K_ECDH_ECDSA:
				if (!a(version, (byte) 3))
					return false;
				if (!b(fb[58]))
					return false;
				p();
				if (version.y == 771 && eb == null)
					eb = new lc(new int[] { 515 });
				break;

			case K_ECDHE_ECDSA:
				if (!a(version, (byte) 3))
					return false;
				if (!b(fb[58]))
					return false;
				if (!o())
					return false;
				if (version.y == 771 && eb == null)
					eb = new lc(new int[] { 515 });
				break;

			case K_ECDH_ANON:
				if (!o())
					return false;
				break;

			default:
				throw new RuntimeException(fb[54] + suite);
			}
		} else
		{
			// Second pass: only RSA, RSA export and DH_anon are tried. The RSA forms then always
			// use an ephemeral key and set S.
			if (keyExchange != r.KeyExchange.K_RSA && keyExchange != r.KeyExchange.K_RSA_EXPORT && keyExchange != r.KeyExchange.K_DH_ANON)
				return false;
			if (keyExchange == r.KeyExchange.K_DH_ANON)
				c(suite.o);
			else
			{
				if (!b(fb[52]))
					return false;
				if (!b(suite.o))
					return false;
				S = true;
			}
		}
		// Records the suite only after every setup step has succeeded.
		a(suite);
		return true;
	}

	/**
	 * Gets an ephemeral RSA key pair; returns false if none is available.
	 */
	private boolean b(boolean export)
	{
		// The key pair comes from the context's generator j.d(). null means none is available for
		// this export setting, and the suite is rejected.
		KeyPair keyPair = j.d().a(export, j.a());
		if (keyPair == null)
			return false;
		V = keyPair.getPublic();
		U = keyPair.getPrivate();
		return true;
	}

	/**
	 * For TLS 1.2 checks that the signature type is allowed by the client's
	 * signature algorithms, or by the defaults if the client sent none.
	 */
	private boolean a(ac version, byte signatureType)
	{
		if (version.y == 771)
		{
			if (D != null && Debug.isOn(fb[0]))
				D.println(fb[3]);
			if (eb != null)
			{
				if (D != null && Debug.isOn(fb[0]))
					D.println(fb[2]);
				if (eb.a(signatureType))
				{
					if (D != null && Debug.isOn(fb[0]))
						D.println(fb[5] + signatureType);
					return true;
				} else
				{
					return false;
				}
			}
			if (D != null && Debug.isOn(fb[0]))
				D.println(fb[4]);
			// With no list from the client, the defaults from vb.h() decide.
			if (vb.h().a(signatureType))
				return true;
			else
				return false;
		} else
		{
			return true;
		}
	}

	/**
	 * Creates the ephemeral Diffie-Hellman key agreement.
	 */
	private void c(boolean export)
	{
		W = new t(!export, j.a());
	}

	/**
	 * Creates an ephemeral EC key agreement on the first supported curve the
	 * client offered, or on the default curve. Returns false if none fits.
	 */
	private boolean o()
	{
		// Picks the first offered curve this code supports. For example, if the offer is [x, y]
		// and only y is supported, y is chosen; if none is supported, false is returned and the
		// suite is skipped. Without the extension, the first entry of SUPPORTED is used.
		int curve = -1;
		if (Z != null)
		{
			int[] offered = Z.b();
			int count = offered.length;
			for (int index = 0; index < count; index++)
			{
				int candidate = offered[index];
				if (EllipticCurvesExtension.isSupported(candidate))
				{
					curve = candidate;
					break;
				}
			}

			if (curve < 0)
				return false;
		} else
		{
			int[] defaults = EllipticCurvesExtension.SUPPORTED.b();
			curve = defaults[0];
		}
		String curveName = EcCurves.name(curve);
		X = new w(curveName, j.a());
		return true;
	}

	/**
	 * Creates a static EC key agreement from the server certificate's key.
	 */
	private void p()
	{
		// Needs R and Q from b(String) first. Static ECDH pairs the server's private key with the
		// certificate's public key.
		X = new w(R, Q[0].getPublicKey());
	}

	/**
	 * Chooses our cert chain and private key using the key manager belonging
	 * to our associated SSL Socket(Factory)
	 */
	private boolean b(String keyType)
	{
		X509ExtendedKeyManager keyManager = j.b();
		// Asks for an alias of keyType with no issuer or socket hint. A missing alias, key or
		// chain, or a key whose algorithm does not match, rejects the suite.
		String alias = keyManager.chooseServerAlias(keyType, null, null);
		if (alias == null)
			return false;
		PrivateKey privateKey = keyManager.getPrivateKey(alias);
		if (privateKey == null)
			return false;
		X509Certificate[] chain = keyManager.getCertificateChain(alias);
		if (chain == null || chain.length == 0)
			return false;
		String algorithm = keyType.split("")[0];
		PublicKey publicKey = chain[0].getPublicKey();
		if (!privateKey.getAlgorithm().equals(algorithm) || !publicKey.getAlgorithm().equals(algorithm))
			return false;
		// For EC keys, the certificate's curve must be one this code supports and, if the client
		// sent a curve list, one the client offered.
		if (algorithm.equals(fb[69]))
		{
			if (!(publicKey instanceof ECPublicKey))
				return false;
			int curve = EcCurves.getCurveId(((ECPublicKey) publicKey).getParams());
			if (!EllipticCurvesExtension.isSupported(curve))
				return false;
			if (Z != null && !Z.a(curve))
				return false;
		}
		// Only a key and chain that passed every check are stored.
		R = privateKey;
		Q = chain;
		return true;
	}

	private SecretKey a(eb dhKeyExchange) throws IOException
	{
		if (D != null && Debug.isOn(fb[0]))
			dhKeyExchange.a(System.out);
		// Agrees the DH secret from the client's public value using W.
		return W.a(dhKeyExchange.c(), false);
	}

	private SecretKey a(fb ecKeyExchange) throws IOException
	{
		if (D != null && Debug.isOn(fb[0]))
			ecKeyExchange.a(System.out);
		return X.a(ecKeyExchange.c());
	}

	/**
	 * Verify our client's digital signature confirming they indeed own the
	 * Certificate chain they sent earlier, using the public key of the first
	 * certificate.
	 */
	private void a(Message.CertificateVerify certificateVerify) throws IOException
	{
		if (D != null && Debug.isOn(fb[0]))
			certificateVerify.a(System.out);
		try
		{
			// Uses the first certificate of the chain the Certificate handler stored on m. If none
			// was stored, getPeerCertificates throws and the handshake aborts.
			PublicKey publicKey = m.getPeerCertificates()[0].getPublicKey();
			// Without n, the signature is checked now against the handshake hash e and the master
			// secret; a mismatch sends alert 42 (bad_certificate).
			if (!n)
			{
				if (!certificateVerify.a(a, e, publicKey, m.a()))
					d.a((byte) 42, fb[11]);
			} else if (!a(fb[10]) || !a(fb[88]))
			{
				CertificateVerifyCheck verifyCheck = new CertificateVerifyCheck(certificateVerify, e, publicKey);
				ab_2.put(fb[9], verifyCheck);
				if (Debug.isOn(fb[8]))
					Debug.println(Debug.c, fb[7]);
			} else if (!certificateVerify.a(a, e, publicKey, m.a()))
			{
				d.a((byte) 42, fb[11]);
			}
		} catch (GeneralSecurityException generalSecurityException)
		{
			d.a((byte) 42, fb[6], generalSecurityException);
		}
		// Clears T, so the Finished handler no longer sees an outstanding CertificateVerify.
		T = false;
	}

	/**
	 * Checks the client's Finished message and completes the handshake.
	 */
	private void a(Message.Finished finished) throws IOException
	{
		if (D != null && Debug.isOn(fb[0]))
			finished.a(System.out);
		// Under required authentication, getPeerPrincipal throws if no client certificate was
		// accepted, which aborts the handshake.
		if (P == 2)
			m.getPeerPrincipal();
		// A client certificate whose CertificateVerify never came draws alert 40.
		if (T)
			d.a((byte) 40, fb[73]);
		// With a master secret available, the client's verify data is checked now and passed to
		// d.a before a mismatch is turned into alert 40.
		if (m.a() != null)
		{
			boolean verified;
			if (this.a.y != ac.h.y)
			{
				verified = finished.a(e, 1, m.a());
			} else
			{
				String suiteHash = r_2.k.a;
				verified = finished.a(e, 1, m.a());
			}
			d.a(finished.c());
			if (!verified)
				d.a((byte) 40, fb[62]);
			// With n set, the reply is left to k(). State 20 is used for resumption, where the
			// server's Finished went first, and 19 for a full handshake.
			if (n)
			{
				if (t)
				{
					this.i = 20;
					m.a(System.currentTimeMillis());
				} else
				{
					this.i = 19;
				}
				return;
			}
		} else
		{
			// No master secret yet: with n the check waits in ab_2 under state 19; without n it
			// fails with alert 40.
			if (n)
			{
				FinishedCheck finishedCheck = new FinishedCheck(finished);
				ab_2.put(fb[61], finishedCheck);
				this.i = 19;
				if (Debug.isOn(fb[8]))
					Debug.println(Debug.c, fb[71]);
				return;
			}
			d.a((byte) 40, fb[62]);
		}
		// In a full handshake the server's Finished follows the client's and is the last message.
		// On resumption it was already sent.
		if (!t)
		{
			f.a();
			d(true);
		}
		m.a(System.currentTimeMillis());
		// Only new sessions that can be resumed are cached. A resumed session came from the cache
		// already.
		if (!t && m.b())
		{
			((SessionContextImpl) j.engineGetServerSessionContext()).put(m);
			if (D != null && Debug.isOn(fb[25]))
				System.out.println(fb[70] + m);
		} else
		{
			if (!t && D != null && Debug.isOn(fb[25]))
				System.out.println(fb[72] + m);
		}
	}

	/**
	 * Sends the server's Finished message.
	 */
	private void d(boolean last) throws IOException
	{
		g.flush();
		Message.Finished finished;
		if (this.a.y != ac.h.y)
		{
			finished = new Message.Finished(this.a, e, 2, m.a(), r_2);
		} else
		{
			String suiteHash = r_2.k.a;
			finished = new Message.Finished(this.a, e, 2, m.a(), r_2);
		}
		// The server's verify data goes to d.b; h = 20 below ends the order check only when the
		// server speaks last.
		d.b(finished.c());
		a(finished, last);
		if (last)
			h = 20;
	}

	@Override
	Message i()
	{
		return new Message.HelloRequest();
	}

	/**
	 * Handles a warning alert during the handshake; alert 41 is accepted when
	 * client authentication is optional.
	 */
	@Override
	void a(byte alert) throws SSLProtocolException
	{
		String alertName = Alerts.describe(alert);
		if (D != null && Debug.isOn(fb[0]))
			System.out.println(fb[51] + alertName);
		// Even this warning fails the handshake when authentication is required (P == 2) or off.
		if (alert == 41 && P == 1)
			return;
		else
			throw new SSLProtocolException(fb[50] + alertName);
	}

	private SecretKey a(jb rsaKeyExchange) throws IOException
	{
		if (D != null && Debug.isOn(fb[0]))
			rsaKeyExchange.a(System.out);
		// The RSA pre-master secret is already held in the parsed message's q field.
		return rsaKeyExchange.q;
	}

	/**
	 * Handles the client's Certificate message.
	 */
	private void a(Message.Certificate certificateMessage) throws IOException
	{
		if (D != null && Debug.isOn(fb[0]))
			certificateMessage.a(System.out);
		X509Certificate[] certificates = certificateMessage.c();
		// An empty chain is accepted only for optional authentication (P == 1); required
		// authentication sends alert 40. With O set, renegotiation fails if the first handshake
		// recorded a certificate hash, and an initial handshake stores null.
		if (certificates.length == 0)
			if (P == 1)
			{
				if (O)
				{
					if (db)
					{
						if (d.x() != null)
							d.a((byte) 40, fb[75]);
					} else
					{
						d.c(null);
					}
				}
				return;
			} else
			{
				d.a((byte) 40, fb[74]);
			}
		// With O set, the hash of the first certificate (digest from vb.e()) is stored on an
		// initial handshake. On renegotiation it must equal the stored hash, or alert 40 follows.
		if (O)
		{
			MessageDigest digest = vb.e();
			byte[] certificateHash = null;
			try
			{
				certificateHash = digest.digest(certificates[0].getEncoded());
			} catch (CertificateEncodingException certificateEncodingException)
			{
				d.a((byte) 40, fb[83]);
			}
			if (db)
			{
				if (d.x() == null || !MessageDigest.isEqual(d.x(), certificateHash))
					d.a((byte) 40, fb[84]);
			} else
			{
				d.c(certificateHash);
			}
		}
		// With n the trust check becomes a ClientCertVerifyTask; otherwise the trust manager is
		// asked now.
		if (n)
		{
			ClientCertVerifyTask certificateCheck = new ClientCertVerifyTask(certificates);
			o_2.put(fb[82], certificateCheck);
			if (Debug.isOn(fb[8]))
				Debug.println(Debug.c, fb[81]);
		} else
		{
			X509TrustManager trustManager = j.c();
			try
			{
				PublicKey publicKey = certificates[0].getPublicKey();
				String algorithm = publicKey.getAlgorithm();
				String authType;
				// The auth type follows the key: one string each for RSA, DSA and the fb[69]
				// algorithm, and a fallback for anything else.
				if (publicKey instanceof RSAPublicKey)
					authType = fb[53];
				else if (publicKey instanceof DSAPublicKey)
					authType = fb[52];
				else if (algorithm.equals(fb[69]))
					authType = fb[69];
				else
					authType = fb[80];
				String hostName = d.r();
				// A trust manager of type oc also receives d.m() and the host name. A plain
				// X509TrustManager is used only when no host name is set; otherwise a
				// RuntimeException is thrown.
				if (trustManager instanceof oc)
					((oc) trustManager).a(
							certificates != null ? certificates.clone() : null,
							authType, d.m(), hostName);
				else
				{
					if (hostName != null)
						throw new RuntimeException(fb[79]);
					trustManager.checkClientTrusted(
							certificates != null ? certificates.clone() : certificates,
							authType);
				}
			} catch (CertificateException certificateException)
			{
				String message = certificateException.getMessage();
				// Failure text selects the alert: a match on fb[78] or fb[77] gives 45
				// (certificate_expired), fb[76] gives 44 (certificate_revoked), and 46
				// (certificate_unknown) is sent in every case that gets this far.
				if (message != null)
				{
					if (message.contains(fb[78]) || message.contains(fb[77]))
						d.a((byte) 45, certificateException);
					if (message.contains(fb[76]))
						d.a((byte) 44, certificateException);
				}
				d.a((byte) 46, certificateException);
			}
		}
		// T marks that a CertificateVerify is now owed. The chain is stored on m even when its
		// check has only been queued.
		T = true;
		m.a(certificates);
	}

	/**
	 * Continues a handshake that waits for delegated tasks and returns the
	 * next engine status.
	 */
	@Override
	ProtoSSLEngineResult.Status k() throws IOException
	{
		ProtoSSLEngineResult.Status status = null;
		beforeRequest:
		{
			// Breaking out of beforeCertificate sends Certificate and ServerKeyExchange. Breaking
			// out of beforeRequest skips to CertificateRequest and ServerHelloDone. Returning from
			// the switch ends the call early.
			beforeCertificate:
			{
				switch (i)
				{
				case 2:
					// Until a(fb[12]) reports the ClientHelloTask done, the engine is told to run
					// tasks. After that the ServerHello is completed from m and written.
					if (a(fb[12]))
					{
						Message.ServerHello serverHello = ((ClientHelloTask) o_2.get(fb[12])).c();
						serverHello.s = r_2;
						serverHello.r_2 = m.d();
						serverHello.t = m.g();
						if (Debug.isOn(fb[8]))
						{
							serverHello.a(System.out);
							Debug.println(Debug.c, fb[20] + m.e());
						}
						serverHello.a(g);
						i = 11;
						break beforeCertificate;
					}
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;

				case 3:
					// Resumption: the ServerHello is flushed and the state moves to 18 before the
					// key task is known to be done.
					g.flush();
					i = 18;
					if (a(fb[24]))
						return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;

				case 11:
					break beforeCertificate;

				case 12:
					break beforeRequest;

				case 14:
					// A non-null j() continues to the Finished step after the switch; otherwise
					// more client input is awaited.
					if (j() != null)
						break;
					return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;

				case 18:
					break;

				case 19:
					// A resumed session in state 19 waits for the client's Finished.
					if (t)
						return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					if (j() != null)
						return ProtoSSLEngineResult.Status.HS_NEED_TASK;
					// The deferred CertificateVerify and Finished checks run here in that order.
					// Each is removed from ab_2 before a failure alert is sent.
					Object verifyCheck = ab_2.get(fb[9]);
					if (verifyCheck != null)
					{
						boolean verified = ((CertificateVerifyCheck) verifyCheck).a();
						ab_2.remove(fb[9]);
						if (!verified)
							d.a((byte) 42, fb[11]);
					}
					Object finishedCheck = ab_2.get(fb[61]);
					if (finishedCheck != null)
					{
						boolean verified = ((FinishedCheck) finishedCheck).a();
						ab_2.remove(fb[61]);
						if (!verified)
							d.a((byte) 40, fb[62]);
					}
					// Full handshake: the server's Finished goes out last, the session is timed
					// and cached if it can be resumed, and state 20 ends the handshake.
					f.a();
					d(false);
					m.a(System.currentTimeMillis());
					if (!t && m.b())
					{
						((SessionContextImpl) j.engineGetServerSessionContext()).put(m);
						if (Debug.isOn(fb[8]))
							Debug.println(Debug.c, fb[70] + m);
					} else if (!t && Debug.isOn(fb[8]))
					{
						Debug.println(Debug.c, fb[72] + m);
					}
					status = ProtoSSLEngineResult.Status.HS_FINISHED;
					i = 20;
					return status;

				default:
					return status;
				}
				// waits for the master secret task, then sends the Finished message
				if (((p) o_2.get(fb[24])).a() == 0)
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;
				d(false);
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				i = 19;
				return status;
			}
			// The first flight is rebuilt here for the task-driven case. Only DH_anon counts as
			// anonymous, and only the RSA, RSA export, DHE and DH_anon key exchanges are handled;
			// anything else throws.
			if (s != r.KeyExchange.K_DH_ANON)
			{
				if (Q == null)
					throw new RuntimeException(fb[33]);
				Message.Certificate certificateMessage = new Message.Certificate(Q);
				m.b(Q);
				if (Debug.isOn(fb[8]))
				{
					Debug.print(Debug.c, "");
					certificateMessage.a(System.out);
				}
				certificateMessage.a(g);
			} else
			{
				if (Q != null)
					throw new RuntimeException(fb[37]);
			}

			Message.ServerKeyExchange serverKeyExchange;
			if (s == r.KeyExchange.K_RSA)
				if (!S)
				{
					serverKeyExchange = null;
				} else
				{
					try
					{
						serverKeyExchange = new Message.RsaServerKeyExchange(V, R, k, l, j.a());
						R = U;
					} catch (GeneralSecurityException generalSecurityException)
					{
						a(fb[41], generalSecurityException);
						serverKeyExchange = null;
					}
				}
			else if (s == r.KeyExchange.K_RSA_EXPORT)
			{
				PublicKey publicKey = Q[0].getPublicKey();
				// Here the 512-bit test reads the RSA modulus length directly, not through vb.a.
				if (!S && ((RSAPublicKey) publicKey).getModulus().bitLength() <= 512)
					serverKeyExchange = null;
				else
					try
					{
						serverKeyExchange = new Message.RsaServerKeyExchange(V, R, k, l, j.a());
						R = U;
					} catch (GeneralSecurityException generalSecurityException)
					{
						a(fb[41], generalSecurityException);
						serverKeyExchange = null;
					}
			} else if (s != r.KeyExchange.K_DHE_DSS && s != r.KeyExchange.K_DHE_RSA)
			{
				if (s != r.KeyExchange.K_DH_ANON)
					throw new RuntimeException(fb[32] + s);
				serverKeyExchange = new Message.DhServerKeyExchange(W, this.a);
			} else
			{
				try
				{
					if (this.a.y == 771)
					{
						String sigAlgName;
						if (Q != null)
						{
							if (D != null && Debug.isOn(fb[0]))
								D.println(fb[45]);
							sigAlgName = Q[0].getSigAlgName();
						} else
						{
							if (D != null && Debug.isOn(fb[0]))
								D.println(fb[49]);
							if (eb == null)
								throw new IOException(fb[15]);
							sigAlgName = lc.a(eb.a().iterator().next());
						}
						if (D != null && Debug.isOn(fb[0]))
							D.println(fb[19] + sigAlgName);
						serverKeyExchange = new Tls12DhServerKeyExchange(W, R, k.a, l.a, j.a(), sigAlgName);
					} else
					{
						String sigAlgName;
						if (Q != null)
						{
							if (D != null && Debug.isOn(fb[0]))
								D.println(fb[45]);
							sigAlgName = Q[0].getSigAlgName();
						} else
						{
							if (D != null && Debug.isOn(fb[0]))
								D.println(fb[49]);
							if (eb == null)
								throw new IOException(fb[15]);
							sigAlgName = lc.a(eb.a().iterator().next());
						}
						kc sigOid = cc.b(sigAlgName);
						serverKeyExchange = new Message.DhServerKeyExchange(W, R, k.a, l.a, j.a(), sigOid, this.a);
					}
				} catch (GeneralSecurityException generalSecurityException)
				{
					a(fb[23], generalSecurityException);
					serverKeyExchange = null;
				}
			}
			if (serverKeyExchange != null)
			{
				if (Debug.isOn(fb[8]))
				{
					Debug.print(Debug.c, "");
					serverKeyExchange.a(System.out);
				}
				serverKeyExchange.a(g);
			}
			// State 12 lets a repeat call skip straight to the request step while the issuer task
			// is still running.
			i = 12;
		}
		if (P != 0 && s != r.KeyExchange.K_DH_ANON)
		{
			// The IssuersTask's a() must return 1 before the CertificateRequest can list its
			// issuers; until then HS_NEED_TASK.
			p issuersTask = (p) o_2.get(fb[93]);
			if (issuersTask.a() != 1)
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			Collection collection = kc.e();
			Message.CertificateRequest certificateRequest = new Message.CertificateRequest(((IssuersTask) issuersTask).c(), s, collection, this.a);
			if (Debug.isOn(fb[8]))
			{
				Debug.print(Debug.c, "");
				certificateRequest.a(System.out);
			}
			certificateRequest.a(g);
		}
		Message.ServerHelloDone helloDone = new Message.ServerHelloDone();
		if (Debug.isOn(fb[8]))
		{
			Debug.print(Debug.c, "");
			helloDone.a(System.out);
		}
		helloDone.a(g);
		g.flush();
		// State 14: the server's flight is out and client messages are awaited.
		i = 14;
		status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		return status;
	}

	/**
	 * Returns the next engine status for the current handshake state.
	 */
	@Override
	ProtoSSLEngineResult.Status l() throws IOException
	{
		ProtoSSLEngineResult.Status status;
		// When m() is true the answer is HS_NEED_UNWRAP, whatever the state.
		if (m())
		{
			status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		} else
		{
			switch (i)
			{
			case -1:
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 2:
			case 11:
			case 12:
				if (j() != null)
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
				else
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 3:
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 14:
				if (j() != null)
				{
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				// In state 14 the last client type h decides. After Hello, Certificate or
				// ClientKeyExchange more input is needed. After CertificateVerify any deferred
				// check runs first. Anything else means a wrap.
				switch (h)
				{
				case 1:
				case 11:
				case 16:
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;

				case 15:
					Object verifyCheck = ab_2.get(fb[9]);
					if (verifyCheck != null)
					{
						boolean verified = ((CertificateVerifyCheck) verifyCheck).a();
						ab_2.remove(fb[9]);
						if (!verified)
							d.a((byte) 42, fb[11]);
					}
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;

				default:
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					break;
				}
				break;

			case 18:
				if (j() != null)
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
				else
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 19:
				if (j() != null)
				{
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				// A resumed session in state 19 waits for the client's Finished. A full handshake
				// runs the deferred Finished check and then asks for a wrap.
				if (t)
				{
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;
				}
				Object finishedCheck = ab_2.get(fb[61]);
				if (finishedCheck != null)
				{
					boolean verified = ((FinishedCheck) finishedCheck).a();
					ab_2.remove(fb[61]);
					if (!verified)
						d.a((byte) 40, fb[62]);
				}
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 20:
				status = ProtoSSLEngineResult.Status.HS_FINISHED;
				break;

			default:
				status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				break;
			}
		}
		if (Debug.isOn(fb[8]))
			Debug.println(Debug.c, fb[60] + status + fb[59] + a(i));
		return status;
	}

	/**
	 * Fails the handshake unless the renegotiation mode E is 1.
	 */
	private void q() throws IOException
	{
		if (E == 1)
		{
			if (D != null && Debug.isOn(fb[0]))
				System.out.println(fb[65]);
		} else
		{
			if (D != null && Debug.isOn(fb[0]))
				System.out.println(fb[64]);
			// From version ac.f upward alert 100 precedes the fatal 40; older versions get only
			// 40. r() follows the same pattern.
			if (a.y >= ac.f.y)
			{
				d.a((byte) 100);
				d.a((byte) 40, fb[63]);
			} else
			{
				d.a((byte) 40, fb[63]);
			}
		}
	}

	/**
	 * Fails the handshake unless the renegotiation mode E is 1 or 2.
	 */
	private void r() throws IOException
	{
		if (E == 1 || E == 2)
		{
			if (D != null && Debug.isOn(fb[0]))
				System.out.println(fb[66]);
		} else
		{
			if (D != null && Debug.isOn(fb[0]))
				System.out.println(fb[67]);
			if (a.y >= ac.f.y)
			{
				d.a((byte) 100);
				d.a((byte) 40, fb[63]);
			} else
			{
				d.a((byte) 40, fb[63]);
			}
		}
	}

	/**
	 * Returns true if the ClientHello carries the r.J suite or an empty ab.m
	 * extension; a non-empty ab.m extension fails the handshake.
	 */
	private boolean b(Message.ClientHello clientHello) throws IOException
	{
		// For example, r.J without the extension gives true, an extension whose d is 0 gives true,
		// and a nonzero d sends alert 40 whatever the suite list holds.
		boolean secure = false;
		if (clientHello.s.a(r.J))
			secure = true;
		ob extension = (ob) clientHello.u.a(ab.m);
		if (extension == null)
		{
			return secure;
		} else
		{
			if (extension.d == 0)
			{
				secure = true;
			} else
			{
				if (D != null && Debug.isOn(fb[0]))
					System.out.println(fb[1]);
				d.a((byte) 40, fb[1]);
			}
			return secure;
		}
	}

	/**
	 * Deferred check of the client's CertificateVerify message.
	 */
	class CertificateVerifyCheck
	{

		private Message.CertificateVerify a;

		private MessageDigest b;

		private MessageDigest c;

		private byte[] d;

		private PublicKey e;

		static final String f;

		static
		{
			char[] chars = "".toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			boolean checkNext = length != 1;
			while (true)
			{
				if (!checkNext)
				{
					char[] work = chars;
					int at = pos;
					while (true)
					{
						char ch = work[at];
						int key;
						switch (pos % 5)
						{
						case 0:
							key = 9;
							break;

						case 1:
							key = 72;
							break;

						case 2:
							key = 127;
							break;

						case 3:
							key = 8;
							break;

						default:
							key = 2;
							break;
						}
						work[at] = (char) (ch ^ key);
						pos++;
						if (limit != 0)
							break;
						work = chars;
						at = limit;
					}
					checkNext = true;
					continue;
				}
				if (limit <= pos)
				{
					f = new String(chars).intern();
					break;
				}
				checkNext = false;
			}
		}

		/**
		 * The two digests are kept as handshakeHash returns them, while the byte hash is copied
		 * into d. d stays null when the hash has none.
		 */
		CertificateVerifyCheck(Message.CertificateVerify certificateVerify, HandshakeHash handshakeHash, PublicKey peerKey)
		{
			this.a = certificateVerify;
			this.e = peerKey;
			b = handshakeHash.b();
			c = handshakeHash.c();
			byte[] hash = handshakeHash.d();
			if (hash != null)
			{
				d = new byte[handshakeHash.d().length];
				System.arraycopy(handshakeHash.d(), 0, d, 0, hash.length);
			}
		}

		boolean a()
		{
			try
			{
				// Uses the version and master secret current when the check runs, not when it was
				// built. Any GeneralSecurityException counts as failure.
				return a.a(ServerHandshaker.this.a, b, c, d, this.e, ServerHandshaker.this.m.a());
			} catch (GeneralSecurityException generalSecurityException)
			{
				return false;
			}
		}
	}

	/**
	 * Deferred check of the client's Finished message.
	 */
	class FinishedCheck
	{

		private Message.Finished a;

		static final String b;

		static
		{
			char[] chars = "".toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			boolean checkNext = length != 1;
			while (true)
			{
				if (!checkNext)
				{
					char[] work = chars;
					int at = pos;
					while (true)
					{
						char ch = work[at];
						int key;
						switch (pos % 5)
						{
						case 0:
							key = 112;
							break;

						case 1:
							key = 47;
							break;

						case 2:
							key = 42;
							break;

						case 3:
							key = 72;
							break;

						default:
							key = 8;
							break;
						}
						work[at] = (char) (ch ^ key);
						pos++;
						if (limit != 0)
							break;
						work = chars;
						at = limit;
					}
					checkNext = true;
					continue;
				}
				if (limit <= pos)
				{
					b = new String(chars).intern();
					break;
				}
				checkNext = false;
			}
		}

		FinishedCheck(Message.Finished finished)
		{
			this.a = finished;
		}

		boolean a()
		{
			// Passes the verify data to d.a before checking, as the immediate path in a(Finished)
			// does. The master secret is read when the check runs.
			ServerHandshaker.this.d.a(a.c());
			return a.a(ServerHandshaker.this.e, 1, ServerHandshaker.this.m.a());
		}
	}

	/**
	 * Task that checks the client certificate chain with the trust manager.
	 */
	class ClientCertVerifyTask extends p implements Runnable
	{

		private X509Certificate[] f;

		static String g;

		private static final String[] z;

		static
		{
			// Seven slots filled from step 6. The first literal goes to g, then indices 0 through
			// 6 are filled in order, and step 5 publishes z.
			String[] decoded = new String[7];
			String[] target = decoded;
			int index = 0;
			String encoded = "";
			int step = 6;
			outer: while (true)
			{
				int current = step;
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				int pos = 0;
				int limit = length;
				boolean checkNext = length != 1;
				while (true)
				{
					if (!checkNext)
					{
						char[] work = chars;
						int at = pos;
						while (true)
						{
							char ch = work[at];
							int key;
							switch (pos % 5)
							{
							case 0:
								key = 126;
								break;

							case 1:
								key = 6;
								break;

							case 2:
								key = 24;
								break;

							case 3:
								key = 55;
								break;

							default:
								key = 105;
								break;
							}
							work[at] = (char) (ch ^ key);
							pos++;
							if (limit != 0)
								break;
							work = chars;
							at = limit;
						}
						checkNext = true;
						continue;
					}
					if (limit <= pos)
					{
						String value = new String(chars).intern();
						switch (current)
						{
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							step = 1;
							continue outer;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							step = 2;
							continue outer;
						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							step = 3;
							continue outer;
						case 3:
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							step = 4;
							continue outer;
						case 4:
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							step = 5;
							continue outer;
						case 5:
							target[index] = value;
							z = decoded;
							break outer;
						case 6:
							g = value;
							encoded = "";
							step = -1;
							continue outer;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							step = 0;
							continue outer;
						}
					}
					checkNext = false;
				}
			}
		}

		public ClientCertVerifyTask(X509Certificate[] certificates)
		{
			this.f = certificates;
		}

		@Override
		public void run()
		{
			// d is the task status: 0 not run, 1 success, 2 failure with e set. A second run does
			// nothing.
			if (d == 0)
			{
				X509TrustManager trustManager = ServerHandshaker.this.j.c();
				try
				{
					PublicKey publicKey = f[0].getPublicKey();
					String authType;
					// Only RSA and DSA keys get their own auth type here. All others share z[1],
					// while the immediate path also separates EC keys by algorithm name.
					if (publicKey instanceof RSAPublicKey)
						authType = z[5];
					else if (publicKey instanceof DSAPublicKey)
						authType = z[3];
					else
						authType = z[1];
					trustManager.checkClientTrusted(f, authType);
					d = 1;
				} catch (CertificateException certificateException)
				{
					if (Debug.isOn(z[0]))
						Debug.println(Debug.c, certificateException.toString());
					// Alerts are attempted on the connection and their IOExceptions are dropped.
					// The failure is reported through status 2 and e.
					try
					{
						String message = certificateException.getMessage();
						if (message != null)
						{
							if (message.contains(z[6]) || message.contains(z[4]))
								ServerHandshaker.this.d.a((byte) 45, certificateException);
							if (message.contains(z[2]))
								ServerHandshaker.this.d.a((byte) 44, certificateException);
						}
						ServerHandshaker.this.d.a((byte) 46, certificateException);
					} catch (IOException ioException)
					{
					}
					d = 2;
					this.e = (IOException) new IOException(certificateException.getMessage())
							.initCause(certificateException);
				}
			}
		}
	}

	/**
	 * Task that hands the EC pre-master secret on.
	 */
	class EcPreMasterTask extends p implements Runnable
	{

		SecretKey f;

		ac g;

		static final String h;

		static
		{
			char[] chars = "".toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			boolean checkNext = length != 1;
			while (true)
			{
				if (!checkNext)
				{
					char[] work = chars;
					int at = pos;
					while (true)
					{
						char ch = work[at];
						int key;
						switch (pos % 5)
						{
						case 0:
							key = 2;
							break;

						case 1:
							key = 118;
							break;

						case 2:
							key = 9;
							break;

						case 3:
							key = 71;
							break;

						default:
							key = 90;
							break;
						}
						work[at] = (char) (ch ^ key);
						pos++;
						if (limit != 0)
							break;
						work = chars;
						at = limit;
					}
					checkNext = true;
					continue;
				}
				if (limit <= pos)
				{
					h = new String(chars).intern();
					break;
				}
				checkNext = false;
			}
		}

		public EcPreMasterTask(SecretKey preMasterSecret, ac version)
		{
			this.f = preMasterSecret;
			this.g = version;
		}

		@Override
		public void run()
		{
			if (d == 0)
			{
				// Passes the handshaker's Y as read when the task runs.
				ServerHandshaker.this.a(f, ServerHandshaker.this.Y);
				d = 1;
			}
		}
	}

	/**
	 * Task that hands the Diffie-Hellman pre-master secret on.
	 */
	class DhPreMasterTask extends p implements Runnable
	{

		SecretKey f;

		ac g;

		static final String h;

		static
		{
			char[] chars = "".toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			boolean checkNext = length != 1;
			while (true)
			{
				if (!checkNext)
				{
					char[] work = chars;
					int at = pos;
					while (true)
					{
						char ch = work[at];
						int key;
						switch (pos % 5)
						{
						case 0:
							key = 117;
							break;

						case 1:
							key = 115;
							break;

						case 2:
							key = 34;
							break;

						case 3:
							key = 82;
							break;

						default:
							key = 11;
							break;
						}
						work[at] = (char) (ch ^ key);
						pos++;
						if (limit != 0)
							break;
						work = chars;
						at = limit;
					}
					checkNext = true;
					continue;
				}
				if (limit <= pos)
				{
					h = new String(chars).intern();
					break;
				}
				checkNext = false;
			}
		}

		public DhPreMasterTask(SecretKey preMasterSecret, ac version)
		{
			this.f = preMasterSecret;
			this.g = version;
		}

		@Override
		public void run()
		{
			if (d == 0)
			{
				// Passes the handshaker's Y as read when the task runs, as EcPreMasterTask does.
				ServerHandshaker.this.a(f, ServerHandshaker.this.Y);
				d = 1;
			}
		}
	}

	/**
	 * Task that loads the trust manager's accepted issuers.
	 */
	class IssuersTask extends p implements Runnable
	{

		private X509Certificate[] f;

		static final String g;

		static
		{
			char[] chars = "".toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			boolean checkNext = length != 1;
			while (true)
			{
				if (!checkNext)
				{
					char[] work = chars;
					int at = pos;
					while (true)
					{
						char ch = work[at];
						int key;
						switch (pos % 5)
						{
						case 0:
							key = 58;
							break;

						case 1:
							key = 43;
							break;

						case 2:
							key = 26;
							break;

						case 3:
							key = 53;
							break;

						default:
							key = 83;
							break;
						}
						work[at] = (char) (ch ^ key);
						pos++;
						if (limit != 0)
							break;
						work = chars;
						at = limit;
					}
					checkNext = true;
					continue;
				}
				if (limit <= pos)
				{
					g = new String(chars).intern();
					break;
				}
				checkNext = false;
			}
		}

		@Override
		public void run()
		{
			if (d == 0)
			{
				// Stores the trust manager's issuers for c(); k() builds the CertificateRequest
				// from them once the status is 1.
				f = ServerHandshaker.this.j.c().getAcceptedIssuers();
				d = 1;
			}
		}

		public X509Certificate[] c()
		{
			return f;
		}
	}

	/**
	 * Task that finishes processing the ClientHello: chooses the cipher suite
	 * and creates the new session.
	 */
	class ClientHelloTask extends p implements Runnable
	{

		private Message.ClientHello f;

		private Message.ServerHello g;

		private ac h;

		static final String i;

		private static String z;

		static
		{
			// Two literals: the first goes to z, the key under which an IssuersTask is stored, and
			// the second to i.
			String encoded = "";
			int step = -1;
			outer: while (true)
			{
				int current = step;
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				int pos = 0;
				int limit = length;
				boolean checkNext = length != 1;
				while (true)
				{
					if (!checkNext)
					{
						char[] work = chars;
						int at = pos;
						while (true)
						{
							char ch = work[at];
							int key;
							switch (pos % 5)
							{
							case 0:
								key = 30;
								break;

							case 1:
								key = 110;
								break;

							case 2:
								key = 45;
								break;

							case 3:
								key = 12;
								break;

							default:
								key = 117;
								break;
							}
							work[at] = (char) (ch ^ key);
							pos++;
							if (limit != 0)
								break;
							work = chars;
							at = limit;
						}
						checkNext = true;
						continue;
					}
					if (limit <= pos)
					{
						String value = new String(chars).intern();
						switch (current)
						{
						case 0:
							i = value;
							break outer;
						default:
							z = value;
							encoded = "";
							step = 0;
							continue outer;
						}
					}
					checkNext = false;
				}
			}
		}

		ClientHelloTask(Message.ClientHello clientHello, Message.ServerHello serverHello, ac version)
		{
			this.f = clientHello;
			this.g = serverHello;
			this.h = version;
		}

		@Override
		public void run()
		{
			if (d == 0)
				try
				{
					// Runs suite selection and then creates the session. An IOException from
					// either step is kept in e with status 2.
					ServerHandshaker.this.a(f, h);
					ServerHandshaker.this.m = new SSLSessionImpl(ServerHandshaker.this.a, ServerHandshaker.this.r_2, kc.e(), ServerHandshaker.this.j.a(), ServerHandshaker.this.d.q(),
							ServerHandshaker.this.d.n());
					d = 1;
					// Stores an IssuersTask only when a CertificateRequest will be sent:
					// authentication is configured and the suite is not DH_anon.
					if (ServerHandshaker.this.P != 0 && ServerHandshaker.this.s != r.KeyExchange.K_DH_ANON)
					{
						IssuersTask issuersTask = new IssuersTask();
						ServerHandshaker.this.o_2.put(z, issuersTask);
					}
				} catch (IOException ioException)
				{
					this.e = ioException;
					d = 2;
				}
		}

		public Message.ServerHello c()
		{
			return g;
		}
	}

}
