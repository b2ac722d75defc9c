/*
 * Binds a listener per configured port on one shared Netty NIO event loop group and records each
 * item in a concurrent map under its port as a decimal string, where getSocketConfigItemByPort
 * finds it. UDP items get a datagram Bootstrap with one UdpChannelHandler for all packets, and
 * other types get a ServerBootstrap that gives each accepted connection a fresh IdleStateHandler
 * and then a TcpChannelHandler. Items are registered and bound one by one in list order, so a
 * failing bind leaves that item registered and the later items unbound.
 */
package com.af.v4.system.common.socket;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.TcpChannelHandler;
import com.af.v4.system.common.socket.core.channel.UdpChannelHandler;
import com.af.v4.system.common.socket.enums.SocketType;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the configured ports and keeps the SocketConfigItem of each, keyed by the port as a
 * string.
 */
public class SocketServerManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SocketServerManager.class);

    /**
     * Port 9000 is stored under "9000", and a port that was never started gives null.
     */
    private static final Map<String, SocketConfigItem> CONFIG_ITEMS = new ConcurrentHashMap<>();

    /**
     * The one-argument ServerBootstrap.group uses this group both for accepting connections and
     * for connection I/O.
     */
    private static final EventLoopGroup GROUP = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());

    public static SocketConfigItem getSocketConfigItemByPort(String port) {
        return CONFIG_ITEMS.get(port);
    }

    /**
     * Binds each item's port and waits for the bind, so a port in use fails here.
     */
    public static void start(List<SocketConfigItem> items) throws InterruptedException {
        for (SocketConfigItem item : items) {
            CONFIG_ITEMS.put(String.valueOf(item.getPort()), item);
            // A null type is started as TCP, since only UDP is checked.
            AbstractBootstrap<?, ?> bootstrap = item.getType() == SocketType.UDP
                    ? new Bootstrap().group(GROUP).channel(NioDatagramChannel.class).handler(new UdpChannelHandler())
                    : new ServerBootstrap().group(GROUP).channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // The first argument is reader idle time in seconds, and writer and
                            // all-idle checks are off; an idleTime of 0 disables the check.
                            ch.pipeline().addLast(new IdleStateHandler(item.getIdleTime(), 0, 0), new TcpChannelHandler());
                        }
                    });
            bootstrap.bind(item.getPort()).sync();
            LOGGER.info("port:{}, type:{}, logicName:{}, 服务启动成功", item.getPort(), item.getType(), item.getLogicName());
        }
    }
}
