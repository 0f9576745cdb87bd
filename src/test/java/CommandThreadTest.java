/*
 * Drives the running server end to end: a device socket sends messages, and the tests check the
 * acknowledgement, the forwarded POST, the dated log files and a command typed on the piped
 * console. All tests share one server, port and post queue set up once by start, so the helpers
 * wait with timeouts and skip unrelated entries instead of relying on order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the server through CommandThread.main on a free loopback port, with a pipe as its console
 * and an HTTP receiver on loopback that keeps each POST body, form-decoded, and answers OK.
 */
class CommandThreadTest {
    static BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
    static PrintStream console;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the server URL given to main.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            // ISO-8859-1 maps each byte to one char, so the raw form body survives until
            // URLDecoder turns + into a space and %xx into its character.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            posts.add(URLDecoder.decode(body, StandardCharsets.ISO_8859_1));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        web.start();
        // Binding port 0 and closing it at once yields a port number that is free again for main
        // to bind.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        PipedOutputStream typed = new PipedOutputStream();
        // System.in is replaced before main runs, since main wraps it in its console reader; the
        // autoflushing PrintStream makes each println reach that reader at once.
        System.setIn(new PipedInputStream(typed));
        console = new PrintStream(typed, true);
        String[] args = {"" + port, "http://127.0.0.1:" + web.getAddress().getPort() + "/"};
        // main blocks in its console loop while the pipe stays open, so it runs on its own thread.
        new Thread(() -> {
            try { CommandThread.main(args); } catch (Exception e) { e.printStackTrace(); }
        }).start();
    }

    static Socket connect() throws Exception {
        // Refused connections are retried every 100 ms, up to 51 attempts, because the accept
        // thread may not be listening yet.
        for (int tries = 0; ; tries++) {
            try {
                Socket device = new Socket("127.0.0.1", port);
                // The read timeout makes a missing reply fail the test instead of hanging it.
                device.setSoTimeout(10000);
                return device;
            } catch (java.net.ConnectException e) {
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Sends one message and waits for its acknowledgement. */
    static void send(Socket device, String message) throws Exception {
        device.getOutputStream().write(message.getBytes());
        // Exactly 16 bytes, the status line with its newline, are read, so later bytes such as a
        // command stay unread.
        assertEquals("HTTP/1.1 200 OK\n", new String(device.getInputStream().readNBytes(16)));
    }

    /** Waits for the POST of data=message, skipping others. */
    static void assertPosted(String message) throws Exception {
        String post;
        // Posts from the other test may come first; poll yields null after 10 silent seconds,
        // which ends the loop and fails the assertion.
        do { post = posts.poll(10, TimeUnit.SECONDS); } while (post != null && !post.equals("data=" + message));
        assertEquals("data=" + message, post);
    }

    /** Waits for text to reach the dated log file and returns the file's content. */
    static String assertLogged(String fileName, String text) throws Exception {
        String date = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        // Log names are expected as date_port_fileName in the working directory, so the port keeps
        // this run's files apart.
        File log = new File(System.getProperty("user.dir"), date + "_" + port + "_" + fileName);
        for (int tries = 0; tries < 50; tries++) {
            String content = log.exists() ? Files.readString(log.toPath()) : "";
            if (content.contains(text)) return content;
            Thread.sleep(100);
        }
        throw new AssertionError(text + " not in " + log);
    }

    @Test
    void messageIsAcknowledgedForwardedLoggedAndTypedCommandReachesDevice() throws Exception {
        try (Socket device = connect()) {
            send(device, "$EIT,123,45");
            assertTrue(CommandThread.countConnections > 0);
            assertPosted("$EIT,123,45");
            assertLogged("DataLog.txt", "$EIT,123,45");
            assertLogged("Log.txt", "Response for $EIT,123,45 :OK");

            // an unknown id sends nothing, so the device's first bytes are the second command
            console.println("999,NOPE");
            console.println("123,STATUS");
            // Only the text after the first comma is expected on the socket, so six bytes must be
            // exactly STATUS.
            assertEquals("STATUS", new String(device.getInputStream().readNBytes(6)));
            assertLogged("cmd-response.txt", "Command STATUS sent to device 123");

            // form-reserved characters reach the web server unchanged
            send(device, "$123,a&b=1+2 50%");
            assertPosted("$123,a&b=1+2 50%");
        }
    }

    @Test
    void learnedIdSortsLaterMessagesAndEitWithoutCommaKeepsIt() throws Exception {
        try (Socket device = connect()) {
            // This message should set the connection's id to 7; $EIT,8 has no comma after its id
            // and must leave 7 in place, so $7,a counts as valid and $9,b as invalid.
            send(device, "$EIT,7,1");
            send(device, "$EIT,8");
            send(device, "$7,a");
            send(device, "$9,b");
            String log = assertLogged("cmd-response.txt", "Invalid Data Received : $9,b");
            assertTrue(log.contains("Data Received : $7,a") && !log.contains("Invalid Data Received : $7,a"));
        }
    }

    @Test
    void executePostReturnsErrorWhenNothingListens() throws Exception {
        int closed;
        // Once the socket closes, nothing listens on that port, so the connection is refused and
        // executePost is expected to return Error.
        try (ServerSocket free = new ServerSocket(0)) { closed = free.getLocalPort(); }
        assertEquals("Error", CommandThreadSingle.executePost("http://127.0.0.1:" + closed + "/", "data=x"));
    }

    @Test
    void startWithoutArgumentsPrintsUsage() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // With no arguments main prints usage and returns before opening any socket.
            CommandThread.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("Usage: java -cp target/classes CommandThread <port> <serverUrl>"));
    }
}
