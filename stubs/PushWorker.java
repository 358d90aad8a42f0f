// Stand-in for the push worker that LavndrPush registers devices with: a small HTTP server on
// 127.0.0.1 that keeps token -> fcmToken. Run: java stubs/PushWorker.java PORT
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushWorker {
  public static final Map<String, String> regs = new ConcurrentHashMap<>();
  // A JSON string field: "name":"value", with backslash escapes in the value.
  private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

  public static HttpServer start(int port) throws IOException {
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    s.createContext("/", x -> {
      Map<String, String> f = new HashMap<>();
      Matcher m = FIELD.matcher(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      while (m.find()) f.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
      String tk = f.getOrDefault("token", ""), fcm = f.getOrDefault("fcmToken", "");
      boolean ok = "register_device".equals(f.get("action")) && !tk.isEmpty() && !fcm.isEmpty();
      if (ok) { regs.put(tk, fcm); System.out.println("registered " + tk + " -> " + fcm); }
      byte[] out = (ok ? "{\"status\":\"registered\"}" : "{\"error\":\"bad request\"}").getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(ok ? 200 : 400, out.length);
      try (OutputStream o = x.getResponseBody()) { o.write(out); }
    });
    s.start();
    return s;
  }

  public static void main(String[] args) throws IOException { start(Integer.parseInt(args[0])); }
}
