// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud; not served by any registry): one recognition
// result, in the SDK's JSON shape {"ws":[{"cw":[{"w":"..."}]}]}.
package com.iflytek.cloud;

public class RecognizerResult {

    private final String mResultString;

    public RecognizerResult(String resultString) {
        mResultString = resultString;
    }

    public String getResultString() {
        return mResultString;
    }
}
