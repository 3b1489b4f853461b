/*
 * Keeps one Netty connection to the server address from its pool, and moves it through the
 * statuses Starting, Ready, Working and Stopped. start() builds and connects a new channel; when
 * it becomes active, the handler calls ready(), which puts the client into the pool. request()
 * writes one line and marks the client Working, and the reply path calls revert() to hand it back
 * to the pool. exception(), disconnected() and cancel() fail the pending MessageFuture, take the
 * client out of the pool and reconnect through start(). The channel field marks the current
 * connection, and events from channels it has replaced are ignored.
 */
package com.lanvelix.cloudbase.drdc.client.remote;

import com.lanvelix.cloudbase.drdc.client.cfg.DRDCServerAddress;
import com.lanvelix.cloudbase.drdc.client.cfg.XmlCfg;
import com.lanvelix.cloudbase.drdc.client.impl.ClientException;
import com.lanvelix.cloudbase.drdc.client.message.MessageFuture;
import com.lanvelix.cloudbase.drdc.client.message.RequestFutureCanceledException;
import com.lanvelix.cloudbase.drdc.client.pool.NettyClientPool;
import com.lanvelix.cloudbase.drdc.client.pool.NettyClientPoolMonitor;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 远程通讯客户端
 *
 */
public class NettyClient {

    private static final InternalLogger LOGGER = InternalLoggerFactory.getInstance(NettyClient.class);

    /**
     * Taken once from the pool in the constructor, so every reconnect dials the same host and
     * port.
     */
    private DRDCServerAddress serverAddress;

    private NettyClientPool pool;

    /**
     * The handler reads this on every reply, and the failure paths read it while Working, so it
     * must be set before request(). ready() and revert() clear it to null.
     */
    private volatile MessageFuture messageFuture;

    // 客户端当前状态
    private volatile NettyClientStatus status;
    /**
     * Read and replaced from event-loop threads as well as caller threads. Listeners and handlers
     * compare against it by identity to tell the live connection from old ones.
     */
    private volatile Channel channel;
    /**
     * Must be set before start(), which registers each new channel on this group and schedules
     * connect retries on it.
     */
    private NioEventLoopGroup nioEventLoopGroup;

    /**
     * Counts connect failures in a row. Only a successful connect resets it to 0, so a later
     * start() carries the earlier failures forward.
     */
    private AtomicInteger connectNumber = new AtomicInteger(0);
    private static final String NETTY_CLIENT_IS_READY_BUT_THE_STATE_IS_WRONG = "NettyClient is ready, but the state is wrong!";

    /**
     * No channel exists until start() is called; the status stays Starting until then.
     */
    public NettyClient(NettyClientPool pool) {
        this.pool = pool;

        this.serverAddress = pool.getDRDCServerAddress();
        this.status = NettyClientStatus.Starting;
    }

    public NettyClientPool getClientPool() {
        return pool;
    }

    public NettyClientStatus getStatus() {
        return status;
    }

    public void setStatus(NettyClientStatus status) {
        this.status = status;
    }

    public MessageFuture getMessageFuture() {
        return messageFuture;
    }

    public void setMessageFuture(MessageFuture messageFuture) {
        this.messageFuture = messageFuture;
    }

    public Channel getChannel() {
        return channel;
    }

    public NioEventLoopGroup getNioEventLoopGroup() {
        return nioEventLoopGroup;
    }

    public void setNioEventLoopGroup(NioEventLoopGroup nioEventLoopGroup) {
        this.nioEventLoopGroup = nioEventLoopGroup;
    }

    /**
     * 连接成功触发的事件
     */
    public synchronized void ready() {
        LOGGER.debug("status = "+status);
        // From Starting or Working, the client becomes Ready, drops its future and enters the pool
        // through put(). From Ready or Stopped it reconnects instead.
        if (status.equals(NettyClientStatus.Working) || status.equals(NettyClientStatus.Starting)) {
            setStatus(NettyClientStatus.Ready);
            setMessageFuture(null);
            getClientPool().put(this);
        } else {
            LOGGER.warn(NETTY_CLIENT_IS_READY_BUT_THE_STATE_IS_WRONG);
            start();
        }
    }

    public synchronized void revert() {
        LOGGER.debug("status= "+status);
        // Same status rule as ready(), but the client goes back through the pool's revert() rather
        // than put(). The handler calls this after each reply line.
        if (status.equals(NettyClientStatus.Working) || status.equals(NettyClientStatus.Starting)) {
            setStatus(NettyClientStatus.Ready);
            setMessageFuture(null);
            getClientPool().revert(this);
        } else {
            LOGGER.warn(NETTY_CLIENT_IS_READY_BUT_THE_STATE_IS_WRONG);
            start();
        }
    }

    /**
     * 发送请求
     */
    public void request(String request) {
        // Only a Ready client sends. In any other status the request is just logged and dropped,
        // and the caller is not told.
        if (getStatus().equals(NettyClientStatus.Ready)) {
            setStatus(NettyClientStatus.Working);
            // Each request travels as a single CRLF-terminated line, which matches the line
            // framing the pipeline uses.
            channel.writeAndFlush(request + LINE_DELIMITER);
        } else {
            LOGGER.warn("NettyClientStatus is wrong! NettyClientStatus :" + getStatus());
        }
    }

    public void cancel() {
        // Has no effect unless a request is in flight.
        if (getStatus().equals(NettyClientStatus.Working)) {
            LOGGER.warn("processing request was canceled!");
            // The closed channel's events are no longer the client's once start() replaces it, so
            // the waiting future is failed, and the client unregistered, here.
            messageFuture.exception(new RequestFutureCanceledException());
            getClientPool().remove(this);
            channel.close();
            start();
        }
    }

    /**
     * 异常，需要重新连接
     */
    public synchronized void exception(ClientException clientException) {
        LOGGER.warn("NettyClientStatus = " + getStatus());
        // A stopped client stays down, so closing it in stop() does not trigger a reconnect.
        if (getStatus().equals(NettyClientStatus.Stopped)) {
            return;
        }
        LOGGER.warn("connect exception，will try the connection again!");
        // An idle client in the pool is taken out before reconnecting, so it cannot be handed out
        // while the reconnect is in progress; a busy one is unregistered, as ready() registers it
        // again.
        if (getStatus().equals(NettyClientStatus.Ready)) {
            getClientPool().remove(this);
        } else if (getStatus().equals(NettyClientStatus.Working)) {
            LOGGER.error("request exception, request is :" + getMessageFuture().getRequest());
            messageFuture.exception(clientException);
            getClientPool().remove(this);
        }
        // From Starting, the client only reconnects; its place in the pool is not touched.
        start();
    }

    /**
     * 线程连接中断，需要重新连接
     */
    public synchronized void disconnected() {
        LOGGER.warn("NettyClientStatus  = " + getStatus());
        if (getStatus().equals(NettyClientStatus.Stopped)) {
            return;
        }
        LOGGER.warn("disconnected，will try the connection again!");
        // Same handling as exception(), except that the pending future fails with a
        // RemoteCommException for the disconnect.
        if (getStatus().equals(NettyClientStatus.Ready)) {
            getClientPool().remove(this);
        } else if (getStatus().equals(NettyClientStatus.Working)) {
            LOGGER.error("request exception, request is : " + getMessageFuture().getRequest());
            messageFuture.exception(new RemoteCommException("netty client is disconnected !"));
            getClientPool().remove(this);
        }
        start();
    }

    /**
     * Reconnects from scratch: any old channel is closed and replaced. The field is cleared before
     * the close, so the old channel's events, even those the close fires at once, are seen as no
     * longer the client's and are ignored. Status is set to Starting first, so a later ready()
     * takes the pool path instead of restarting again.
     */
    public void start() {
        setStatus(NettyClientStatus.Starting);
        if (channel != null) {
            Channel oldChannel = channel;
            channel = null;
            oldChannel.close();
        }
        channel = new NioSocketChannel();
        // The connect timeout from the configuration is also used below as the delay between
        // retries.
        channel.config().setOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, XmlCfg.CONNECT_TIMEOUT_MILLIS);
        // 1024 * 8 = 8192-byte socket receive and send buffers.
        channel.config().setOption(ChannelOption.SO_RCVBUF, 1024 * 8);
        channel.config().setOption(ChannelOption.SO_SNDBUF, 1024 * 8);
        // The initializer adds the framing, codec and NettyClientHandler once the channel is
        // registered.
        channel.pipeline().addFirst(new NettyClientInitializer(this));
        // The channel must belong to an event loop before connect() can run on it.
        nioEventLoopGroup.register(channel);
        // Connecting is asynchronous; ClientChannelFutureListener sees the outcome.
        channel.connect(new InetSocketAddress(serverAddress.getHost(), serverAddress.getPort()))
                .addListener(new ClientChannelFutureListener());
        // Logs every option the channel actually holds at debug level.
        Map<ChannelOption<?>,Object> options = channel.config().getOptions();
        for (Object key : options.keySet()) {
            LOGGER.debug(key+" = "+options.get(key));
        }
    }

    public void stop() {
        // Stopped is set before the close, so the channelInactive that follows runs disconnected()
        // as a no-op.
        setStatus(NettyClientStatus.Stopped);
        if (channel != null) {
            channel.close();
        }
        // Tells the pool that this client has left it for good.
        getClientPool().clientExit(this);
    }

    /**
     * Handles the result of each connect attempt: it retries after a delay until the configured
     * maximum, then gives up.
     */
    public class ClientChannelFutureListener implements ChannelFutureListener {

        @Override
        public void operationComplete(ChannelFuture channelFuture) throws Exception {
            // A channel that start() has replaced since is no longer retried.
            if (channelFuture.channel() != channel) {
                return;
            }
            // An active channel means the connect succeeded.
            if (channelFuture.channel().isActive()) {
                connectNumber.set(0);
                LOGGER.info("success to connect, host : " + serverAddress);
            } else {
                // Example with RECONNECTION_MAXIMUM_NUMBER = 3: failures 1 to 3 each schedule a
                // retry, and failure 4 gives up.
                int number = connectNumber.incrementAndGet();
                if (number > XmlCfg.RECONNECTION_MAXIMUM_NUMBER) {
                    LOGGER.error("have tried, at the maximum number, so stop trying to connect" + serverAddress);
                    LOGGER.info("pool.currentSize = " + pool.getCurrentSize() + ", idle size( clients.size ) =" + pool.getIdleNum());
                    // The pool monitor is asked to change servers only when the pool's current
                    // size is 0.
                    if (pool.getCurrentSize() == 0) {
                        LOGGER.debug("change2RemoteDRDCServer");
                        NettyClientPoolMonitor.getInstance().change2RemoteDRDCServer();
                    }
                    // No further retry is scheduled from here.
                    return;
                }
                LOGGER.warn("connectNumber = " + number + ", connection timed out, will try the connection again!");
                // Retries run on the event loop after CONNECT_TIMEOUT_MILLIS, and each retry
                // builds a fresh channel through start().
                nioEventLoopGroup.schedule(new Runnable() {
                    @Override
                    public void run() {
                        start();
                    }
                }, XmlCfg.CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            }
        }

    }


    private static final String LINE_DELIMITER = "\r\n";
}
