package garteto.callback;

/**
 * Called once a GL context is ready to take work.
 */
public interface ContextReadyCallback {
    void onContextReady();
}
