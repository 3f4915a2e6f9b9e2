// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud; not served by any registry): the parameter
// keys the app uses, with the SDK's values.
package com.iflytek.cloud;

public class SpeechConstant {
    public static final String LANGUAGE = "language";
    public static final String AUDIO_SOURCE = "audio_source";
    public static final String SAMPLE_RATE = "sample_rate";
    public static final String VOICE_NAME = "voice_name";
}
