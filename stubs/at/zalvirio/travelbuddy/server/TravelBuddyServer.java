// Stand-in for the TravelBuddy server (https://app.reisehelfer.example/), which can't be had here.
// On loopback it serves the files of a folder (downloads/apk-latest.json and the APK it names) and
// issues one-time sign-in tickets: GET /?native_login=1 stands for the browser's Google sign-in, which
// is not rebuilt, and redirects to travelbuddy://auth?ticket=…; POST /api/auth/native-exchange trades
// such a ticket, once, for a new session {"session":…}.
// Start: java -cp target/classes at.zalvirio.travelbuddy.server.TravelBuddyServer <folder> [port]
package at.zalvirio.travelbuddy.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TravelBuddyServer {
  /**
   * Finds the first "ticket" string value in the body with a regex, without parsing JSON; a value
   * containing an escaped quote is cut at that quote.
   */
  private static final Pattern TICKET = Pattern.compile("\"ticket\"\\s*:\\s*\"([^\"]*)\"");

  private final Path folder;
  private final HttpServer server;
  /**
   * Holds tickets issued by serve and not yet traded in. Each ticket is single-use because only a
   * successful remove lets an exchange through.
   */
  private final Set<String> tickets = ConcurrentHashMap.newKeySet();
  private final SecureRandom random = new SecureRandom();

  public TravelBuddyServer(Path folder, int port) throws IOException {
    this.folder = folder.toAbsolutePath().normalize();
    // Binds to loopback only. A port of 0 lets the system choose a free port, which port() then
    // reports.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::serve);
    // HttpServer routes each request to the context with the longest matching path prefix, so the
    // exchange path comes here and every other path goes to serve.
    server.createContext("/api/auth/native-exchange", this::exchangeTicket);
    server.start();
  }

  public int port() { return server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  private String randomToken() {
    // 32 random bytes become 43 URL-safe Base64 characters with no padding, so the ticket fits
    // into the redirect query without escaping.
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private void serve(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getQuery();
    // native_login=1 must be a whole parameter: "a=2&native_login=1" matches, but
    // "native_login=10" does not.
    if (query != null && query.matches("(.*&)?native_login=1(&.*)?")) {
      String ticket = randomToken();
      tickets.add(ticket);
      exchange.getResponseHeaders().set("Location", "travelbuddy://auth?ticket=" + ticket);
      answer(exchange, 302, new byte[0]);
      return;
    }
    // Drops the leading slash and resolves the rest against the folder, and normalize collapses
    // "..". "/../x" then lies outside the folder and gets a 404, as does "/", which names the
    // folder itself.
    Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
    if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
      answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    answer(exchange, 200, Files.readAllBytes(file));
  }

  private void exchangeTicket(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Matcher ticket = TICKET.matcher(body);
    // The body is read before the method is checked. A non-POST request, a body without a ticket,
    // or a ticket that is unknown or already used all get the same 401.
    if (!"POST".equals(exchange.getRequestMethod()) || !ticket.find() || !tickets.remove(ticket.group(1))) {
      answer(exchange, 401, "{\"error\":\"unknown ticket\"}".getBytes(StandardCharsets.UTF_8));
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    answer(exchange, 200, ("{\"session\":\"" + randomToken() + "\"}").getBytes(StandardCharsets.UTF_8));
  }

  private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
    // A length of -1 tells HttpServer that no body follows, as with the 302 redirect; any other
    // body is sent with its exact length.
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }

  public static void main(String[] args) throws IOException {
    // The folder argument is required, and the port defaults to 8080.
    TravelBuddyServer server = new TravelBuddyServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
    System.out.println("TravelBuddy server stand-in on http://127.0.0.1:" + server.port() + "/ serving " + server.folder);
  }
}
