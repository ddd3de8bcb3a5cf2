/*
 * Runs a desktop window that logs activity, together with a local HTTP server that bridges browser
 * pages to printers and network devices. The constructor builds the Swing UI and then registers
 * three Spark routes. POST /print passes a JSON PrintRequest to LocalPrintService, POST /message
 * passes a MessageRequest to LocalMessageService, and GET /query lists the printers. Both POST
 * routes reject requests whose Origin header differs from the static ORIGIN, which the File menu
 * can change at runtime. Every route answers with a Gson-serialised StandardResponse, and each
 * step is written to the shared log area through logMessage.
 */
package com.mironex.localprinterbridge;

import com.google.gson.Gson;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import spark.Spark;

public class LocalPrinterBridge extends JFrame implements WindowListener, ActionListener {
    
    private static final long serialVersionUID = 2693705307241127924L;
    
    /**
     * The look and feel is set before any component exists, and a failure leaves the default in
     * place. The window is then created on the Swing event thread.
     */
    public static void main(String args[]) {
        // Attempt to set the Look and Feel of the app to native.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException ignored) {}
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new LocalPrinterBridge();
            }
        });
    }

    // Define some static member variables of this class so that they can be interacted with
    // in static methods.
    private static final JTextArea MESSAGE_LOG = new JTextArea(30, 30);
    
    /**
     * These action commands let the single actionPerformed method tell the two menu items apart.
     */
    private static final String EXIT_APP_ACTION = "EXIT_APP_ACTION";
    private static final String CHANGE_ORIGIN_ACTION = "CHANGE_ORIGIN_ACTION";
    
    /**
     * This origin is mutable and shared. The route handlers read it on Spark threads, and
     * changeOrigin replaces it from the UI.
     */
    private static String ORIGIN = "https://app.example";

    public LocalPrinterBridge() {
        super("Sample Rewards Printer Bridge");
        
        ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("icon.png"));
        setIconImage(icon.getImage());
        
        JMenuBar menuBar = new JMenuBar();
        
        JMenu fileMenu = new JMenu("File");
        
        JMenuItem changeOrigin = new JMenuItem("Change origin");
        changeOrigin.setActionCommand(CHANGE_ORIGIN_ACTION);
        changeOrigin.addActionListener(this);
        fileMenu.add(changeOrigin);
        
        JMenuItem exitApp = new JMenuItem("Exit");
        exitApp.setActionCommand(EXIT_APP_ACTION);
        exitApp.addActionListener(this);
        fileMenu.add(exitApp);
        
        menuBar.add(fileMenu);
        
        setJMenuBar(menuBar);
        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        
        MESSAGE_LOG.setFont(new Font("monospaced", Font.PLAIN, 16));
        MESSAGE_LOG.setFocusable(false);
        
        JScrollPane messageLogScroll = new JScrollPane(MESSAGE_LOG);
        messageLogScroll.setPreferredSize(new Dimension(0, 300));
        
        mainPanel.add(messageLogScroll, BorderLayout.CENTER);
        
        addWindowListener(this);
        // Closing the window does nothing by itself. The windowClosing handler asks for
        // confirmation and exits only on Yes.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        add(mainPanel, BorderLayout.CENTER);

        // Maximise the window, show it, then minimise it.
        setExtendedState(Frame.MAXIMIZED_BOTH);
        // The window is shown and then iconified, so the app starts minimised but can still be
        // reached from the taskbar.
        setVisible(true);
        setState(Frame.MAXIMIZED_BOTH);
        setState(Frame.ICONIFIED);
        
        logMessage("Local printer bridge started");
        
        // Only accept connections from this computer
        Spark.ipAddress("localhost");
        
        // Respond to post request to print
        Spark.post("/print", (request, response) -> {

            // The CORS header is set before the origin check, so error replies also name the
            // allowed origin.
            response.header("Access-Control-Allow-Origin", ORIGIN);
            response.type("application/json");
            // Refuse requests from the pages of other origins
            String origin = request.headers("Origin");
            // A request with no Origin header, such as one from a non-browser client, passes this
            // check. A browser request passes only if its Origin equals ORIGIN with spaces
            // trimmed.
            if (origin != null && !origin.equals(ORIGIN.trim()))
                return new Gson().toJson(new StandardResponse(StatusResponse.ERROR, "Origin not allowed: " + origin));
            try {
                // An empty body makes Gson return null. The call on the next line then throws, and
                // that exception ends up in the catch below.
                PrintRequest printRequest = new Gson().fromJson(request.body(), PrintRequest.class);
                logMessage("Received request to print on " + printRequest.getPrinterName());
                for (String line : printRequest.getData())
                    logMessage(line);
                // An empty result means the job was sent. Any other text is the failure reason and
                // is returned as an ERROR.
                String output = LocalPrintService.print(printRequest);
                if (!output.equals("")) {
                    logMessage("Output not sent to printer. Reason: " + output);
                    return new Gson().toJson(new StandardResponse(StatusResponse.ERROR, output));
                }
            } catch (Exception e) {
                logMessage("Unable to process print request: " + e.getMessage());
                return new Gson().toJson(new StandardResponse(StatusResponse.ERROR, e.getMessage()));
            }
            return new Gson().toJson(new StandardResponse(StatusResponse.SUCCESS));
            
        });
        
        // Respond to post request to message
        Spark.post("/message", (request, response) -> {
            
            response.header("Access-Control-Allow-Origin", ORIGIN);
            response.type("application/json");
            // Refuse requests from the pages of other origins
            String origin = request.headers("Origin");
            if (origin != null && !origin.equals(ORIGIN.trim()))
                return new Gson().toJson(new StandardResponse(StatusResponse.ERROR, "Origin not allowed: " + origin));
            try {
                // Parsing and null handling work the same way as in /print.
                MessageRequest messageRequest = new Gson().fromJson(request.body(), MessageRequest.class);
                logMessage("Received request to send a message to " + messageRequest.getIpAddress() + ":" + messageRequest.getPort());
                logMessage("Content: " + messageRequest.getMessage());
                // This route follows the same contract as /print: an empty string means success.
                String output = LocalMessageService.message(messageRequest);
                if (!output.equals("")) {
                    logMessage("Message not sent: " + output);
                    return new Gson().toJson(new StandardResponse(StatusResponse.ERROR, output));
                }
            } catch (Exception e) {
                logMessage("Unable to process message request: " + e.getMessage());
                return new Gson().toJson(new StandardResponse(StatusResponse.ERROR, e.getMessage()));
            }
            return new Gson().toJson(new StandardResponse(StatusResponse.SUCCESS));
            
        });

        // Respond to get request for a list of printers
        Spark.get("/query", (request, response) -> {
            
            // No Origin check is made here. Only the CORS header limits which browser pages can
            // read the printer list.
            response.header("Access-Control-Allow-Origin", ORIGIN);
            response.type("application/json");
            try {
                logMessage("Received request to query for printers");
                // Get a list of printers
                String[] printers = LocalPrintService.query();
                // The array becomes a JSON tree, so the data field is a real JSON array rather
                // than a quoted string.
                return new Gson().toJson(new StandardResponse(StatusResponse.SUCCESS, new Gson().toJsonTree(printers)));
            } catch (Exception e) {
                logMessage("Unable to process query request: " + e.getMessage());
                return new Gson().toJson(new StandardResponse(StatusResponse.ERROR, e.getMessage()));
            }
            
        });
    }
    
    /**
     * A cancelled or blank entry keeps the current origin. Any other entry is stored exactly as
     * typed, and requests are compared against its trimmed form.
     */
    public void changeOrigin() {
        // Ask the user for the origin allowed to send requests.
        String msg = "Enter the new origin";
        String title = "Change origin";
        String origin = JOptionPane.showInputDialog(null, msg, title, JOptionPane.QUESTION_MESSAGE);
        if (origin == null || origin.trim().equals(""))
            return;
        ORIGIN = origin;
        logMessage("Accepting requests from: " + ORIGIN);
    }

    /**
     * This can be called from Spark threads. It prints to stdout right away but updates the text
     * area on the event thread. The timestamp is taken when the update runs. A newline is added
     * only between entries: the first gives "<date>: a", and the next gives "<date>: a\n<date>:
     * b".
     */
    public static void logMessage(final String message) {
        System.out.println(message);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                String currentText = MESSAGE_LOG.getText();
                String newMessage = new Date() + ": " + message;
                MESSAGE_LOG.setText(currentText + (!currentText.equals("") ? "\n" : "") + newMessage);
            }
        });
    }

    /**
     * Only a Yes answer exits the process. No, or dismissing the dialog, leaves the bridge
     * running.
     */
    private void confirmAppClosing() {
        // Ask the user to confirm before exiting, since receipts can no longer be printed.
        String msg = "Are you sure you want to close this application?\n" +
                "You will not be able to print receipts!";
        String title = "Close application";
        int response = JOptionPane.showConfirmDialog(null, msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
        if (response == JOptionPane.YES_OPTION) {
            System.exit(0);
        }
    }

    // WindowListener methods...

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // The File menu's Exit item and the title bar's close button both go through the same
        // confirmation.
        confirmAppClosing();
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    // ActionListener methods

    @Override
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // A command that matches neither constant is ignored.
        switch (command) {
            case EXIT_APP_ACTION:
                confirmAppClosing();
                break;
            case CHANGE_ORIGIN_ACTION:
                changeOrigin();
                break;
        }
    }
}
