// Stand-in for the app's own server, for tests and the start command: an HTTPS server on 127.0.0.1
// answering config., alerts., metars., tiles. and user.trafficdata.example, reached through a small
// CONNECT proxy that Backend.start() names in https.proxyHost/https.proxyPort. JDK only.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.robolectric.annotation.internal.DoNotInstrument;

/** The running server: TLS server, CONNECT proxy, request log and stored reports. */
@DoNotInstrument
public final class Backend {
  private static Backend running;

  final byte[] key = new byte[16], iv = new byte[16];
  private final List<Report> reports = new ArrayList<>();
  private final List<String> log = new CopyOnWriteArrayList<>();
  private final HttpsServer https;
  private final ExecutorService pool;
  private final ServerSocket proxy;

  /** Starts the server and proxy once (per class loader); later calls return the running one. */
  public static synchronized Backend start() {
    if (running == null) {
      try {
        running = new Backend();
      } catch (Exception e) {
        throw new IllegalStateException("backend: cannot start: " + e, e);
      }
    }
    return running;
  }

  private Backend() throws Exception {
    System.setProperty("java.awt.headless", "true");
    SecureRandom random = new SecureRandom();
    random.nextBytes(key);
    random.nextBytes(iv);
    reset();
    // The build's certificate store: its key entry signs the server, its certificate is trusted.
    String store = System.getProperty("javax.net.ssl.trustStore");
    if (store == null) throw new IllegalStateException("javax.net.ssl.trustStore is not set");
    char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      ks.load(in, pass);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);

    InetAddress lo = InetAddress.getLoopbackAddress();
    https = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.createContext("/", this::serve);
    pool = Executors.newFixedThreadPool(4, r -> daemon("backend-http", r));
    https.setExecutor(pool);
    // The server's dispatcher thread takes its daemon flag from the thread that starts it.
    Thread starter = daemon("backend-start", https::start);
    starter.start();
    starter.join();
    proxy = new ServerSocket(0, 50, lo);
    daemon("backend-proxy", this::acceptTunnels).start();
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    System.out.println("backend: https on 127.0.0.1:" + https.getAddress().getPort()
        + ", proxy on 127.0.0.1:" + proxy.getLocalPort());
  }

  /** Back to the seed reports (timed relative to now) and an empty request log. */
  public synchronized void reset() {
    reports.clear();
    long now = System.currentTimeMillis();
    for (String[] f : Answers.data("reports.txt")) {
      Report r = new Report();
      r.key = UUID.randomUUID().toString();
      r.lat = Double.parseDouble(f[0]);
      r.lng = Double.parseDouble(f[1]);
      r.ts = now - Long.parseLong(f[2]) * 60_000;
      r.events = f[3];
      r.tagName = f[4];
      r.isMyDirection = Boolean.parseBoolean(f[5]);
      r.speed = Double.parseDouble(f[6]);
      r.altitude = Double.parseDouble(f[7]);
      r.bearing = Double.parseDouble(f[8]);
      r.score = Integer.parseInt(f[9]);
      reports.add(r);
    }
    log.clear();
  }

  /** Requests received, oldest first, each "METHOD host path". */
  public List<String> requests() {
    return new ArrayList<>(log);
  }

  /** Copies of the stored reports. */
  public synchronized List<Report> reports() {
    List<Report> copy = new ArrayList<>();
    for (Report r : reports) copy.add(r.copy());
    return copy;
  }

  /** The live list, for Answers; guard with synchronized (this). */
  List<Report> store() {
    return reports;
  }

  public void stop() {
    synchronized (Backend.class) {
      if (running == this) running = null;
    }
    String port = String.valueOf(proxy.getLocalPort());
    if (port.equals(System.getProperty("https.proxyPort"))) {
      System.clearProperty("https.proxyHost");
      System.clearProperty("https.proxyPort");
    }
    try {
      proxy.close();
    } catch (IOException ignored) {
    }
    https.stop(0);
    pool.shutdownNow();
  }

  private void serve(HttpExchange x) throws IOException {
    String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
    String line = x.getRequestMethod() + " " + host + " " + x.getRequestURI().getPath();
    log.add(line);
    int code = 200;
    String type = "application/json; charset=utf-8";
    byte[] out;
    try (InputStream in = x.getRequestBody()) {
      Object a = Answers.answer(this, x.getRequestMethod(), host.substring(0, Math.max(0, host.indexOf('.'))),
          x.getRequestURI().getPath(), in.readAllBytes());
      if (a == null) {
        code = 404;
        a = "\"not found\"";
      }
      if (a instanceof byte[]) type = "image/png";
      out = a instanceof byte[] ? (byte[]) a : a.toString().getBytes(StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      code = 400;
      out = Answers.q("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
    } catch (Exception e) {
      code = 500;
      out = Answers.q(e.toString()).getBytes(StandardCharsets.UTF_8);
    }
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, out.length);
    try (OutputStream o = x.getResponseBody()) {
      o.write(out);
    }
    System.out.println("backend: " + line + " -> " + code + " (" + out.length + " bytes)");
  }

  private void acceptTunnels() {
    while (!proxy.isClosed()) {
      try {
        Socket client = proxy.accept();
        daemon("backend-tunnel", () -> tunnel(client)).start();
      } catch (IOException e) {
        if (!proxy.isClosed()) System.out.println("backend: proxy: " + e);
      }
    }
  }

  /** Answers "CONNECT host:port", then pipes bytes both ways between the client and the server. */
  private void tunnel(Socket client) {
    try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
      InputStream in = client.getInputStream();
      StringBuilder head = new StringBuilder();
      while (head.indexOf("\r\n\r\n") < 0 && head.length() < 8192) {
        int b = in.read();
        if (b < 0) return;
        head.append((char) b);
      }
      OutputStream out = client.getOutputStream();
      if (!head.toString().startsWith("CONNECT ")) {
        out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        return;
      }
      out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      daemon("backend-tunnel-up", () -> pipe(in, server, client)).start();
      pipe(server.getInputStream(), client, server);
    } catch (IOException e) {
      // the client or the server went away
    }
  }

  /** Copies from to the socket until either side ends, then closes both. */
  private static void pipe(InputStream from, Socket to, Socket other) {
    try {
      from.transferTo(to.getOutputStream());
    } catch (IOException ignored) {
    } finally {
      try {
        to.close();
        other.close();
      } catch (IOException ignored) {
      }
    }
  }

  private static Thread daemon(String name, Runnable r) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    return t;
  }
}
