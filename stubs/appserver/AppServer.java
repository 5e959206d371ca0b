/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on 127.0.0.1 at a
 * free port, in the same JVM as the app. It takes the POSTs as the app sends them
 * (appaction=<action>.<field>.<field>. and form fields, with ##STOP## and ##AMPERSAND## for . and
 * &) and answers "OK" and a line an item, or a refusal. It sells what stubs/catalogue.txt lists,
 * knows the issues in stubs/issues.txt, checks receipts with the Amazon stand-in, and accepts
 * only the logins that a test's own call registered.
 */
package appserver;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.fenlarex.android.Config;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppServer {
  private static final Map<String, String> accounts = new ConcurrentHashMap<>();
  private static HttpServer server;

  private AppServer() {
  }

  /** Starts the server, once, and points the app's server address at it. */
  public static synchronized void start() throws IOException {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", exchange -> {
        byte[] reply = answer(new String(exchange.getRequestBody().readAllBytes(),
            StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
      });
      server.start();
    }
    System.setProperty(Config.SERVER_PROPERTY,
        "http://127.0.0.1:" + server.getAddress().getPort() + "/cortado");
  }

  /** For tests: an account that logins may use. */
  public static void register(String username, String password) {
    accounts.put(username, password);
  }

  private static String answer(String body) {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        form.put(pair.substring(0, equals), pair.substring(equals + 1));
      }
    }
    String[] fields = form.getOrDefault("appaction", "").split("\\.", -1);
    for (int i = 0; i < fields.length; i++) {
      fields[i] = unescape(fields[i]);
    }
    StringBuilder reply = new StringBuilder("OK\r\n");
    switch (fields[0]) {
      case "verifyAmazonReceipt": // user, device hash, device class, token
        if (!PurchasingManager.isRunning(fields[1], fields[4])) {
          return "EXPIRED\r\n";
        }
        return reply.append("reader-").append(fields[1]).append("\r\n").toString();
      case "inventoryList":
        for (String[] item : table("/catalogue.txt")) {
          reply.append(item[0]).append('\t').append(item[1]).append("\r\n");
        }
        return reply.toString();
      case "issueList": // one title, or all when none is given
        for (String[] issue : table("/issues.txt")) {
          if (fields.length < 3 || issue[0].equals(fields[1])) {
            reply.append(issue[0]).append('\t').append(issue[1]).append("\r\n");
          }
        }
        return reply.toString();
      case "login":
        String password = accounts.get(unescape(form.getOrDefault("username", "")));
        if (password != null && password.equals(unescape(form.get("password")))) {
          return reply.toString();
        }
        return "REFUSED\r\n";
      default:
        return "REFUSED\r\n";
    }
  }

  private static String unescape(String field) {
    return field == null ? null : field.replace("##STOP##", ".").replace("##AMPERSAND##", "&");
  }

  /** The tab-separated lines of one of the stand-ins' data files; # starts a comment. */
  public static List<String[]> table(String resource) {
    List<String[]> rows = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        AppServer.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
      for (String line; (line = reader.readLine()) != null;) {
        if (!line.isEmpty() && !line.startsWith("#")) {
          rows.add(line.split("\t"));
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return rows;
  }
}
