/*
 * Seek bar listener base with empty start and stop tracking, so subclasses write only
 * onProgressChanged.
 */
package garteto.listener;

import android.widget.SeekBar;

public abstract class EmptySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // empty
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // empty
    }
}
