package com.mironex.localprinterbridge;

public class MessageRequest {
    
    // Address of the device, and the text to send to it.
    private String ipAddress;
    private int port;
    private String message;
    
    public String getIpAddress() {
        return ipAddress;
    }
    
    public int getPort() {
        return port;
    }
    
    public String getMessage() {
        return message;
    }
    
}
