/*
 * Static registry of per-connection data, keyed by Netty channel long id and held in a Caffeine
 * cache whose entries expire. The channel handler adds an entry when a connection opens and
 * removes it when the connection closes. Methods without an id argument read the current id from
 * CHANNEL_SCOPED_VALUE, so they work only while a handler read has it bound. send encodes the text
 * as the config says, then writes it as a datagram back to the stored sender or directly to the
 * stream channel, and delayedSend schedules such a send on a shared timer.
 */
package com.af.v4.system.common.socket.core.client;

import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.ChannelData;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.HashedWheelTimer;

import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientManager.class);

    /**
     * Expiry runs from the last read or put, so an entry drops out only after ten minutes
     * without use.
     */
    private static final Cache<@NonNull String, ChannelData> clientChannels = Caffeine.newBuilder()
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .build();

    /**
     * Bound per read by the handler; get throws when no value is bound.
     */
    private static final ScopedValue<String> CHANNEL_SCOPED_VALUE = ScopedValue.newInstance();

    /**
     * Volatile so the double-checked creation in getTimer publishes a fully built timer.
     */
    private static volatile HashedWheelTimer TIMER;

    private static final ReentrantLock LOCK = new ReentrantLock();

    public static ScopedValue<String> getChannelScopedValue() {
        return CHANNEL_SCOPED_VALUE;
    }

    /**
     * Creates the timer on first use under the lock; the second null check stops two racing
     * threads from each building one.
     */
    private static HashedWheelTimer getTimer() {
        if (TIMER == null) {
            LOCK.lock();
            try {
                if (TIMER == null) {
                    TIMER = new HashedWheelTimer();
                }
            } finally {
                LOCK.unlock();
            }
        }
        return TIMER;
    }

    /**
     * 向当前连接对象添加数据
     */
    public static void add(String channelId, ChannelData channelData) {
        clientChannels.put(channelId, channelData);
    }

    /**
     * 响应当前连接
     *
     * @param messageObj 消息内容
     */
    public static void send(String channelId, Object messageObj) {
        // Null and the two literal strings produce no reply; equals matches them only when
        // messageObj is a String.
        if (messageObj == null || messageObj.equals("ok") || messageObj.equals("6f6b")) {
            return;
        }
        String message = messageObj.toString();
        LOGGER.info("socket-下发数据：{}", message);
        ChannelData channelData = clientChannels.getIfPresent(channelId);
        if (channelData == null) {
            LOGGER.warn("channelId:{},通道已断开，无法发送数据", channelId);
            return;
        }
        Charset charset = channelData.configItem().getCharsetOrDefault();
        // BASE64 decodes the text as Base64, HEX parses it as hex, and HEX_BASE64 parses hex and
        // then Base64-decodes the result; any other type sends the text's bytes in the charset.
        final byte[] sendMsgBytes = switch (channelData.configItem().getEncodeType()) {
            case BASE64 -> ConvertTools.base64Decode(message.getBytes(charset));
            case HEX -> ConvertTools.hexStrToByte(message);
            case HEX_BASE64 -> ConvertTools.base64Decode(ConvertTools.hexStrToByte(message));
            default -> message.getBytes(charset);
        };
        LOGGER.info("实际响应字节数: {}", sendMsgBytes.length);

        Channel channel = channelData.channel();
        DatagramPacket senderPacket = channelData.datagramPacket();
        // An entry holding a received datagram marks a UDP client, and the reply goes to that
        // datagram's sender.
        if (senderPacket != null) {
            // The true argument makes the allocator prefer direct buffers; this path attaches no
            // listener, so a failed send is not logged.
            DatagramPacket packet = new DatagramPacket(new UnpooledByteBufAllocator(true).buffer().writeBytes(sendMsgBytes), senderPacket.sender());
            channel.writeAndFlush(packet);
        } else {
            if (channel == null) {
                LOGGER.warn("channelId:{},通道不可用，无法发送数据", channelId);
                return;
            }
            // The write finishes asynchronously, so a failure can only be reported from the
            // listener.
            channel.writeAndFlush(channel.alloc().buffer().writeBytes(sendMsgBytes)).addListener(future -> {
                if (!future.isSuccess()) {
                    LOGGER.error("channelId:{},发送数据失败:{}", channelId, future.cause());
                }
            });
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("channelId:{}, 服务端回应数据:{}", channelId, message);
        }
    }

    /**
     * 响应当前连接
     *
     * @param message 消息内容
     */
    public static void send(Object message) {
        String channelId = CHANNEL_SCOPED_VALUE.get();
        send(channelId, message);
    }

    /**
     * 延迟发送
     *
     * @param message   消息内容
     * @param sleepTime 延迟时间
     */
    public static void delayedSend(Object message, Integer sleepTime) {
        String channelId = CHANNEL_SCOPED_VALUE.get();
        // The id is captured now because the timer thread has no scoped binding. When the delay
        // ends, send looks the entry up again, so a connection closed in the meantime only logs a
        // warning, and a null sleepTime throws when unboxed.
        getTimer().newTimeout(timeout -> send(channelId, message), sleepTime, TimeUnit.MILLISECONDS);
    }

    public static SocketConfigItem getConfig() {
        // Requires the current channel to be registered; a removed or expired entry makes this
        // throw.
        return getChannelData().configItem();
    }

    public static ChannelData getChannelData() {
        String channelId = CHANNEL_SCOPED_VALUE.get();
        return clientChannels.getIfPresent(channelId);
    }

    public static boolean isExistChannel(ChannelId channelId) {
        return clientChannels.asMap().containsKey(channelId.asLongText());
    }

    public static Channel getChannel(ChannelId channelId) {
        ChannelData channelData = clientChannels.getIfPresent(channelId.asLongText());
        // The entry must exist; for an unknown id this throws instead of returning null.
        return channelData.channel();
    }

    public static void remove(ChannelId channelId) {
        clientChannels.invalidate(channelId.asLongText());
    }

    /**
     * 设置当前连接附带的参数
     *
     * @param key   参数key
     * @param value 参数值
     */
    public static void setGlobalParams(String key, Object value) {
        // The params object is changed in place; reading the entry resets its expiry.
        getChannelData().globalParams().put(key, value);
    }

    /**
     * 获取当前连接对象key=value
     *
     * @param key 参数key
     * @return 参数值
     */
    public static Object getGlobalParams(String key) {
        // Returns null for a key that was never set.
        return getChannelData().globalParams().opt(key);
    }

}
