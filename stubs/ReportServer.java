/*
 * Stand-in for the analytics server (see README): takes the report POSTs on the given port,
 * un-gzips those marked "Content-Encoding: gzip", prints each record line and answers 200.
 * Run: java stubs/ReportServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPInputStream;

public class ReportServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            System.out.print(new String(body.readAllBytes(), "UTF-8"));
            System.out.flush();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Analytics stand-in listening on port " + args[0]);
    }
}
