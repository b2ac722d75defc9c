package com.af.v4.system.common.socket.enums;

/**
 * Transport of a listening port.
 */
public enum SocketType {
    TCP,
    UDP
}
