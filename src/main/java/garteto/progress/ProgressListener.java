package garteto.progress;

/**
 * Receives the progress of an effect run, 0 to 100.
 */
public interface ProgressListener {
    void onProgressChanged(int progress);
}
