// Stands in for the servers at https://team-app.example (sessions, push subscriptions, statistics
// PDFs) and https://updates.example (the release record and the APK it publishes), on
// 127.0.0.1:443 in the test JVM. surefire's argLine maps both names here (stubs/hosts) and trusts
// its self-signed key (stubs/server.p12), which also signs the published APK.
package ru.elveza.molnii.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jdk.security.jarsigner.JarSigner;

import org.json.JSONObject;

public final class TeamServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static TeamServer running;

    /** Every request as "METHOD host path?query", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Push subscriptions: installId to token. */
    public final Map<String, String> subscriptions = new ConcurrentHashMap<>();
    /** The APK that /downloads/app.apk serves; publish() also writes the record for it. */
    public volatile byte[] apk;
    private volatile String record;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final KeyStore keys = KeyStore.getInstance("PKCS12");

    private TeamServer() throws Exception {
        try (InputStream in = new FileInputStream("stubs/server.p12")) { keys.load(in, PASSWORD); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        publish(Path.of("target/resources.ap_"));
    }

    /** The server, started on first use and shared by all tests. */
    public static synchronized TeamServer get() throws Exception {
        if (running == null) running = new TeamServer();
        return running;
    }

    /** Opens a session and gives its cookie, as a login would. */
    public String login() {
        String session = random();
        sessions.put(session, random());
        return "session=" + session;
    }

    public X509Certificate certificate() throws Exception {
        return (X509Certificate) keys.getCertificate("server");
    }

    /** Signs the APK with the server's key and publishes it with its record. */
    public void publish(Path unsigned) throws Exception {
        JarSigner signer = new JarSigner.Builder((PrivateKey) keys.getKey("server", PASSWORD),
                CertificateFactory.getInstance("X.509").generateCertPath(List.of(certificate()))).build();
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(unsigned.toFile())) { signer.sign(zip, signed); }
        Path file = Files.createTempFile("published-", ".apk");
        Files.write(file, signed.toByteArray());
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", file.toString()).start();
        Matcher version = Pattern.compile("versionCode='(\\d+)' versionName='([^']*)'")
                .matcher(new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        aapt.waitFor();
        Files.delete(file);
        if (!version.find()) throw new IllegalStateException("aapt read no version");
        apk = signed.toByteArray();
        record = new JSONObject().put("android", new JSONObject()
                .put("versionCode", Long.parseLong(version.group(1))).put("versionName", version.group(2))
                .put("url", "https://updates.example/downloads/app.apk")
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)))).toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(method + " " + host + " " + path + (query == null ? "" : "?" + query));
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            Matcher id = Pattern.compile("(?:^|;\\s*)session=([0-9a-f]+)").matcher(cookie == null ? "" : cookie);
            String csrf = id.find() ? sessions.get(id.group(1)) : null;
            String route = method + " " + host + path;
            if (route.equals("GET updates.example/app-release.json")) {
                send(exchange, 200, "application/json", record.getBytes(StandardCharsets.UTF_8));
            } else if (route.equals("GET updates.example/downloads/app.apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", apk);
            } else if (!host.equals("team-app.example")) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else if (route.equals("POST team-app.example/api/native-push/subscribe")) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean valid = csrf != null && "https://team-app.example".equals(exchange.getRequestHeaders().getFirst("Origin"))
                        && csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))
                        && !body.optString("token").isEmpty() && !body.optString("installId").isEmpty();
                if (valid) subscriptions.put(body.getString("installId"), body.getString("token"));
                send(exchange, valid ? 200 : 403, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if (csrf == null) {
                send(exchange, 401, "application/json", "{\"error\":\"login\"}".getBytes(StandardCharsets.UTF_8));
            } else if (route.equals("GET team-app.example/api/native-push/config")) {
                send(exchange, 200, "application/json", new JSONObject().put("enabled", true).put("csrf", csrf).toString().getBytes(StandardCharsets.UTF_8));
            } else if (route.equals("GET team-app.example/api/statistics-export.pdf")) {
                statistics(exchange);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** A one-page PDF that names the request's parameters, saved under a name made from them. */
    private void statistics(HttpExchange exchange) throws Exception {
        Map<String, String> parameters = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            parameters.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 800 Td 16 TL");
        for (String key : new String[]{"scope", "matchId", "playerId", "from", "to"}) {
            String line = key + ": " + parameters.getOrDefault(key, "-");
            text.append(" (").append(line.replaceAll("[^ -~]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") ' ");
        }
        byte[] content = text.append("ET").toString().getBytes(StandardCharsets.US_ASCII);
        String[] objects = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>",
                "<</Length " + content.length + ">>\nstream\n" + new String(content, StandardCharsets.US_ASCII) + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        StringBuilder name = new StringBuilder("Статистика");
        for (String key : new String[]{"scope", "matchId", "playerId"}) if (parameters.containsKey(key)) name.append(' ').append(parameters.get(key));
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(name + ".pdf", StandardCharsets.UTF_8).replace("+", "%20"));
        send(exchange, 200, "application/pdf", pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    private static String random() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
