import javax.microedition.lcdui.Image;

/**
 * An alert screen that AlertFactory fills for one kind of message.
 */
public interface AlertView {
    void showInfo(String msg);

    void showError(String msg);

    void showConfirmation(String msg);

    void showWarning(String msg);

    void showStatus(String msg);

    /**
     * When timed, the alert closes after duration milliseconds; indicatorLevel selects the
     * indicator shown.
     */
    void showWith(String msg, int indicatorLevel, boolean timed, int duration);

    void setTimeout(int timeout);

    void setTitle(String title);

    void setImage(Image img);
}
