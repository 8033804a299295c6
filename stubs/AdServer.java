/*
 * Stand-in for the ad network's server, which is not rebuilt here. Run from the project
 * folder as `java stubs/AdServer.java`: it serves this machine on port 80 and on port 8080
 * (test mode), answers AdClient's ad requests from the request itself, serves the ad images
 * stubs/ad.gif and stubs/banner.png, and prints each request line after its port. Like a web
 * server, it closes a kept-alive connection that stays idle for 2 seconds.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {
    static final AtomicInteger clientIds = new AtomicInteger(1000);
    static final AtomicInteger ads = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        for (int port : new int[] {80, 8080}) {
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            new Thread(() -> accept(server, port)).start();
        }
        System.out.println("AdServer listening on ports 80 and 8080");
    }

    static void accept(ServerSocket server, int port) {
        while (true) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, port)).start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // answers the requests of one kept-alive connection
    static void serve(Socket socket, int port) {
        try (socket) {
            socket.setSoTimeout(2000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                System.out.println(port + " " + line);
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                }
                // socket mode sends absolute URLs
                answer(line.split(" ")[1].replaceFirst("^http://[^/]*", ""), out);
            }
        } catch (SocketTimeoutException e) {
            // idle: closed
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    static void answer(String target, OutputStream out) throws IOException, InterruptedException {
        int question = target.indexOf('?');
        String path = question < 0 ? target : target.substring(0, question);
        Map<String, String> params = new HashMap<>();
        for (String pair : target.substring(question + 1).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        if (path.equals("/simpleM2M/clientRequestAd")) {
            String aid = params.getOrDefault("aid", "");
            String cid = params.getOrDefault("cid", "-1");
            if (cid.equals("-1")) {
                cid = String.valueOf(clientIds.incrementAndGet());
            }
            String error = aid.isEmpty() ? "Invalid Input" : "551".equals(params.get("po")) ? "House Ad" : "OK";
            String body = "<tns:Response Error=\"" + error + "\" Client Id=\"" + cid + "\">";
            if (!aid.isEmpty()) {
                body += "<tns:URL>http://www.adportal.example/click?aid=" + aid + "&amp;ad=" + ads.incrementAndGet() + "</tns:URL>"
                        + "<tns:Image>http://cdn1.adserver.example/" + ("true".equals(params.get("fs")) ? "ad.gif" : "banner.png") + "</tns:Image>";
            }
            reply(out, "200 OK", "text/xml", (body + "</tns:Response>").getBytes("UTF-8"));
        } else if (path.equals("/ad.gif") || path.equals("/banner.png")) {
            reply(out, "200 OK", path.endsWith(".gif") ? "image/gif" : "image/png", Files.readAllBytes(Paths.get("stubs" + path)));
        } else {
            reply(out, "404 Not Found", "text/plain", "Not Found".getBytes("UTF-8"));
        }
    }

    static void reply(OutputStream out, String status, String type, byte[] body) throws IOException, InterruptedException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nContent-Type: " + type
                + "\r\nConnection: keep-alive\r\n\r\n").getBytes("ISO-8859-1"));
        out.flush();
        // the header block and the body apart, as on a slow link: AdClient reads the header
        // through a reader that would otherwise read ahead into the body
        Thread.sleep(100);
        out.write(body);
        out.flush();
    }
}
