package logging;

/**
 * Receives the errors that the app catches, with a short log line.
 */
public interface ErrorListener {
    void report(Throwable t, String log);
}
