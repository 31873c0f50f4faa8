/*
 * Stand-in for the game's account server ("gameGate"), which can't be had here: plain Java on the
 * JDK's HTTP server, on a loopback port, accounts kept in memory. It answers the paths that
 * ServerConfig names and CommAPI calls with JSON {"code", "msg", "data": user}; code 0 is success,
 * refusals use the codes that have mapi_ret_error_code_* strings:
 * 500 a parameter is missing, 501 the email is taken, 502 no such account, 503 wrong password,
 * 512 the password is shorter than 6 characters.
 * Given a private key it takes only encrypted requests (_encodeContent_: RSA blocks, Base64).
 *
 * Alone: java -cp target/classes gamegate.AccountServer [port]
 */
package gamegate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public class AccountServer {

    static class Account {
        String id;
        String openType;   // draviza, devicelogin, facebook, google
        String email;
        String password;
        String deviceId;
        String facebookId;
        String googleId;
        String token;
    }

    private final HttpServer server;
    private final List<Account> accounts = new ArrayList<>();
    private final List<Map<String, String>> payLogs = new ArrayList<>();
    private PrivateKey privateKey;
    private int nextId = 10001;

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give the app's _mapi_server_url setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/gameGate";
    }

    /** From now on only encrypted requests are taken, decrypted with this key. */
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public synchronized List<Map<String, String>> getPayLogs() {
        return new ArrayList<>(payLogs);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = "application/json; charset=utf-8";
        String answer;
        if (name.equals("serviceAgreement") || name.equals("privacyAgreement")) {
            contentType = "text/html; charset=utf-8";
            answer = "<html><body><h1>" + (name.equals("serviceAgreement") ? "Terms of Service" : "Privacy Policy")
                    + "</h1><p>Stand-in agreement page.</p></body></html>";
        } else {
            Map<String, String> params = parse(body, true);
            String encoded = params.get("_encodeContent_");
            if (privateKey != null && encoded == null) {
                answer = error(500, "encrypted request expected");
            } else {
                try {
                    if (encoded != null) {
                        params = parse(decrypt(encoded), false);
                    }
                    synchronized (this) {
                        answer = answer(name, params);
                    }
                } catch (Exception e) {
                    answer = error(500, "bad request: " + e.getMessage());
                }
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String name, Map<String, String> p) {
        switch (name) {
            case "register": {
                if (missing(p, "email", "password")) return error(500, "email and password are required");
                if (find("email", p.get("email")) != null) return error(501, "email already registered");
                if (p.get("password").length() < 6) return error(512, "password too short");
                Account account = create("draviza");
                account.email = p.get("email");
                account.password = p.get("password");
                return ok(account);
            }
            case "login": {
                if (missing(p, "email", "password")) return error(500, "email and password are required");
                Account account = find("email", p.get("email"));
                if (account == null) return error(502, "no such account");
                if (!account.password.equals(p.get("password"))) return error(503, "wrong password");
                return ok(account);
            }
            case "deviceLogin": {
                if (missing(p, "deviceId")) return error(500, "deviceId is required");
                Account account = find("deviceId", p.get("deviceId"));
                if (account == null) {
                    account = create("devicelogin");
                    account.deviceId = p.get("deviceId");
                }
                return ok(account);
            }
            case "getUser": {
                if (missing(p, "userId")) return error(500, "userId is required");
                Account account = find("id", p.get("userId"));
                return account == null ? error(502, "no such account") : ok(account);
            }
            case "bindUser": {
                if (missing(p, "userId", "email", "password")) return error(500, "userId, email and password are required");
                Account account = find("id", p.get("userId"));
                if (account == null) return error(502, "no such account");
                if (find("email", p.get("email")) != null) return error(501, "email already registered");
                if (p.get("password").length() < 6) return error(512, "password too short");
                account.openType = "draviza";
                account.deviceId = null;
                account.email = p.get("email");
                account.password = p.get("password");
                return ok(account);
            }
            case "resetPassword": {
                if (missing(p, "email")) return error(500, "email is required");
                if (find("email", p.get("email")) == null) return error(502, "no such account");
                return "{\"code\":0,\"msg\":\"reset email sent\"}";
            }
            case "doFacebookLogin":
                return openLogin(p, "facebookId", "facebook");
            case "doGooglePlusLogin":
                return openLogin(p, "googleId", "google");
            case "addPayLog": {
                if (missing(p, "userId", "orderId")) return error(500, "userId and orderId are required");
                payLogs.add(p);
                return "{\"code\":0,\"msg\":\"ok\"}";
            }
            default:
                return error(500, "unknown request " + name);
        }
    }

    /** One account per Facebook or Google id. */
    private String openLogin(Map<String, String> p, String idKey, String openType) {
        if (missing(p, idKey)) return error(500, idKey + " is required");
        Account account = find(idKey, p.get(idKey));
        if (account == null) {
            account = create(openType);
            if (openType.equals("facebook")) {
                account.facebookId = p.get(idKey);
            } else {
                account.googleId = p.get(idKey);
            }
        }
        return ok(account);
    }

    private Account create(String openType) {
        Account account = new Account();
        account.id = String.valueOf(nextId++);
        account.openType = openType;
        accounts.add(account);
        return account;
    }

    private Account find(String key, String value) {
        for (Account account : accounts) {
            String field = switch (key) {
                case "id" -> account.id;
                case "email" -> account.email;
                case "deviceId" -> account.deviceId;
                case "facebookId" -> account.facebookId;
                default -> account.googleId;
            };
            if (value.equals(field)) {
                return account;
            }
        }
        return null;
    }

    private static boolean missing(Map<String, String> p, String... keys) {
        for (String key : keys) {
            if (p.get(key) == null || p.get(key).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Every successful login or fetch hands out a new token. */
    private static String ok(Account account) {
        account.token = UUID.randomUUID().toString();
        return "{\"code\":0,\"msg\":\"ok\",\"data\":{\"id\":" + quote(account.id)
                + ",\"openType\":" + quote(account.openType) + ",\"token\":" + quote(account.token)
                + ",\"facebookId\":" + quote(account.facebookId) + "}}";
    }

    private static String error(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":" + quote(msg) + "}";
    }

    private static String quote(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** "k=v&k=v&", URL-decoded for a form body, as sent for the encrypted content. */
    private static Map<String, String> parse(String text, boolean urlDecoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (urlDecoded) {
                key = URLDecoder.decode(key, StandardCharsets.UTF_8);
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            }
            params.put(key, value);
        }
        return params;
    }

    private String decrypt(String encoded) throws Exception {
        byte[] data = Base64.getDecoder().decode(encoded);
        int blockSize = (((RSAKey) privateKey).getModulus().bitLength() + 7) / 8;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        server.start();
        System.out.println("Account server stand-in at " + server.getBaseUrl());
    }
}
