/*
 * Holds fixed boxed flags: ConfigDialog reads showExtendedInfo and backKeepsSession, and
 * GamepadManual passes trustAllHosts to its download.
 */
package app.dialog;

final public class DialogFlags {
    static final public Integer minLogLevel = Integer.valueOf(3);
    static final public Boolean showExtendedInfo = Boolean.valueOf(false);
    static final public Boolean verboseLogging = Boolean.valueOf(true);
    /**
     * When false, releasing BACK in ConfigDialog also sets exitRequested.
     */
    static final public Boolean backKeepsSession = Boolean.valueOf(false);
    /**
     * Takes the value of backKeepsSession, so changing backKeepsSession also changes trustAllHosts.
     */
    static final public Boolean trustAllHosts = Boolean.valueOf(backKeepsSession);
    static final public Boolean strictMode = Boolean.valueOf(true);
}
