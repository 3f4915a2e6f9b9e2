// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud; not served by any registry): speech to text
// (the microphone and a cloud service). The words "heard" are the UTF-8 text of the bytes given
// to writeAudio or, when listening to the microphone (audio_source other than "-1"), the system
// property "iflytek.heard". stopListening delivers them as one final result; nothing heard gives
// onError. Every callback runs on the main looper.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mParams = new HashMap<>();
    private final ByteArrayOutputStream mAudio = new ByteArrayOutputStream();
    private RecognizerListener mListener;

    private SpeechRecognizer() {
    }

    /**
     * The listener is never called here, unlike the SDK, which reports set-up through onInit.
     */
    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        return new SpeechRecognizer();
    }

    public void setParameter(String key, String value) {
        mParams.put(key, value);
    }

    /**
     * onVolumeChanged is never called here, unlike the SDK, which reports volume while listening.
     */
    public int startListening(final RecognizerListener listener) {
        mListener = listener;
        mAudio.reset();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBeginOfSpeech();
            }
        });
        return ErrorCode.SUCCESS;
    }

    public void writeAudio(byte[] data, int offset, int length) {
        mAudio.write(data, offset, length);
    }

    public void stopListening() {
        final RecognizerListener listener = mListener;
        if (listener == null) {
            return;
        }
        mListener = null;
        final String heard = mAudio.size() > 0 ? new String(mAudio.toByteArray(), StandardCharsets.UTF_8)
                : "-1".equals(mParams.get(SpeechConstant.AUDIO_SOURCE)) ? null : System.getProperty("iflytek.heard");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEndOfSpeech();
                if (TextUtils.isEmpty(heard)) {
                    listener.onError(new SpeechError("没有听到说话"));
                } else {
                    listener.onResult(new RecognizerResult(toResultJson(heard)), true);
                }
            }
        });
    }

    public void cancel() {
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        cancel();
    }

    /**
     * {"ws":[{"cw":[{"w":text}]}]}
     */
    private static String toResultJson(String text) {
        return new Gson().toJson(Collections.singletonMap("ws", Collections.singletonList(
                Collections.singletonMap("cw", Collections.singletonList(Collections.singletonMap("w", text))))));
    }
}
