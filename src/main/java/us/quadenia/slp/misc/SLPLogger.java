/*
 * Sends the library's messages to one java.util.logging logger, at INFO for routine events and
 * SEVERE for failures, so a handler added to that logger sees all of them.
 */
package us.quadenia.slp.misc;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's log, on the java.util.logging logger <code>us.quadenia.slp</code>.
 */
public class SLPLogger {
    private static final Logger _logger = Logger.getLogger("us.quadenia.slp");

    public static void log(String msg) {
        _logger.info(msg);
    }

    public static void log(Exception e) {
        // The record's message is the exception's own message.
        _logger.log(Level.INFO, e.getMessage(), e);
    }

    public static void severe(String msg) {
        _logger.severe(msg);
    }

    public static void severe(String msg, Exception e) {
        _logger.log(Level.SEVERE, msg, e);
    }
}
