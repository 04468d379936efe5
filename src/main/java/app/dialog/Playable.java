package app.dialog;

/**
 * Interface for objects that respond to session playing status.
 */
public interface Playable {
    /**
     * Implementations react to the session status; neither call returns success or failure.
     */
    public void Stop();
    public void Play();
}
