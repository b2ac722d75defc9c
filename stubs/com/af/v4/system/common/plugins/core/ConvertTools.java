package com.af.v4.system.common.plugins.core;

import java.util.Base64;
import java.util.HexFormat;

/**
 * Stand-in for the framework's conversion helpers, handing on to HexFormat and Base64.
 */
public class ConvertTools {

    /**
     * Lower-case hex text of the bytes.
     */
    public static String byteToHexStr(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    public static byte[] hexStrToByte(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    public static byte[] base64Decode(byte[] data) {
        return Base64.getDecoder().decode(data);
    }
}
