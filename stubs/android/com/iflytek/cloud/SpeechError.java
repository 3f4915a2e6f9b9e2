// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud; not served by any registry): an engine error.
package com.iflytek.cloud;

/**
 * Holds only a description here; the SDK's error also carries a code.
 */
public class SpeechError extends Exception {

    public SpeechError(String description) {
        super(description);
    }
}
