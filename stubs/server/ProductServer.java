/*
 * Stand-in for the shop's product server, which can't be had here. It answers the app's lookups
 * from products.txt beside it and serves the folder www/ beside it over HTTP (the page and the
 * video the app shows), both on this machine only.
 *
 *   java stubs/server/ProductServer.java [barcodePort [httpPort]]     (defaults 9100 and 8080)
 *
 * Lookup protocol: one line "BARCODE <code>"; the answer is the product's lines, encoded
 * ISO-8859-7, then an empty line.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductServer
{
    public static void main(String[] args) throws IOException
    {
        Path dir = Path.of(ProductServer.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParent();
        int barcodePort = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        InetAddress loopback = InetAddress.getLoopbackAddress();

        // One product a line: the code, then the lines of its answer, separated by '|'.
        Map<String, List<String>> products = new HashMap<>();
        for (String line : Files.readAllLines(dir.resolve("products.txt"), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|");
            if (fields.length > 1 && !line.startsWith("#")) {
                products.put(fields[0].trim(), Arrays.asList(fields).subList(1, fields.length));
            }
        }

        Path www = dir.resolve("www").toAbsolutePath().normalize();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", exchange -> {
            Path file = www.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(www) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".html") ? "text/html; charset=utf-8" : "video/mp4");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        http.start();

        try (ServerSocket server = new ServerSocket(barcodePort, 50, loopback)) {
            System.out.println("Product server: lookups on " + barcodePort + ", pages on http://localhost:" + httpPort + "/");
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> answer(socket, products)).start();
            }
        }
    }

    private static void answer(Socket socket, Map<String, List<String>> products)
    {
        try (socket) {
            String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
            Writer out = new OutputStreamWriter(socket.getOutputStream(), Charset.forName("ISO-8859-7"));
            if (request != null && request.startsWith("BARCODE ")) {
                String code = request.substring(8).trim();
                List<String> lines = products.getOrDefault(code, List.of("Unknown barcode " + code));
                for (String line : lines) {
                    out.write(line + "\r\n");
                }
            }
            out.write("\r\n");
            out.flush();
        } catch (IOException e) {
            System.err.println("Lookup failed: " + e);
        }
    }
}
