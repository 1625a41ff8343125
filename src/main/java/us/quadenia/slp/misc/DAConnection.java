/*
 * Opens a fresh TCP connection to a DA, on the port from SLPConfig, each time it is asked, through
 * one shared instance; the caller owns the socket and must close it.
 */
package us.quadenia.slp.misc;

import java.io.IOException;
import java.net.Socket;

import us.quadenia.slp.SLPConfig;

/**
 * Opens the TCP connections to directory agents.
 */
public class DAConnection {
    private static DAConnection _instance = new DAConnection();

    public static DAConnection getInstance() {
        return _instance;
    }

    /**
     * @return a TCP connection to the DA on the SLP port.
     */
    public Socket openConnection(DAAddress da) throws IOException {
        return new Socket(da.getAddress(), SLPConfig.getSLPConfig().getPort());
    }
}
