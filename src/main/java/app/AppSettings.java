package app;

/**
 * Application-wide switches.
 */
public class AppSettings {
    // Keyboard+dpad devices (TV remotes) are mapped as controllers only when this is set.
    public static boolean remoteControllerEnabled = false;
}
