package com.mironex.localprinterbridge;

public class PrintRequest {
    
    // Name of the printer, as listed by /query, and the receipt lines to print on it.
    private String printerName;
    private String[] data;
    
    public String getPrinterName() {
        return printerName;
    }
    
    public String[] getData() {
        return data;
    }
    
}
