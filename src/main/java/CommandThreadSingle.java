/*
 * Serves one device connection: call starts a background thread that polls the socket, groups each
 * burst of characters into a message, answers it with an HTTP status line, logs it, tracks the
 * device id from $EIT messages and forwards it, encoded, to CommandThread.SERVERURL as a form
 * POST. One shared cached pool runs both those POSTs and every log write, so neither delays the
 * reader. setDeviceCommand writes to the same socket stream, so it can only succeed after the
 * reader thread has set out and before that thread closes it.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommandThreadSingle implements Callable {    
    private Socket socket;    
    private String deviceId;
    private String deviceCommand;
    /**
     * Set by the reader thread, not the constructor, so both stay null until that thread runs;
     * setDeviceCommand uses out from other threads.
     */
    private BufferedReader in = null;
    private OutputStream out = null;    
    /**
     * Static, so every connection and every appendLog call shares this one pool; its threads are
     * created on demand and reused.
     */
    private static ExecutorService httpThreadPool = Executors.newCachedThreadPool();
    
    public final int threadNo;

    public CommandThreadSingle(Socket client, int threadNo) throws Exception, Error{
        this.socket = client;                
        this.threadNo = threadNo;                
    }
    
    /**
     * Returns this instance at once and does all socket work on dataThread, so the Future's result
     * is the handler, not a sign that the connection has finished.
     */
    public Object call() throws Exception{                                
        Thread dataThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // thread to monitor the socket for incoming data
                    socket.setSoTimeout(2*60*1000); // sock timeout
                    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));            
                    out = socket.getOutputStream();        
                    StringBuffer sb = new StringBuffer();

                    for(;;) {                                
                        // There is no message terminator, so bytes that arrive within this 1.5
                        // second wait are grouped into one message.
                        Thread.sleep(1500);

                        // ready() never blocks, so this drains only what is already buffered; a
                        // message sent with a longer pause inside it becomes two messages.
                        while(in.ready()) {
                            int ch = in.read();                                                
                            sb.append((char)ch);                                            
                        }

                        int idleCount = 0;
                        // Idle wait: each pass sleeps one second while nothing is ready, and 120
                        // empty passes, about two minutes, end the connection through the
                        // IOException path.
                        while(!in.ready()) {
                            if(sb.length() > 0) {
                                // Every buffered message gets this acknowledgement before it is
                                // processed, whatever its content.
                                out.write("HTTP/1.1 200 OK\n".getBytes());
                                out.flush();

                                String data = sb.toString();                                                        
                                // Keeps the untrimmed message, because data is cut below; the POST
                                // task captures this copy.
                                String tempdata = data;
                                appendLog(data, "DataLog.txt");

                                // For "$EIT,123,45" the prefix is removed to give "123,45" and
                                // deviceId becomes "123"; if no comma follows the prefix, deviceId
                                // keeps its old value.
                                if(data.startsWith("$EIT,")) {                                                            
                                    data = data.substring("$EIT,".length());                                                            
                                    if(data.indexOf(",") != -1)
                                        deviceId = data.substring(0, data.indexOf(","));                                                            
                                }
                                else if(deviceId != null) {                                                            
                                    // Later messages are checked against the learned id only to
                                    // choose the log line; matching or not, they are still
                                    // forwarded below.
                                    if(data.startsWith("$"+deviceId)) {
                                       System.out.println("Data Received:"+data); 
                                       appendLog("Data Received : "+data,"cmd-response.txt");
                                    }
                                    else {
                                        appendLog("Invalid Data Received : "+data,"cmd-response.txt");
                                        // invalid data                            
                                    }
                                }

                                // The POST runs asynchronously, so the reader goes back to polling
                                // without waiting for the server.
                                httpThreadPool.execute(new Runnable() {
                                    public void run() {    
                                        String response = executePost(CommandThread.SERVERURL, "data="+URLEncoder.encode(tempdata, StandardCharsets.ISO_8859_1));

                                        // On failure executePost returns "Error" or "0"; both are
                                        // non-empty, so they are logged here as responses.
                                        if (response.length() > 0 && !response.equals("")) {                                                
                                            appendLog("Response for " + tempdata + " :" + response, "Log.txt");
                                        }                                                
                                    }
                                });
                                // Starts a fresh buffer, then break returns to the outer loop's
                                // 1.5 second wait for the next message.
                                sb = new StringBuffer();
                                break;
                            }
                            else {
                                Thread.sleep(1000);

                                if(++idleCount == 120)
                                    throw new IOException("End of Stream");
                            }
                        }
                    }
                }
                catch(SocketTimeoutException e) {}
                catch(IOException e) {
                } 
                catch (RuntimeException e) {
                // The device id in these error lines may still be null if no $EIT message arrived
                // first.
                appendLog("Error T "+deviceId+" CTSingle:"+e.getMessage(), "ErrorLog.txt");
                e.printStackTrace();
                }
                catch (Exception ex) {
                appendLog("Error T "+deviceId+" CTSingle:"+ex.getMessage(), "ErrorLog.txt");
                ex.printStackTrace();
                }
                catch (Error ex){       
                    appendLog("Error e T "+deviceId+" CTSingle:"+ex.getMessage(), "ErrorLog.txt");
                    ex.printStackTrace();
                    }
                finally { 
                    // Cleanup runs however the loop ends: the id is cleared, the shared
                    // CommandThread.countConnections is decremented, and each stream is closed in
                    // its own try so one failure does not skip the others.
                    deviceId = "";
                    synchronized(CommandThread.class) { CommandThread.countConnections--; }
                    if(out != null) {
                        try { out.close(); } catch(IOException ie) {}
                    }
                    if(in != null) {
                        try { in.close(); } catch(Exception ie) {}
                    }
                    if (socket != null) {
                        try { socket.close(); } catch(Exception e) {}
                    }
                }                        
            }
        });        
        
        dataThread.start();
        return this;
    }    
    
    /**
     * Queues the write on the shared pool and returns at once; the file name is built from the
     * date, the command port and fileName, so each port gets a new file every day.
     */
    public static void appendLog(final String text, final String fileName) {
        httpThreadPool.execute(new Runnable() {
            public void run() {
                BufferedWriter buf = null;
                FileWriter fw = null;
                String timeStamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime());                                
                File logFile = null;
                try { 
                    // With the dd-MM-yyyy HH:mm:ss pattern the timestamp is 19 characters, so
                    // substring(0, 10) is the dd-MM-yyyy date part.
                    if (timeStamp.length() > 10) 
                    logFile = new File(System.getProperty("user.dir") + File.separator + timeStamp.substring(0, 10)+"_"+CommandThread.COMMAND_PORT+"_"+fileName);                            
                    else logFile = new File(System.getProperty("user.dir") + File.separator + CommandThread.COMMAND_PORT+"_"+fileName);

                    if (!logFile.exists()) {                                    
                        try{
                            logFile.createNewFile();
                        } 
                        catch (Exception e) {
                            // If the file cannot be created, the entry is dropped without any
                            // report.
                            return;
                        }                                    
                    }                         

                    // Append mode: each call adds one timestamped line to the end of the file.
                    fw = new FileWriter(logFile, true);
                    buf = new BufferedWriter(fw);                            
                    buf.append(timeStamp+" "+text);
                    buf.newLine(); 
                } catch(RuntimeException e){e.printStackTrace();}
                catch(Exception e) {e.printStackTrace(); }
                catch (Error e) {e.printStackTrace();}
                finally {
                    if(buf != null) try { buf.close(); } catch(Exception e){}
                    if(fw != null) try { fw.close(); } catch(Exception e){}
                }
            }
        });
    }
    
    public String getDeviceId() { return this.deviceId; }
    public OutputStream getOutputConnection() { return this.out; }
    /**
     * Writes the command straight to the device socket as UTF-8 and adds no terminator; null or
     * empty commands are ignored. If out is not yet set or the socket is closed, the exception is
     * caught and only logged.
     */
    public void setDeviceCommand(String command) {
        this.deviceCommand = command;
        try {             
            if(this.deviceCommand != null && !this.deviceCommand.equals("")) {                            
                out.write(this.deviceCommand.getBytes("UTF-8"));
                System.out.println("Command "+ this.deviceCommand +" sent to device "+deviceId);
                appendLog("Command "+this.deviceCommand+" sent to device "+deviceId,
                  "cmd-response.txt");
                
                // Cleared only after a successful write; on failure the command stays stored.
                this.deviceCommand = "";
            }
        }
        catch(Exception ex) {
          System.out.println("Error sending command to " + deviceId + ":" + ex.getMessage());
          appendLog("ERROR setDeviceCommand() " + ex,
                  "cmd-response.txt");
        }
    }
    
    /**
     * Sends urlParameters as a form-encoded POST body and returns the whole response body. It
     * returns "Error" if connecting or sending throws, and that includes the IOException that
     * getInputStream raises for an HTTP error status.
     */
    public static String executePost(String targetURL, String urlParameters) {
        URL url = null;
        HttpURLConnection connection = null;
        InputStream is = null;        
        OutputStream os = null;     
        String websiteData = "Error";
        try {
          //Create connection
          url = new URL(targetURL);
          connection = (HttpURLConnection)url.openConnection();
          connection.setRequestMethod("POST");
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          // The length is counted from the body's bytes in the default charset.
          connection.setRequestProperty("Content-Length", "" + 
                   Integer.toString(urlParameters.getBytes().length));
          connection.setRequestProperty("Content-Language", "en-US");  
          connection.setUseCaches(false);
          connection.setDoInput(true);
          connection.setDoOutput(true);

          //Send request
          os = connection.getOutputStream ();
          DataOutputStream wr = new DataOutputStream (os);
          // writeBytes writes one byte per char, the low eight bits of each.
          wr.writeBytes(urlParameters);
          wr.flush();
          wr.close();

          //Get Response    
          is = connection.getInputStream();
          websiteData = generateString(is);                  
            
        } catch(RuntimeException e){appendLog("CTSingle ExecutePost Error: "+e.getMessage(),"ErrorLog.txt");}
        catch(Exception e) {appendLog("CTSingle ExecutePost Error: "+e.getMessage(),"ErrorLog.txt");}
        catch (Error e) {appendLog("CTSingle ExecutePost Error e: "+e.getMessage(),"ErrorLog.txt");}
        finally {
          
            // The streams and the connection are released whether or not the request succeeded.
            if(is != null) {try{is.close();} catch(Exception e){} }
            if(os != null) {try{os.close();} catch(Exception e){} }
            if(connection != null) connection.disconnect();
        }
        return websiteData;
    }
    
    /**
     * Reads until end of stream and turns each byte into the char with the same code; returns "0"
     * if reading fails.
     */
    private static String generateString(InputStream stream) {  
        
        try{
            StringBuffer sb = new StringBuffer();
            int cur;
            while ((cur = stream.read()) != -1) sb.append((char) cur);            
            return String.valueOf(sb);
        }
        catch(RuntimeException e){e.printStackTrace(); return "0";}
        catch(Exception e) {e.printStackTrace(); return "0";}
        catch (Error e) {e.printStackTrace(); return "0";}
    }
}
