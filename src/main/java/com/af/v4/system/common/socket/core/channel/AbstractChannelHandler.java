/*
 * Base Netty inbound handler that keeps each connection registered in ClientManager from the
 * moment it becomes active until it goes inactive, idles out or fails. Each read runs the
 * subclass's read inside a ScopedValue bound to the channel id, so the id-free ClientManager calls
 * made during it (getConfig, send, params) resolve to this connection. runBusiness is the usual
 * path for a read: it turns the readable bytes into text, passes that text and the sender address
 * to the configured logic, and logs the outcome with its duration.
 */
package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.log.enums.OperatorType;
import com.af.v4.system.common.log.service.LogResolveService;
import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ClientManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractChannelHandler<T> extends SimpleChannelInboundHandler<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractChannelHandler.class);

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The long text form of the id is the key ClientManager stores the connection under.
        String channelId = ctx.channel().id().asLongText();
        SocketAddress socketAddress = ctx.channel().remoteAddress();
        // A dash is logged when the channel reports no remote address.
        String address = socketAddress == null ? "-" : socketAddress.toString();
        LOGGER.info("channelId:{}, address:{}, 成功建立连接", channelId, address);
        // Registration happens before the event moves on, so the entry already exists when the
        // first read arrives.
        this.initChannelData(ctx);
        super.channelActive(ctx);
    }

    @Override
    protected final void channelRead0(ChannelHandlerContext ctx, T msg) {
        String channelId = ctx.channel().id().asLongText();
        LOGGER.info("channelId:{}, 收到消息", channelId);
        // Only inside this run can ScopedValue.get return the id; called elsewhere,
        // ClientManager's id-free methods fail because the value is unbound.
        ScopedValue.where(ClientManager.getChannelScopedValue(), channelId)
                .run(() -> {
                    // The ClientManager cache drops entries after ten minutes without use, so a
                    // channel quiet that long can reach here unregistered. Re-registering creates
                    // an empty params object, so values set earlier are lost.
                    if (ClientManager.getChannelData() == null) {
                        this.initChannelData(ctx);
                    }
                    read(ctx, msg);
                });
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.info("channelId:{}, 触发断线", ctx.channel().id().asLongText());
        // Unregisters and closes the channel before later handlers see the inactive event.
        this.closeChannel(ctx);
        super.channelInactive(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only idle events close the channel, but every event, idle or not, is still passed on by
        // the super call below.
        if (evt instanceof IdleStateEvent idleStateEvent) {
            IdleState state = idleStateEvent.state();
            LOGGER.info("channelId:{}, 触发空闲断开事件:{}", ctx.channel().id().asLongText(), state);
            this.closeChannel(ctx);
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        String channelId = ctx.channel().id().asLongText();
        // A LogicException supplies its own stack text in place of the plain message.
        String message = cause instanceof LogicException logicException ? logicException.getStack() : cause.getMessage();
        LOGGER.error("channelId:{} 发生异常：{}", channelId, message);
        // The exception is not forwarded down the pipeline; closing the channel ends handling
        // here.
        this.closeChannel(ctx);
    }

    protected abstract void read(ChannelHandlerContext ctx, T msg);

    private void initChannelData(ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();
        // The local port, as a string, chooses the config item, so servers on different ports get
        // their own settings from this one class.
        String port = String.valueOf(((InetSocketAddress) channel.localAddress()).getPort());
        SocketConfigItem configItem = SocketServerManager.getSocketConfigItemByPort(port);
        // Any earlier entry under the same id is replaced, along with its params.
        ClientManager.add(channel.id().asLongText(), new ChannelData(configItem, channel, new JSONObject()));
    }

    /**
     * Must run while channelRead0 has the channel id bound, because getConfig reads the entry for
     * that id. It returns null when decoding fails and rethrows any failure of the logic.
     */
    protected Object runBusiness(ByteBuf content, String remoteAddress) {
        long beginTime = System.currentTimeMillis();
        SocketConfigItem configItem = ClientManager.getConfig();
        // Reading moves the buffer's reader index past all the readable bytes.
        byte[] data = new byte[content.readableBytes()];
        content.readBytes(data);
        String realData;
        try {
            Charset charset = configItem.getCharsetOrDefault();
            // The HEX decode type turns the bytes into hex text; any other type decodes them with
            // the configured charset.
            realData = switch (configItem.getDecodeType()) {
                case HEX -> ConvertTools.byteToHexStr(data);
                default -> new String(data, charset);
            };
        } catch (Exception e) {
            LOGGER.error("数据解析失败：", e);
            // A decoding failure skips both the logic call and the log record.
            return null;
        }
        JSONObject params = new JSONObject();
        params.put("value", realData);
        params.put("address", remoteAddress);
        try {
            Object result = SpringUtils.getBean(ILogicServiceProxy.class).run(configItem.getLogicName(), params);
            long endTime = System.currentTimeMillis();
            // The time spans decoding and the logic run; a start at 1000 ms and an end at 1042 ms
            // records 42.
            this.handleLog(configItem.getLogicName(), params, null, endTime - beginTime);
            return result;
        } catch (Exception e) {
            if (e instanceof LogicException ex) {
                LOGGER.error("请求来源'{}',发生业务异常.\n{}", remoteAddress, ex.getStack());
            } else {
                LOGGER.error("请求来源'{}',发生服务端异常.", remoteAddress, e);
            }
            long endTime = System.currentTimeMillis();
            this.handleLog(configItem.getLogicName(), params, e, endTime - beginTime);
            // If the subclass does not catch it, the exception leaves the read and reaches
            // exceptionCaught, which closes the channel.
            throw e;
        }
    }

    protected final void closeChannel(ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();
        // A datagram channel is shared by every sender rather than tied to one client, so it is
        // neither unregistered nor closed.
        if (channel == null || channel instanceof DatagramChannel) {
            return;
        }
        try {
            // The entry is removed before the close, so a send arriving meanwhile finds no entry
            // and logs a warning.
            ClientManager.remove(channel.id());
            ctx.close();
        } catch (Exception e) {
            LOGGER.error("关闭通道时发生异常", e);
        }
    }

    /**
     * The method name in the record is always "runBusiness", and operParams must be non-null for
     * its toString call.
     */
    protected void handleLog(String logicName, Object operParams, final Throwable e, long costTime) {
        SpringUtils.getBean(LogResolveService.class)
                .resolveLog(this.getClass().getName(),
                        "runBusiness",
                        BusinessType.LOGIC.name(),
                        "Socket调用Logic：" + logicName,
                        OperatorType.SYSTEM.name(),
                        operParams.toString(),
                        costTime,
                        e);
    }

}
