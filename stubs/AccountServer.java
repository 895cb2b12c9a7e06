/*
 * Stand-in for the app's account server, which can't be had here: java stubs/AccountServer.java [port]
 * POST code (phone) prints a random 6-digit code (the SMS gateway's stand-in); POST forget (phone, code,
 * password) and modify (code, password) store the password of the number that code was last sent to, once.
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;

public class AccountServer {
    static final Map<String, String> codes = new HashMap<>(), passwords = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AccountServer::handle);
        server.start();
        System.out.println("listening on " + port);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String phone = form.get("phone"), code = form.get("code"), error = null;
        switch (exchange.getRequestURI().getPath()) {
            case "/code":
                if (phone == null) { error = "手机号不正确"; break; }
                codes.put(phone, String.format("%06d", new SecureRandom().nextInt(1_000_000)));
                System.out.println("SMS " + phone + " " + codes.get(phone));
                break;
            case "/modify":
                for (Map.Entry<String, String> e : codes.entrySet()) if (e.getValue().equals(code)) phone = e.getKey();
                // fall through with the number the code was sent to
            case "/forget":
                if (code == null || !code.equals(codes.get(phone))) { error = "验证码错误"; break; }
                codes.remove(phone);
                passwords.put(phone, form.get("password"));
                System.out.println("PASSWORD " + phone + " changed");
                break;
            default:
                error = "not found";
        }
        byte[] body = (error == null ? "ok" : error).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(error == null ? 200 : 400, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
