/**
 * Debug log written to the console; it is not the usage log (LogStore).
 */
public final class Logger {

    private Logger() {
    }

    /** Prints the message with its level. */
    public static void log(String msg, short level) {
        // Level 2 with "x" prints "[2] x".
        System.out.println("[" + level + "] " + msg);
    }
}
