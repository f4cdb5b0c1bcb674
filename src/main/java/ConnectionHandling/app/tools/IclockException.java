package ConnectionHandling.app.tools;

/**
 * Signals a value from a terminal or the app that cannot be read, such as a malformed date or time.
 */
public class IclockException extends Exception {

    /**
     * Checked, so every caller of Tools.parseTime must catch or declare it.
     */
    public IclockException(String message) {
        super(message);
    }
}
