import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs MainMidlet under the host, headless, in the test's own JVM, against the stand-in ad server,
 * which it starts once and whose request lines it keeps.
 */
final class Program {
    /**
     * Every line the server printed, for every test in this JVM; requests(appId) picks out one
     * test's own.
     */
    private static final Vector requests = new Vector();
    private static Process server;

    static AdCanvas start(String settings) throws Exception {
        startServer();
        // The test settings become attributes after the required MIDlet ones.
        File jad = File.createTempFile("test", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: AdClient,,MainMidlet\nMIDlet-Name: AdClient\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n" + settings);
        out.close();
        // a phone starts each MIDlet in a new VM: here the statics are left from the last start
        AdCanvas.gifDecoded = false;
        Method dropSocket = AdClient.class.getDeclaredMethod("dropSocket", boolean.class);
        dropSocket.setAccessible(true);
        dropSocket.invoke(null, Boolean.FALSE);
        dropSocket.invoke(null, Boolean.TRUE);
        // Using the system class loader makes the MIDlet's AdCanvas the same class as this one, so
        // its statics can be read here.
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "MainMidlet"});
        // The first load ends before the canvas is handed out.
        waitLoaded();
        return AdCanvas.getInstance();
    }

    private static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        // Runs the source file with this JVM's java; the working folder must be the project
        // folder.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServer.java").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        final BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String first = lines.readLine();
        // That line is printed only after both ports are bound, so no request goes out before it.
        if (first == null || !first.startsWith("AdServer listening")) {
            throw new IllegalStateException("the stand-in ad server did not start: " + first);
        }
        // Each later line is one request line, preceded by its port.
        new Thread(() -> {
            try {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    requests.addElement(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    static void waitLoaded() throws InterruptedException {
        // Waits up to 10 seconds; a load still running after that is not reported.
        for (int i = 0; i < 100 && AdCanvas.loading; i++) {
            Thread.sleep(100);
        }
    }

    // the ad requests that the stand-in got for this application ID, in order
    static Vector requests(String appId) throws InterruptedException {
        // Gives the reader thread time to catch lines just printed.
        Thread.sleep(200);
        Vector found = new Vector();
        for (int i = 0; i < requests.size(); i++) {
            String line = (String)requests.elementAt(i);
            // The trailing & keeps one ID from matching a longer one that starts with it.
            if (line.indexOf("aid=" + appId + "&") != -1) {
                found.addElement(line);
            }
        }
        return found;
    }

    static int requestCount() throws InterruptedException {
        Thread.sleep(200);
        return requests.size();
    }

    static Widget key(AdCanvas canvas, String label) {
        for (int i = 0; i < canvas.keys.size(); i++) {
            Widget key = (Widget)canvas.keys.elementAt(i);
            if (key.getText().equals(label)) {
                return key;
            }
        }
        throw new IllegalArgumentException(label);
    }

    // a mouse press and release on the key, then the load that it may have started
    static void press(AdCanvas canvas, String label) throws InterruptedException {
        Widget key = key(canvas, label);
        canvas.pointerPressed(key.getX() + key.getWidth() / 2, key.getY() + key.getHeight() / 2);
        canvas.pointerReleased(key.getX() + key.getWidth() / 2, key.getY() + key.getHeight() / 2);
        waitLoaded();
    }

    // the screen as the canvas paints it, RGB
    static int[] paint(AdCanvas canvas) {
        // Paints off screen; the alpha byte is dropped so colours compare as RGB.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    static int pixel(AdCanvas canvas, int x, int y) {
        // Each call paints the whole canvas.
        return paint(canvas)[y * canvas.getWidth() + x];
    }

    // how many pixels of the colour the canvas paints in the rectangle
    static int count(AdCanvas canvas, int color, int x, int y, int width, int height) {
        int[] pixels = paint(canvas);
        int count = 0;
        // The rectangle is not clipped, so it must lie on the canvas.
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) {
                if (pixels[row * canvas.getWidth() + column] == color) {
                    count++;
                }
            }
        }
        return count;
    }

    // a private field of the program's own code, read where no member shows it
    static Object field(Class type, Object owner, String name) throws Exception {
        // Reads declared fields of that class only. The owner is null for a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
