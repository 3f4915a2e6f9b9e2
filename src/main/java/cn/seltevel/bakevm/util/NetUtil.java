package cn.seltevel.bakevm.util;

/**
 * The file server sends file contents as hex text.
 */
public class NetUtil {

    /**
     * Two hex characters per byte: "ff00" -> {0xFF, 0x00}.
     */
    public static byte[] hexStringToBytes(String hex) {
        // An odd length drops the last character; a non-hex pair makes parseInt throw.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low eight bits, so "ff" parses to 255 and is stored as -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
