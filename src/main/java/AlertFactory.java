/**
 * Factory for alert creation.
 */
public final class AlertFactory {

    /**
     * Checks whether the new alert engine is enabled.
     * @return true if new engine should be used; false if the setting cannot be read
     */
    public static boolean isNewEngineEnabled() {
        // Any failure to read skin setting 600 means the old engine is used.
        try {
            return SkinManager.getInstance().getDefaultSkin()
                   .getBoolean((short) 600, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks whether legacy alerts are forced.
     * @return true if legacy alerts should be used; true if the setting cannot be read
     */
    private static boolean isLegacyMode() {
        try {
            // Setting 601 defaults to true, so legacy alerts win unless the skin clears it.
            return SkinManager.getInstance().getDefaultSkin()
                   .getBoolean((short) 601, true);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Internal factory method to create appropriate alert backend.
     * @return AlertView instance
     */
    private static AlertView createBackend() {
        if (isNewEngineEnabled()) {
            return new AlertScreen();
        }
        // default to legacy
        return new TimedAlert();
    }

    /**
     * Shows an information alert (informational message).
     *
     * @param msg Message
     * @return AlertView (which is optional, can be ignored)
     */
    public static AlertView createInfo(String msg) {
        AlertView a = createBackend();
        a.showInfo(msg);
        return a;
    }

    public static AlertView createError(String title) {
        AlertView a = createBackend();
        a.showError(title);
        return a;
    }

    public static AlertView createConfirmation(String message) {
        AlertView a = createBackend();
        a.showConfirmation(message);
        return a;
    }

    public static AlertView createStatus(String message) {
        AlertView a = createBackend();
        a.showStatus(message);
        return a;
    }

    public static AlertView createWarning(String message) {
        AlertView a = createBackend();
        a.showWarning(message);
        return a;
    }

    public static AlertView createWithOptions(String message, int indicatorLevel, boolean timed, int duration) {
        // Even with legacy mode off, createBackend still gives TimedAlert unless setting 600 is
        // on.
        AlertView a = isLegacyMode() ? new TimedAlert() : createBackend();
        a.showWith(message, indicatorLevel, timed, duration);
        return a;
    }
}
