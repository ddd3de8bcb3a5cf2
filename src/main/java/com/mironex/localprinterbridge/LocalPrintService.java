/*
 * Looks up installed print services by name and prints ESC/POS receipts on them. There are two
 * input modes. A lone "@command:" line is sent as raw bytes. Otherwise each line is printed as
 * text, as a QR code, or as a blank feed, and the paper is then fed and cut. Both methods report
 * their result to the caller, not by throwing: a printer list, or a string that is empty on
 * success and holds the error message on failure.
 */
package com.mironex.localprinterbridge;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.output.PrinterOutputStream;

import java.util.Arrays;

import javax.print.PrintService;

public class LocalPrintService {
    
    /**
     * The names are sorted so that callers get them in alphabetical order.
     */
    public static String[] query() {
        String[] printers = PrinterOutputStream.getListPrintServicesNames();
        Arrays.sort(printers);
        return printers;
    }
    
    public static String print(PrintRequest printRequest) {
        try {
            PrintService printService = PrinterOutputStream.getPrintServiceByName(printRequest.getPrinterName());
            // An unknown name is returned as an error message and no output stream is opened.
            if (printService == null)
                return "Unknown printer: " + printRequest.getPrinterName();
            PrinterOutputStream printerOutputStream = new PrinterOutputStream(printService);
            EscPos escpos = new EscPos(printerOutputStream);
            String[] lines = printRequest.getData();
            // This is raw mode, and only a one-line request can use it. For example,
            // "@command:27,64" writes bytes 27 and 64. No code table, feed or cut is added. A
            // token that is not an integer, such as " 64" with a leading space, throws
            // NumberFormatException. The catch below turns that into the returned message.
            if (lines.length == 1 && lines[0].startsWith("@command:")) {
                // Single line of comma-separated raw command bytes
                String[] commands = lines[0].substring(9).split(",");
                for (String command : commands)
                    escpos.write(Integer.parseInt(command));
            } else {
                // The code table is set once, before any text, so that every line is encoded the
                // same way.
                escpos.setCharacterCodeTable(EscPos.CharacterCodeTable.CP850_Multilingual);
                for (String line : printRequest.getData()) {
                    if (line.startsWith("@qr:")) {
                        // QR Code
                        String qrCodeContents = line.substring(4);
                        QRCode qrcode = new QRCode();
                        qrcode.setJustification(EscPosConst.Justification.Center);
                        qrcode.setSize(8);
                        escpos.write(qrcode, qrCodeContents);
                    } else if (line.equals(""))
                        // Leave a blank line
                        escpos.feed(1);
                    else
                        // Plain text
                        escpos.writeLF(line);
                }
                // Feed 5 lines and cut
                escpos.feed(5).cut(EscPos.CutMode.FULL);
            }
            // Flush before close so that all queued commands reach the printer.
            escpos.flush();
            escpos.close();
            return "";
        }
        catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }
    
}
