/*
 * Static wrappers over one java.util.logging logger named "DalmeTix". Write and WriteInfo log at
 * INFO, WriteError and WriteWarning at WARNING, and WriteCritical at SEVERE. The exception
 * overloads use the exception's toString as the message and attach the exception itself, so its
 * stack trace is logged.
 */
package Common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AtolaLogger {

    private static final Logger __Logger = Logger.getLogger("DalmeTix");

    public static void Write(String message) {
        __Logger.info(message);
    }

    public static void Write(Exception ex) {
        __Logger.log(Level.INFO, ex.toString(), ex);
    }

    /**
     * A read of 8 sectors at LBA 100 is logged as "Read LBA 100, count 8: " followed by the
     * message.
     */
    public static void Write(boolean isRead, long lba, int count, String message) {
        __Logger.info(String.format("%s LBA %d, count %d: %s", isRead ? "Read" : "Write", lba, count, message));
    }

    public static void WriteError(String message) {
        __Logger.warning(message);
    }

    public static void WriteError(Throwable ex) {
        __Logger.log(Level.WARNING, ex.toString(), ex);
    }

    public static void WriteCritical(String message) {
        __Logger.severe(message);
    }

    public static void WriteCritical(Exception ex) {
        __Logger.log(Level.SEVERE, ex.toString(), ex);
    }

    public static void WriteWarning(String message) {
        __Logger.warning(message);
    }

    public static void WriteWarning(Exception ex) {
        __Logger.log(Level.WARNING, ex.toString(), ex);
    }

    public static void WriteInfo(String message) {
        __Logger.info(message);
    }
}
