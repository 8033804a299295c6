/*
 * End-to-end tests: each starts MainMidlet through Program with its own JAD settings, against an
 * ad server process whose request lines Program logs. They check the decoded GIF, request
 * parameters, status codes and painted pixels. Every test uses its own application ID, so
 * Program.requests can pick out its own lines from the shared log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class AdsTest {
    private static final int RED = 0xDC1E1E;
    private static final int BLUE = 0x1E1EDC;

    @Test
    public void fullScreenGifAppearsAndAnimates() throws Exception {
        AdCanvas canvas = Program.start("IA-X-appID: gif\nIA-X-distID: 7\n");
        assertEquals(2, canvas.client.gifDecoder.getFrameCount());
        Vector seen = new Vector();
        // Twelve samples 100 ms apart span about 1.2 seconds, enough to see both frames if each
        // frame's delay is shorter than that.
        for (int i = 0; i < 12; i++) {
            Integer color = new Integer(Program.pixel(canvas, 88, 40));
            if (!seen.contains(color)) {
                seen.addElement(color);
            }
            Thread.sleep(100);
        }
        assertTrue(seen.toString(), seen.contains(new Integer(RED)) && seen.contains(new Integer(BLUE)));
    }

    @Test
    public void nextRequestCarriesTheClientIdThatTheFirstGot() throws Exception {
        AdCanvas canvas = Program.start("IA-X-appID: cid\nIA-X-distID: 7\n");
        // The "+" key runs Menu.refresh, which loads one banner.
        Program.press(canvas, "+");
        // The test expects record 1 of the record store named after the application ID to hold the
        // client ID after the first answer.
        RecordStore store = RecordStore.openRecordStore("cid", false);
        String clientId = new String(store.getRecord(1));
        store.closeRecordStore();
        Vector requests = Program.requests("cid");
        assertEquals(2, requests.size());
        // The first request carries -1 and the second the stored ID; the "&" on both sides keeps a
        // longer value from matching.
        assertTrue(((String)requests.elementAt(0)).indexOf("&cid=-1&") != -1);
        assertTrue(((String)requests.elementAt(1)).indexOf("&cid=" + clientId + "&") != -1);
    }

    @Test
    public void testModeAsksPort8080() throws Exception {
        AdCanvas canvas = Program.start("IA-X-appID: port\nIA-X-distID: 7\nIA-X-test: 1\n");
        String request = (String)Program.requests("port").elementAt(0);
        assertTrue(request, request.startsWith("8080 GET /simpleM2M/clientRequestAd?verbose=true&aid=port&"));
        assertEquals(2, canvas.client.gifDecoder.getFrameCount());
    }

    @Test
    public void socketModeLoadsTheGifAndThenABanner() throws Exception {
        AdCanvas canvas = Program.start("IA-X-appID: socket\nIA-X-distID: 7\nIA-X-connection: 1\n");
        assertEquals(2, canvas.client.gifDecoder.getFrameCount());
        Program.press(canvas, "+");
        // One banner takes two entries: its image and its click URL.
        assertEquals(2, canvas.adItems.size());
        // paintView draws a banner in preference to the GIF, so the banner's colour is at this
        // pixel.
        assertEquals(0x1EA01E, Program.pixel(canvas, 88, 10));
        Vector requests = Program.requests("socket");
        // In socket mode the logged line starts with port 80 and a GET of the absolute URL.
        assertTrue(((String)requests.elementAt(0)).startsWith("80 GET http://m2m2.adserver.example/simpleM2M/clientRequestAd?aid=socket&"));
        assertEquals(2, requests.size());
    }

    @Test
    public void socketModeFailsOnAClosedIdleConnectionThenOpensANewOne() throws Exception {
        AdCanvas canvas = Program.start("IA-X-appID: idle\nIA-X-distID: 7\nIA-X-connection: 1\n");
        // the stand-in closes a connection idle for 2 seconds: the answer is empty
        Thread.sleep(2500);
        Program.press(canvas, "+");
        // The first load after the idle gap fails and leaves status 2; the next press opens a new
        // connection and gets a banner.
        assertEquals(2, canvas.client.getAdStatus());
        Program.press(canvas, "+");
        assertEquals(2, canvas.adItems.size());
    }

    @Test
    public void httpDownloadWithoutContentLengthGivesTheBodyAlone() throws Exception {
        // A blank application ID makes no ad request, so only the client object is needed here.
        AdCanvas canvas = Program.start("IA-X-appID: \n");
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // chunked: no Content-Length
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<tns:Response/>".getBytes());
            exchange.close();
        });
        server.start();
        try {
            // Reflection, because downloadHttp is private.
            Method download = AdClient.class.getDeclaredMethod("downloadHttp", String.class);
            download.setAccessible(true);
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
            assertEquals("<tns:Response/>", new String((byte[])download.invoke(canvas.client, url)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutDistIdTheHouseAdGivesStatus3() throws Exception {
        AdCanvas canvas = Program.start("IA-X-appID: house\n");
        assertEquals(3, canvas.client.getAdStatus());
        assertTrue(((String)Program.requests("house").elementAt(0)).indexOf("&po=551&") != -1);
    }

    @Test
    public void blankAppIdGivesStatus4AndNoRequest() throws Exception {
        // The log is shared by all tests, so the count is taken before the start.
        int before = Program.requestCount();
        AdCanvas canvas = Program.start("IA-X-appID: \n");
        assertEquals(4, canvas.client.getAdStatus());
        Program.press(canvas, "+");
        assertEquals(4, canvas.client.getAdStatus());
        // With status 4 neither MainMidlet nor Menu.refresh starts a load, so loading is never
        // set.
        assertFalse(AdCanvas.loading);
        assertEquals(before, Program.requestCount());
    }

    @Test
    public void requestKeepsTheGenderAndLeavesOutAnInvalidLocation() throws Exception {
        Program.start("IA-X-appID: filters\nIA-X-distID: 7\nIA-X-gender: F\nIA-X-location: USA\n");
        String request = (String)Program.requests("filters").elementAt(0);
        assertTrue(request, request.indexOf("&g=F&") != -1);
        // The gender goes into the request, while the location "USA" is left out.
        assertFalse(request, request.indexOf("&l=") != -1);
    }
}
