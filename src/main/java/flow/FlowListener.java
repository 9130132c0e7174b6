package flow;

/**
 * Receives the end of the standard face intro (capture.HeaderFragment).
 */
public interface FlowListener {
    /**
     * The user closed the face intro; the face capture comes next.
     */
    void onFaceHelpClosed();
}
