// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud; not served by any registry): text to speech
// (a cloud service and the speaker). Nothing is played: startSpeaking keeps the text in
// lastSpoken and reports begin, progress and completion to the listener on the main looper.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechSynthesizer {

    /**
     * The text last given to startSpeaking, by any synthesizer.
     */
    public static String lastSpoken;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer();
    }

    /**
     * Voice, speed and volume do not change what the stand-in reports.
     */
    public void setParameter(String key, String value) {
    }

    /**
     * onBufferProgress is never called here, unlike the SDK, which reports buffering through it.
     */
    public int startSpeaking(final String text, final SynthesizerListener listener) {
        lastSpoken = text;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSpeakBegin();
                listener.onSpeakProgress(100, 0, text.length());
                listener.onCompleted(null);
            }
        });
        return ErrorCode.SUCCESS;
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
