package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.socket.core.client.ClientManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

/**
 * Runs the port's logic on each TCP read and sends the result back on the connection.
 */
public class TcpChannelHandler extends AbstractChannelHandler<ByteBuf> {

    @Override
    protected void read(ChannelHandlerContext ctx, ByteBuf msg) {
        ClientManager.send(runBusiness(msg, ctx.channel().remoteAddress().toString()));
    }
}
