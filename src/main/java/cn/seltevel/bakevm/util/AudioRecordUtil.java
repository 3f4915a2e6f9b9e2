package cn.seltevel.bakevm.util;

/**
 * Voice recording for the chat screens: holds the listener that is told the recorded file's
 * path when a recording stops (nothing in the app starts one yet).
 */
public class AudioRecordUtil {

    private OnAudioStatusUpdateListener mListener;

    /**
     * Replaces any earlier listener; only one is held.
     */
    public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener listener) {
        mListener = listener;
    }

    public interface OnAudioStatusUpdateListener {
        void onStop(String filePath);
    }
}
