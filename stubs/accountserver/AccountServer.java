/*
 * STAND-IN for the app's account server, which is not part of this app and cannot be had here.
 * A small HTTP server on the JDK alone: JSON over HTTP, accounts in memory from accounts.csv plus
 * those signed up, and a fresh random OTP for each request, printed as the SMS or email would carry it.
 * Run it by itself: java stubs/accountserver/AccountServer.java [port] [accounts file]
 */
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountServer {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    static class Account {
        String phone, email, name, password;
        boolean disguise;
    }

    /** Refusals of a request: wrong OTP or password, email in use */
    static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    private final Map<String, Account> accounts = new HashMap<>(); // by phone
    private final Map<String, String> otps = new HashMap<>(); // by phone or email
    private final Map<String, Account> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public AccountServer(Path accountsFile, int port) throws IOException {
        for (String line : Files.readAllLines(accountsFile)) {
            String[] field = line.split(",");
            if (line.startsWith("#") || field.length < 5) continue;
            Account account = new Account();
            account.phone = field[0];
            account.email = field[1];
            account.name = field[2];
            account.password = field[3];
            account.disguise = Boolean.parseBoolean(field[4]);
            accounts.put(account.phone, account);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The last OTP sent to a phone or an email and not used yet */
    public String otp(String phoneOrEmail) {
        return otps.get(phoneOrEmail);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            Map<String, String> request = new HashMap<>();
            Matcher m = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                if (m.group(2) != null) request.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
                else if (!m.group(3).equals("null")) request.put(m.group(1), m.group(3));
            }
            String path = exchange.getRequestURI().getPath();
            answer = answer(path.substring(path.lastIndexOf('/') + 1), request);
        } catch (Refused e) {
            code = 403;
            answer = json("message", e.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            answer = json("message", e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String call, Map<String, String> request) throws Refused {
        switch (call) {
            case "phone-verification":
                return json("exists", accounts.containsKey(need(request, "phone")));
            case "otp": {
                String phone = request.get("phone");
                String to = phone != null ? phone : need(request, "email");
                String otp = phone != null ? String.format("%06d", random.nextInt(1_000_000)) : String.format("%04d", random.nextInt(10_000));
                otps.put(to, otp);
                System.out.println((phone != null ? "SMS to " : "Email to ") + to + ": " + otp + " is your OTP");
                return "{}";
            }
            case "sign-in": {
                Account account = accounts.get(need(request, "phone"));
                if (account == null) throw new Refused("No account for this number");
                if (request.containsKey("otp")) useOtp(account.phone, request.get("otp"));
                else if (!need(request, "password").equals(account.password)) throw new Refused("Wrong password");
                return signedIn(account, "disguise", account.disguise);
            }
            case "sign-up": {
                String email = need(request, "email");
                if (byEmail(email) != null) throw new Refused("Email " + email + " is already in use");
                Account account = new Account();
                account.phone = need(request, "phone");
                account.email = email;
                account.name = need(request, "name");
                accounts.put(account.phone, account);
                return signedIn(account, "name", account.name);
            }
            case "verify-otp": {
                String email = need(request, "email");
                useOtp(email, request.get("otp"));
                Account account = byEmail(email);
                if (account == null) throw new Refused("No account for " + email);
                return signedIn(account, "phone", account.phone);
            }
            case "update-phone": {
                Account account = tokens.get(need(request, "token"));
                if (account == null) throw new Refused("Please sign in again");
                String phone = need(request, "phone");
                useOtp(phone, request.get("otp"));
                accounts.remove(account.phone);
                account.phone = phone;
                accounts.put(phone, account);
                return json("phone", phone);
            }
            default:
                throw new IllegalArgumentException("Unknown request " + call);
        }
    }

    private static String need(Map<String, String> request, String key) {
        String value = request.get(key);
        if (value == null || value.isEmpty()) throw new IllegalArgumentException(key + " is missing");
        return value;
    }

    private void useOtp(String sentTo, String otp) throws Refused {
        if (otp == null || !otp.equals(otps.get(sentTo))) throw new Refused("Invalid OTP, please try again");
        otps.remove(sentTo);
    }

    private Account byEmail(String email) {
        return accounts.values().stream().filter(a -> a.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private String signedIn(Account account, String key, Object value) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return "{\"token\":\"" + token + "\"," + json(key, value).substring(1);
    }

    private static String json(String key, Object value) {
        String text = value instanceof String ? "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : String.valueOf(value);
        return "{\"" + key + "\":" + text + "}";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        AccountServer server = new AccountServer(Paths.get(args.length > 1 ? args[1] : "stubs/accounts.csv"), port);
        System.out.println("Account server stand-in on http://127.0.0.1:" + server.port() + "/");
    }
}
