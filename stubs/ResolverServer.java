// Stand-in for ionweb's remote resolver server, which can't be had: a small HTTP server on
// the JDK that answers GET /<client id> with {"app_url": "<url>"} from stubs/clients.properties,
// and 404 for an id it doesn't hold. Start: java stubs/ResolverServer.java <port>
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ResolverServer {
    public static void main(String[] args) throws IOException {
        Properties clients = new Properties();
        try (FileReader reader = new FileReader("stubs/clients.properties")) {
            clients.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String clientId = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), StandardCharsets.UTF_8);
            String appUrl = clients.getProperty(clientId);
            byte[] body = appUrl == null ? new byte[0]
                    : ("{\"app_url\": \"" + appUrl + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(appUrl == null ? 404 : 200, appUrl == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
