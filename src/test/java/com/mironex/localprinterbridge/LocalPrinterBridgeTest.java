package com.mironex.localprinterbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

// Runs the bridge as its main starts it, and talks to it over HTTP on port 4567. The
// printer is the CUPS queue Receipt_Printer of stubs/receipt-printer.sh, whose device
// is the ServerSocket opened here on 127.0.0.1:9100.
public class LocalPrinterBridgeTest {
    
    private static final ByteArrayOutputStream STDOUT = new ByteArrayOutputStream();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static LocalPrinterBridge bridge;
    
    @BeforeClass
    public static void startBridge() throws Exception {
        System.setOut(new PrintStream(STDOUT, true));
        LocalPrinterBridge.main(new String[0]);
        // The window is made on the event thread, before this empty task runs
        SwingUtilities.invokeAndWait(() -> {});
        for (Frame frame : Frame.getFrames())
            if (frame instanceof LocalPrinterBridge)
                bridge = (LocalPrinterBridge) frame;
        spark.Spark.awaitInitialization();
    }
    
    @Test
    public void logShowsEachMessageWithItsDateInTheWindowAndOnStandardOutput() throws Exception {
        assertEquals("Sample Rewards Printer Bridge", bridge.getTitle());
        assertLogged("Local printer bridge started");
    }
    
    @Test
    public void queryListsThePrintersSorted() throws Exception {
        JsonObject answer = JsonParser.parseString(query().body()).getAsJsonObject();
        assertEquals("SUCCESS", answer.get("status").getAsString());
        String[] printers = new Gson().fromJson(answer.get("data"), String[].class);
        assertArrayEquals(Arrays.stream(printers).sorted().toArray(), printers);
        assertTrue(Arrays.asList(printers).contains("Receipt_Printer"));
        assertLogged("Received request to query for printers");
    }
    
    @Test
    public void printSendsTheReceiptToThePrinter() throws Exception {
        String[] lines = {"Hello", "", "@qr:https://app.example/r/1", "Total 9.99"};
        String receipt = new String(print(lines), StandardCharsets.ISO_8859_1);
        // Text, a feed for the blank line, the QR code holding the URL, text, five lines fed and a full cut
        assertTrue(receipt, Pattern.compile("^\u001bt\u0002.*Hello\n[^\n]*\n[^\n]*\u001d\\(k\u001a\u00001P0https://app\\.example/r/1"
                + ".*Total 9\\.99\n[^\n]*\n{5}\u001dV0$", Pattern.DOTALL).matcher(receipt).find());
        assertLogged("Received request to print on Receipt_Printer");
        for (String line : lines)
            assertLogged(line);
    }
    
    @Test
    public void printOfACommandSendsOnlyItsBytes() throws Exception {
        assertArrayEquals(new byte[] {27, 112, 0, 25, (byte) 250}, print("@command:27,112,0,25,250"));
    }
    
    @Test
    public void printAnswersErrorsWithTheReason() throws Exception {
        JsonObject answer = post("/print", "{\"printerName\":\"No_Such_Printer\",\"data\":[\"Hello\"]}");
        assertEquals("ERROR", answer.get("status").getAsString());
        assertLogged("Output not sent to printer. Reason: " + answer.get("message").getAsString());
        
        answer = post("/print", "not json");
        assertEquals("ERROR", answer.get("status").getAsString());
        assertLogged("Unable to process print request: " + answer.get("message").getAsString().split("\n")[0]);
    }
    
    @Test
    public void messageIsSentToTheDevice() throws Exception {
        int port;
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            device.setSoTimeout(10000);
            port = device.getLocalPort();
            // As the allowed origin's page sends it
            String origin = query().headers().firstValue("Access-Control-Allow-Origin").get();
            JsonObject answer = post("/message", "{\"ipAddress\":\"127.0.0.1\",\"port\":" + port + ",\"message\":\"Order 42 ready\"}", origin);
            assertEquals("SUCCESS", answer.get("status").getAsString());
            try (Socket connection = device.accept()) {
                assertEquals("Order 42 ready", new String(connection.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
            }
        }
        assertLogged("Content: Order 42 ready");
        
        // Nothing listens on the port now
        JsonObject answer = post("/message", "{\"ipAddress\":\"127.0.0.1\",\"port\":" + port + ",\"message\":\"Order 42 ready\"}");
        assertEquals("ERROR", answer.get("status").getAsString());
        assertLogged("Message not sent: " + answer.get("message").getAsString());
    }
    
    @Test
    public void pagesOfOtherOriginsAndOtherComputersAreRefused() throws Exception {
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            device.setSoTimeout(2000);
            JsonObject answer = post("/message", "{\"ipAddress\":\"127.0.0.1\",\"port\":" + device.getLocalPort()
                    + ",\"message\":\"Order 42 ready\"}", "https://other.example");
            assertEquals("ERROR", answer.get("status").getAsString());
            assertThrows(SocketTimeoutException.class, device::accept);
        }
        JsonObject answer = post("/print", "{\"printerName\":\"Receipt_Printer\",\"data\":[\"Hello\"]}", "https://other.example");
        assertEquals("ERROR", answer.get("status").getAsString());
        
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress address : Collections.list(network.getInetAddresses()))
                if (!address.isLoopbackAddress())
                    assertThrows(address.toString(), ConnectException.class, () -> new Socket(address, 4567).close());
    }
    
    @Test
    public void changedOriginIsAllowedInLaterAnswers() throws Exception {
        AbstractButton changeOrigin = find(bridge, AbstractButton.class, "Change origin");
        answerDialog(changeOrigin::doClick, "Change origin", "https://shop.example", "OK");
        assertEquals("https://shop.example", query().headers().firstValue("Access-Control-Allow-Origin").get());
        assertLogged("Accepting requests from: https://shop.example");
        
        answerDialog(changeOrigin::doClick, "Change origin", "", "OK");
        answerDialog(changeOrigin::doClick, "Change origin", "https://other.example", "Cancel");
        assertEquals("https://shop.example", query().headers().firstValue("Access-Control-Allow-Origin").get());
    }
    
    @Test
    public void exitAndCloseAskFirstAndNoKeepsTheBridgeRunning() throws Exception {
        answerDialog(find(bridge, AbstractButton.class, "Exit")::doClick, "Close application", null, "No");
        answerDialog(() -> bridge.dispatchEvent(new WindowEvent(bridge, WindowEvent.WINDOW_CLOSING)), "Close application", null, "No");
        assertEquals(200, query().statusCode());
    }
    
    // Posts a print request for Receipt_Printer and returns the bytes that reach the printer.
    private static byte[] print(String... lines) throws Exception {
        try (ServerSocket printer = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress())) {
            printer.setSoTimeout(60000);
            JsonObject answer = post("/print", new Gson().toJson(
                    Map.of("printerName", "Receipt_Printer", "data", lines)));
            assertEquals("SUCCESS", answer.get("status").getAsString());
            try (Socket connection = printer.accept()) {
                return connection.getInputStream().readAllBytes();
            }
        }
    }
    
    private static JsonObject post(String path, String body) throws Exception {
        return post(path, body, null);
    }
    
    // Posts as a page of the origin would; null for no origin, as a program other than a browser
    private static JsonObject post(String path, String body, String origin) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:4567" + path)).POST(HttpRequest.BodyPublishers.ofString(body));
        if (origin != null)
            request.header("Origin", origin);
        return JsonParser.parseString(HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }
    
    private static HttpResponse<String> query() throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:4567/query")).build(), HttpResponse.BodyHandlers.ofString());
    }
    
    // Opens the dialog, waits for it, types the text, if any, and presses the button.
    private static void answerDialog(Runnable open, String title, String text, String button) throws Exception {
        SwingUtilities.invokeLater(open);
        JDialog dialog = null;
        for (int i = 0; dialog == null; i++, Thread.sleep(100)) {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle()))
                    dialog = (JDialog) window;
            assertTrue("the dialog " + title + " opens", i < 100);
        }
        final JDialog shown = dialog;
        SwingUtilities.invokeAndWait(() -> {
            if (text != null)
                find(shown, JTextField.class, null).setText(text);
            find(shown, AbstractButton.class, button).doClick();
        });
        for (int i = 0; shown.isShowing(); i++, Thread.sleep(100))
            assertTrue("the dialog " + title + " closes", i < 100);
        SwingUtilities.invokeAndWait(() -> {});
    }
    
    // Finds a component of the type, with the text when one is given, in the container or its menus.
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        Component[] children = container instanceof JMenu
                ? ((JMenu) container).getMenuComponents() : container.getComponents();
        for (Component child : children) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
    
    // The message shows in the window after its date and time, and on standard output.
    private static void assertLogged(String message) throws Exception {
        SwingUtilities.invokeAndWait(() -> {});
        String log = find(bridge, JTextArea.class, null).getText();
        assertTrue(log, Pattern.compile("^\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} \\w+ \\d{4}: " + Pattern.quote(message) + "$",
                Pattern.MULTILINE).matcher(log).find());
        assertTrue(STDOUT.toString(StandardCharsets.UTF_8).contains(message + System.lineSeparator()));
    }
    
}
