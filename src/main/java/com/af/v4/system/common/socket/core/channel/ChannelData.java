package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.socket.config.SocketConfigItem;

import io.netty.channel.Channel;
import io.netty.channel.socket.DatagramPacket;

import org.json.JSONObject;

/**
 * Per-channel entry of ClientManager. datagramPacket is the last packet received on a UDP port,
 * whose sender a reply goes to; null for TCP.
 */
public record ChannelData(SocketConfigItem configItem, Channel channel, JSONObject globalParams,
                          DatagramPacket datagramPacket) {

    public ChannelData(SocketConfigItem configItem, Channel channel, JSONObject globalParams) {
        this(configItem, channel, globalParams, null);
    }
}
