/*
 * Opens a TCP connection to the address and port in a message request and writes the message text
 * to it. It returns an empty string on success, or the exception message on failure.
 */
package com.mironex.localprinterbridge;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class LocalMessageService {
    
    public static String message(MessageRequest messageRequest) {
        try (Socket clientSocket = new Socket(InetAddress.getByName(messageRequest.getIpAddress()), messageRequest.getPort())) {
            DataOutputStream outToDevice = new DataOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
            // writeBytes keeps only the low byte of each character.
            outToDevice.writeBytes(messageRequest.getMessage());
            // The buffered bytes must be flushed here, because closing the socket alone would not
            // push them out.
            outToDevice.flush();
            return "";
        }
        catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }
    
}
