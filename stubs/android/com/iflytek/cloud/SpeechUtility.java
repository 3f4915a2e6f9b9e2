// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud; not served by any registry): only the
// members the app uses. The SDK needs no set-up here, so the utility is an empty handle.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private SpeechUtility() {
    }

    /**
     * params is ignored here; the SDK reads the app id from it.
     */
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
