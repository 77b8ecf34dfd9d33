package com.amazon.ebook.util.log;

/**
 * Stand-in for the e-reader device framework's logger: each call writes level, logger name and
 * message as one line to standard error. Debug is on when the system property "log.debug" is
 * "true".
 */
public class Log {

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLogger(String name) {
        return new Log(name);
    }

    public static boolean isDebugEnabled() {
        return Boolean.getBoolean("log.debug");
    }

    public void info(String message) {
        write("INFO", message);
    }

    public void debug(String message) {
        write("DEBUG", message);
    }

    public void warning(String message) {
        write("WARNING", message);
    }

    public void verbose(String message) {
        write("VERBOSE", message);
    }

    public void error(String message) {
        write("ERROR", message);
    }

    private void write(String level, String message) {
        System.err.println(level + " " + name + ": " + message);
    }
}
