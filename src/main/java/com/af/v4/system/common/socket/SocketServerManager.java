package com.af.v4.system.common.socket;

import com.af.v4.system.common.socket.config.SocketConfigItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the SocketConfigItem of each served port, keyed by the port as a string.
 */
public class SocketServerManager {

    private static final Map<String, SocketConfigItem> CONFIG_ITEMS = new ConcurrentHashMap<>();

    public static SocketConfigItem getSocketConfigItemByPort(String port) {
        return CONFIG_ITEMS.get(port);
    }
}
