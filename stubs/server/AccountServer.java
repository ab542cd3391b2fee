// Stand-in for the account server: JDK only, accounts in memory; the buy page is a billing stand-in.
// java stubs/server/AccountServer.java [accounts-file], a line an account: email password yyyy-MM-dd|-
import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;

/**
 * Serves account calls over plain HTTP on localhost port 18080. reply picks each answer from the
 * request path alone, and the HTTP method is ignored.
 */
public class AccountServer {
  static class Account {
    /**
     * time holds raw JSON that userInfo inserts unquoted. The default "null" gives a JSON null;
     * otherwise it is an object such as {"expireTime":864000000}.
     */
    String email, password, time = "null";
    boolean emailChecked;
  }

  /**
   * Accounts are keyed by email, sessions by login token, and pending verification links by their
   * code. All three maps last only as long as the process.
   */
  static Map<String, Account> accounts = new HashMap<>(), sessions = new HashMap<>(), verifyCodes = new HashMap<>();

  public static void main(String[] args) throws Exception {
    // Each line is split on single spaces and needs three fields. A shorter line throws and stops
    // startup.
    for (String line : args.length > 0 ? Files.readAllLines(Path.of(args[0])) : List.<String>of()) {
      var fields = line.split(" ");
      var account = add(fields[0], fields[1]);
      if (!fields[2].equals("-")) {
        // The date becomes UTC midnight in milliseconds. Epoch day 10 gives 10 * 86,400,000 =
        // 864000000. toEpochDay returns a long, so the product does not overflow.
        account.time = "{\"expireTime\":" + LocalDate.parse(fields[2]).toEpochDay() * 86_400_000 + "}";
      }
    }
    var server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
    server.createContext("/", exchange -> {
      var params = new HashMap<String, String>();
      var body = new String(exchange.getRequestBody().readAllBytes());
      // Query and body are parsed as one list, and a body value replaces a query value with the
      // same key. A missing query becomes the text "null", which has no '=' and is dropped. Only
      // values are URL-decoded.
      for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
        var keyValue = pair.split("=", 2);
        if (keyValue.length == 2) params.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
      }
      // Links are built from whatever Host the client sent.
      var host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
      var token = exchange.getRequestHeaders().getFirst("token");
      var reply = reply(exchange.getRequestURI().getPath(), params, token, host).getBytes("UTF-8");
      // Every reply has HTTP status 200. Failures show only in the JSON code.
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    server.start();
  }

  static Account add(String email, String password) {
    var account = new Account();
    account.email = email;
    account.password = password;
    accounts.put(email, account);
    return account;
  }

  static String reply(String path, Map<String, String> params, String token, String host) {
    String email = params.getOrDefault("email", ""), password = params.getOrDefault("password", "");
    var account = accounts.get(email);
    // These paths need no session. Any other path falls through to the token check.
    switch (path) {
      case "/user/register":
        if (!email.matches("[\\w.-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}")) return json(1, "The email format is incorrect");
        if (!password.matches(".{8,20}")) return json(2, "The password must be 8 to 20 characters");
        if (account != null) return json(3, "This email is already registered");
        add(email, password);
        return json(0, "");
      case "/user/login":
        if (account == null || !account.password.equals(password)) return json(4, "Wrong email or password");
        // Each login adds a new token and keeps older ones valid.
        sessions.put(token = UUID.randomUUID().toString(), account);
        return json(0, "", userInfo(account, token));
      case "/privacy_policy":
      case "/terms_of_service":
        return "Your email serves only to run your account.";
      case "/buy":
        return "Nothing was bought: payments can't be made here.";
      case "/verify":
        // remove makes each link usable once.
        var verified = verifyCodes.remove(params.getOrDefault("code", ""));
        if (verified != null) verified.emailChecked = true;
        return verified == null ? "This link is not valid." : "Your email is verified.";
    }
    // A missing token becomes "null", which matches no UUID key.
    account = sessions.get(String.valueOf(token));
    if (account == null) return json(401, "Please log in again");
    switch (path) {
      case "/user/logout":
        sessions.remove(token);
        return json(0, "");
      case "/user/info":
        return json(0, "", userInfo(account, token));
      case "/user/verify_mail":
        var code = UUID.randomUUID().toString();
        verifyCodes.put(code, account);
        System.out.println("Verification mail to " + account.email + ": " + host + "verify?code=" + code);
        return json(0, "");
      case "/user/password":
        // A missing old_password gives null, so the check fails with code 5.
        if (!account.password.equals(params.get("old_password"))) return json(5, "The current password is wrong");
        password = params.getOrDefault("new_password", "");
        if (!password.matches(".{8,20}")) return json(2, "The password must be 8 to 20 characters");
        account.password = password;
        return json(0, "");
      case "/web/domain":
        return json(0, "", "\"" + host + "\"");
    }
    return json(404, "Unknown call");
  }

  static String userInfo(Account account, String token) {
    return "{\"email\":\"" + account.email + "\",\"emailChecked\":" + account.emailChecked
        + ",\"token\":\"" + token + "\",\"time\":" + account.time + "}";
  }

  static String json(int code, String message, String... data) {
    // With no data argument, the literal null is written, so json(0, "") gives
    // {"code":0,"msg":"","data":null}.
    return "{\"code\":" + code + ",\"msg\":\"" + message + "\",\"data\":" + (data.length > 0 ? data[0] : null) + "}";
  }
}
