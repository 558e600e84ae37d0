/*
 * Stub: a small replacement for the cover API, for runs and tests on this machine. It listens on
 * the loopback address and takes the form POST that CallApi sends (token, artist, title). For a
 * token and an artist it answers {"source": "<url>"}, the url of a photo that it serves itself: a
 * square in one colour computed from the artist's name. With an empty token or artist the answer
 * has no "source".
 *
 * By hand: java -cp target/test-classes stubs.CoverApiServer PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class CoverApiServer implements Closeable {
    private final HttpServer server;

    public CoverApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/music/getArtist2Photo", this::answer);
        server.createContext("/photo/", this::photo);
        server.start();
    }

    public String url() {
        return base() + "/music/getArtist2Photo";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // The photo's colour: the RGB bits of the name's hash
    public static int colour(String artist) {
        return 0xFF000000 | artist.hashCode();
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), field.length < 2 ? "" : URLDecoder.decode(field[1], StandardCharsets.UTF_8));
        }
        String artist = form.getOrDefault("artist", "");
        // the encoded name holds no quote or backslash, so it goes into the JSON as it is
        String json = form.getOrDefault("token", "").isEmpty() || artist.isEmpty()
                ? "{\"error\": \"no token or artist\"}"
                : "{\"source\": \"" + base() + "/photo/" + URLEncoder.encode(artist, StandardCharsets.UTF_8) + "\"}";
        send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void photo(HttpExchange exchange) throws IOException {
        String artist = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/photo/".length()), StandardCharsets.UTF_8);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, colour(artist));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Cover API at " + new CoverApiServer(Integer.parseInt(args[0])).url());
    }
}
