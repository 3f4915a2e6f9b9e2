// Stand-in for the Umeng social SDK's Base64 helper (com.umeng.socialize.net.utils; not served
// by any registry): standard Base64 without line breaks, done by the platform's android.util.Base64.
package com.umeng.socialize.net.utils;

public class Base64 {

    public static String encodeBase64String(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
