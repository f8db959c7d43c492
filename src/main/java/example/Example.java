package example;

import com.ibm.jsse2.JsseProvider;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/** Uses the provider as an application does: given HOST PORT, connects its client socket and prints the session. */
public class Example {
  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.out.println("usage: Example HOST PORT");
      return;
    }
    SSLContext context = SSLContext.getInstance("TLS", new JsseProvider());
    context.init(null, null, null);
    try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(args[0], Integer.parseInt(args[1]))) {
      socket.startHandshake();
      SSLSession session = socket.getSession();
      print("client", session);
      System.out.println("peer: " + session.getPeerPrincipal());
    }
  }

  private static void print(String who, SSLSession session) {
    System.out.println(who + ": " + session.getProtocol() + " " + session.getCipherSuite());
  }
}
