package example;

import com.ibm.jsse2.JsseProvider;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Uses the provider as an application does. Without arguments its server and client sockets
 * exchange a line over loopback with an anonymous suite; given HOST PORT, its client socket
 * connects to that server.
 */
public class Example {
  private static final String SUITE = "TLS_DH_anon_WITH_AES_128_CBC_SHA";

  /** Anonymous suites show no certificate: this trust manager has none to check. */
  private static final X509TrustManager NO_CHAIN = new X509TrustManager() {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  };

  public static void main(String[] args) throws Exception {
    if (args.length == 2) {
      SSLContext context = SSLContext.getInstance("TLS", new JsseProvider());
      context.init(null, null, null);
      try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(args[0], Integer.parseInt(args[1]))) {
        socket.startHandshake();
        print("client", socket.getSession());
        System.out.println("peer: " + socket.getSession().getPeerPrincipal());
      }
      return;
    }
    SSLContext context = SSLContext.getInstance("TLS", new JsseProvider());
    context.init(null, new TrustManager[] {NO_CHAIN}, null);
    try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0)) {
      server.setEnabledCipherSuites(new String[] {SUITE});
      Thread serving = new Thread(() -> {
        try (SSLSocket socket = (SSLSocket) server.accept()) {
          String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
          socket.getOutputStream().write(("echo " + line + "\n").getBytes(StandardCharsets.UTF_8));
          print("server socket", socket.getSession());
        } catch (Exception e) {
          e.printStackTrace();
        }
      });
      serving.start();
      try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
        socket.setEnabledCipherSuites(new String[] {SUITE});
        socket.getOutputStream().write("hello\n".getBytes(StandardCharsets.UTF_8));
        System.out.println(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
        print("client socket", socket.getSession());
      }
      serving.join();
    }
  }

  private static void print(String who, SSLSession session) {
    System.out.println(who + ": " + session.getProtocol() + " " + session.getCipherSuite());
  }
}
