/*
 * Mutable settings of one port, read by SocketServerManager when it binds; the decode and encode
 * types default to STRING, port and idleTime default to 0, and a null charset stands for UTF-8.
 */
package com.af.v4.system.common.socket.config;

import com.af.v4.system.common.socket.enums.CodecType;
import com.af.v4.system.common.socket.enums.SocketType;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Settings of one listening port.
 */
public class SocketConfigItem {

    /**
     * If left at 0, the bind takes an ephemeral port while the item is registered under "0".
     */
    private int port;

    private SocketType type;

    private String logicName;

    private CodecType decodeType = CodecType.STRING;

    private CodecType encodeType = CodecType.STRING;

    /**
     * A charset name such as "GBK"; an unknown name is only rejected when getCharsetOrDefault
     * passes it to Charset.forName.
     */
    private String charset;

    /**
     * Seconds a TCP connection may stay silent before the server closes it; 0 never.
     */
    private int idleTime;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public SocketType getType() {
        return type;
    }

    public void setType(SocketType type) {
        this.type = type;
    }

    public String getLogicName() {
        return logicName;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public CodecType getDecodeType() {
        return decodeType;
    }

    public void setDecodeType(CodecType decodeType) {
        this.decodeType = decodeType;
    }

    public CodecType getEncodeType() {
        return encodeType;
    }

    public void setEncodeType(CodecType encodeType) {
        this.encodeType = encodeType;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Looks the charset up again on every call.
     */
    public Charset getCharsetOrDefault() {
        return charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
    }

    /**
     * Used as IdleStateHandler's reader idle seconds, and only on TCP ports.
     */
    public int getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(int idleTime) {
        this.idleTime = idleTime;
    }
}
