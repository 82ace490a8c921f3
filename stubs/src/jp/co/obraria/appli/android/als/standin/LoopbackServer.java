/*
 * Stand-in for the game's API server and the age-data server: an HTTP server on this machine
 * (127.0.0.1) that answers every request with 200 and {"result":"ok"} and keeps each request's
 * path and body.
 */
package jp.co.obraria.appli.android.als.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoopbackServer {
    /** {path, body} of each request, in arrival order. */
    public final List<String[]> received = Collections.synchronizedList(new ArrayList<String[]>());
    private final HttpServer mServer;

    public LoopbackServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                    }
                }
                received.add(new String[] {exchange.getRequestURI().getPath(), body.toString("UTF-8")});
                byte[] answer = "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }
}
