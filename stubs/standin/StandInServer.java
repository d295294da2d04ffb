package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the app's outside servers, the POS site (pos-hub.example) and the update server
 * (updates.example). The test JVM's https proxy settings point at it, so the app's URLs stay as
 * they are: it answers CONNECT, serves TLS with the build's certificate (build/standin-cert.sh,
 * which the JVM is told to trust) and then answers one request:
 * <ul>
 *   <li>updates.example /pages/app_update.php?kind=apk&version=V: JSON that offers the published
 *       release when it is newer than V, with the real sha256 of the file it serves;
 *   <li>updates.example /new_apps_update/NAME: the published APK, else 404;
 *   <li>pos-hub.example, any other path: a PDF built from the request, 403 without a Cookie.
 * </ul>
 */
public final class StandInServer {
  /** The published release; apk is what is served, sha256 what the check announces. */
  public static volatile String version;
  public static volatile byte[] apk;
  public static volatile String sha256;
  /** Request lines served so far, "host path". */
  public static final List<String> served = new ArrayList<>();
  private static ServerSocket server;

  private StandInServer() {}

  /** Starts listening on the https proxy port once; later calls do nothing. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    int port = Integer.parseInt(System.getProperty("https.proxyPort", "18443"));
    KeyStore keys = KeyStore.getInstance("PKCS12");
    char[] pass = "changeit".toCharArray(); // as build/standin-cert.sh makes the key store
    try (InputStream in = new FileInputStream(System.getProperty("standin.keyStore"))) {
      keys.load(in, pass);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, pass);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread accept =
        new Thread(
            () -> {
              while (true) {
                try {
                  Socket s = server.accept();
                  Thread t = new Thread(() -> serve(tls, s), "standin-conn");
                  t.setDaemon(true);
                  t.start();
                } catch (IOException e) {
                  return;
                }
              }
            },
            "standin");
    accept.setDaemon(true);
    accept.start();
  }

  /** Publishes a release: the check offers it to older versions, with its real sha256. */
  public static void publish(String newVersion, byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      hex.append(String.format("%02x", b));
    }
    sha256 = hex.toString();
    apk = bytes;
    version = newVersion;
  }

  private static void serve(SSLContext tls, Socket plain) {
    try (Socket s = plain) {
      String[] connect = readLine(s.getInputStream()).split(" ");
      readHeaders(s.getInputStream());
      OutputStream out = s.getOutputStream();
      if (connect.length < 2 || !"CONNECT".equals(connect[0])) {
        out.write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      out.flush();
      String host = connect[1].replaceAll(":\\d+$", "").toLowerCase();
      try (SSLSocket ssl =
          (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), true)) {
        ssl.setUseClientMode(false);
        InputStream in = ssl.getInputStream();
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = readHeaders(in);
        String target = request.length > 1 ? request[1] : "/";
        synchronized (served) {
          served.add(host + " " + target);
        }
        answer(host, target, headers, ssl.getOutputStream());
      }
    } catch (Exception ignored) {
      // The client went away; nothing to answer.
    }
  }

  private static void answer(String host, String target, Map<String, String> headers,
      OutputStream out) throws Exception {
    int q = target.indexOf('?');
    String path = q < 0 ? target : target.substring(0, q);
    Map<String, String> query = new HashMap<>();
    if (q >= 0) {
      for (String pair : target.substring(q + 1).split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          query.put(pair.substring(0, eq),
              URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    if (host.equals("updates.example") && path.equals("/pages/app_update.php")) {
      String asked = query.getOrDefault("version", "0");
      boolean update = version != null && newer(version, asked);
      String json =
          update
              ? "{\"required\":true,\"update\":true,\"version\":\"" + version
                  + "\",\"url\":\"https://updates.example/new_apps_update/" + fileName()
                  + "\",\"sha256\":\"" + sha256 + "\"}"
              : "{\"required\":false,\"update\":false,\"version\":\"" + asked + "\"}";
      reply(out, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    } else if (host.equals("updates.example")) {
      boolean known = version != null && path.equals("/new_apps_update/" + fileName());
      reply(out, known ? 200 : 404, "application/vnd.android.package-archive",
          known ? apk : new byte[0]);
    } else if (host.equals("pos-hub.example") || host.equals("www.pos-hub.example")) {
      if (headers.getOrDefault("cookie", "").isEmpty()) {
        reply(out, 403, "text/plain", "login needed".getBytes(StandardCharsets.US_ASCII));
      } else {
        reply(out, 200, "application/pdf", pdf("Bill " + target));
      }
    } else {
      reply(out, 404, "text/plain", new byte[0]);
    }
  }

  private static String fileName() {
    return "veltavex-billing-" + version + ".apk";
  }

  /** True when dotted version a is later than b, comparing the numbers part by part. */
  private static boolean newer(String a, String b) {
    String[] x = a.split("\\.");
    String[] y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int m = i < x.length ? number(x[i]) : 0;
      int n = i < y.length ? number(y[i]) : 0;
      if (m != n) return m > n;
    }
    return false;
  }

  private static int number(String part) {
    String digits = part.replaceAll("\\D", "");
    return digits.isEmpty() ? 0 : Integer.parseInt(digits);
  }

  /** A one-page PDF that shows the line, with a correct cross-reference table. */
  static byte[] pdf(String line) {
    String text = line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    String stream = "BT /F1 12 Tf 40 780 Td (" + text + ") Tj ET";
    String[] objects = {
      "<< /Type /Catalog /Pages 2 0 R >>",
      "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
          + " /Resources << /Font << /F1 5 0 R >> >> >>",
      "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
      "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
    };
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    int[] offsets = new int[objects.length];
    for (int i = 0; i < objects.length; i++) {
      offsets[i] = pdf.length();
      pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
    }
    int xref = pdf.length();
    pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
    for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
    pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\n");
    pdf.append("startxref\n").append(xref).append("\n%%EOF\n");
    return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  private static void reply(OutputStream out, int status, String type, byte[] body)
      throws IOException {
    String head =
        "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
            + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
    out.write(head.getBytes(StandardCharsets.US_ASCII));
    out.write(body);
    out.flush();
  }

  private static Map<String, String> readHeaders(InputStream in) throws IOException {
    Map<String, String> headers = new HashMap<>();
    for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
      int colon = line.indexOf(':');
      if (colon > 0) {
        headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
      }
    }
    return headers;
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int c = in.read(); c != '\n'; c = in.read()) {
      if (c < 0) throw new IOException("closed");
      if (c != '\r') line.write(c);
    }
    return line.toString(StandardCharsets.ISO_8859_1);
  }
}
