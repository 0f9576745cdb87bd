/*
 * Stand-in for the web server behind CommandThread.SERVERURL, a host that can't be had here. Run
 * as java stubs/WebServer.java <port>: it listens on loopback, decodes the data field of each form
 * POST, prints it and answers with the number of messages received so far and the data it got.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class WebServer {
    private static int count = 0;

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String data = "";
            for(String field : new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1").split("&")) {
                if(field.startsWith("data="))
                    data = URLDecoder.decode(field.substring("data=".length()), "ISO-8859-1");
            }
            System.out.println("Received: " + data);
            byte[] reply = ("Received " + (++count) + ": " + data).getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream os = exchange.getResponseBody();
            os.write(reply);
            os.close();
        });
        server.start();
        System.out.println("WebServer stand-in listening on http://127.0.0.1:" + args[0] + "/");
    }
}
