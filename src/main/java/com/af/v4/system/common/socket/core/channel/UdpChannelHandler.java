package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.socket.core.client.ClientManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

/**
 * Runs the port's logic on each datagram and sends the result to the packet's sender.
 */
public class UdpChannelHandler extends AbstractChannelHandler<DatagramPacket> {

    @Override
    protected void read(ChannelHandlerContext ctx, DatagramPacket msg) {
        // The packet is stored with the channel's entry, so ClientManager.send replies to its sender.
        ChannelData channelData = ClientManager.getChannelData();
        ClientManager.add(ctx.channel().id().asLongText(),
                new ChannelData(channelData.configItem(), channelData.channel(), channelData.globalParams(), msg));
        ClientManager.send(runBusiness(msg.content(), msg.sender().toString()));
    }
}
