/*
 * Starts the server and holds its settings: run as java CommandThread <port> <serverUrl>. The
 * thread accepts device connections on COMMAND_PORT and hands each to a CommandThreadSingle; main
 * reads operator lines <deviceId>,<command> from standard input and sends the command to each
 * connected device with that id.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CommandThread extends Thread {
    public static String SERVERURL;
    public static int COMMAND_PORT;
    public static int countConnections = 0;
    /** Each Future's result is the CommandThreadSingle that serves one connection. */
    private static List<Future> handlers = new CopyOnWriteArrayList<Future>();
    private static ExecutorService threadPool = Executors.newCachedThreadPool();
    private ServerSocket serverSocket;

    public CommandThread(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    public void run() {
        int threadNo = 0;
        try {
            for(;;) {
                Socket socket = serverSocket.accept();
                synchronized(CommandThread.class) { countConnections++; }
                handlers.add(threadPool.submit(new CommandThreadSingle(socket, ++threadNo)));
                System.out.println("Connection " + threadNo + " accepted, open connections: " + countConnections);
            }
        }
        catch(Exception e) {
            CommandThreadSingle.appendLog("Error CommandThread:" + e.getMessage(), "ErrorLog.txt");
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        if(args.length != 2) {
            System.out.println("Usage: java -cp target/classes CommandThread <port> <serverUrl>");
            return;
        }
        COMMAND_PORT = Integer.parseInt(args[0]);
        SERVERURL = args[1];
        new CommandThread(new ServerSocket(COMMAND_PORT)).start();

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while((line = console.readLine()) != null) {
            int comma = line.indexOf(',');
            String deviceId = comma == -1 ? line : line.substring(0, comma);
            boolean found = false;
            for(Future handler : handlers) {
                CommandThreadSingle single = (CommandThreadSingle) handler.get();
                if(comma != -1 && deviceId.equals(single.getDeviceId())) {
                    single.setDeviceCommand(line.substring(comma + 1));
                    found = true;
                }
            }
            if(!found)
                System.out.println("No connected device has the id " + deviceId + "; type <deviceId>,<command>");
        }
    }
}
