package com.af.v4.system.common.socket.enums;

/**
 * How incoming bytes are decoded to text and how a reply is encoded to bytes.
 */
public enum CodecType {
    STRING,
    HEX,
    BASE64,
    HEX_BASE64
}
