/*
 * Countdown ticks carry whole seconds; a failure carries its reason as text.
 */
package listener;

/**
 * Progress of a face capture session: the seconds left, and a failure that ends the session.
 */
public interface DataListener {
    void onCountdown(int seconds);

    void onFaceCaptureFailed(String reason);
}
