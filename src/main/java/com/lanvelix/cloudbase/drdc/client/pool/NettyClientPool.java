package com.lanvelix.cloudbase.drdc.client.pool;

import com.lanvelix.cloudbase.drdc.client.cfg.DRDCServerAddress;
import com.lanvelix.cloudbase.drdc.client.cfg.XmlCfg;
import com.lanvelix.cloudbase.drdc.client.remote.NettyClient;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * this class is netty client connection pool
 */

public class NettyClientPool {
    private static final InternalLogger LOGGER = InternalLoggerFactory.getInstance(NettyClientPool.class);

    private static final String CLIENT_HASH_CODE = "client.hashCode = ";
    private static final String COMMA = ",";
    private static final String IDLE_SIZE_CLIENTS_SIZE = " idle size( clients.size ) = ";
    private static final String CURRENT_SIZE = "current size = ";

    /**
     * Counts clients registered through put and unregistered through remove, not idle clients.
     */
    private volatile AtomicInteger currentSize = new AtomicInteger(0);
    private int maxSize;
    private DRDCServerAddress serverAddress;
    private LinkedBlockingQueue<NettyClient> clients;

    private NioEventLoopGroup nioEventLoopGroup;

    /**
     * Constructor function
     *
     * @param size
     * @param serverAddress
     */
    public NettyClientPool(int size, DRDCServerAddress serverAddress) {
        this.maxSize = size;
        this.serverAddress = serverAddress;
        // The idle queue is bounded by size, so put and revert block once it holds maxSize
        // clients.
        this.clients = new LinkedBlockingQueue<NettyClient>(size);
        LOGGER.info("NettyClientPool.maxSize = " + size);
        LOGGER.info("serverAddress = " + serverAddress);

        // 相同的内存池（连接池）内，共享同一个 nioEventLoopGroup
        nioEventLoopGroup = new NioEventLoopGroup();
    }

    /**
     * start to initialize the netty client
     */
    public void start() {

        // 相同的内存池（连接池）内，共享同一个 nioEventLoopGroup
        for (int i = 0; i < maxSize; i++) {

            // Clients are expected to add themselves to the pool through put once connected; start
            // does not do that itself.
            NettyClient nettyClient = new NettyClient(this);
            nettyClient.setNioEventLoopGroup(nioEventLoopGroup);
            nettyClient.start();
        }
    }

    /**
     * Returns connected DRDC Server address
     *
     * @return
     */
    public DRDCServerAddress getDRDCServerAddress() {
        return this.serverAddress;
    }

    /**
     * Returns whether this pool is the local pool
     *
     * @return
     */
    public boolean isLocalPool() {

        // Compares against the configured local server on each call, so changes to the
        // configuration take effect at once.
        return XmlCfg.getLocalDRDCServer().getHost().equals(serverAddress.getHost())
                && XmlCfg.getLocalDRDCServer().getPort() == serverAddress.getPort();
    }

    /**
     * returns the maximum capacity of the queue
     *
     * @return
     */
    public int getMaxSize() {
        // Returns the configured pool size, not the size passed to the constructor.
        return XmlCfg.CONNECTION_POOL_SIZE;
    }

    /**
     * returns the number of idle elements in the queue
     *
     * @return
     */
    public int getIdleNum() {
        return clients.size();
    }

    /**
     * returns the current number of clients registered in the pool
     *
     * @return
     */
    public int getCurrentSize() {
        return currentSize.get();
    }

    /**
     * puts Netty Client into the connection pool
     *
     * @param client
     */
    public void put(NettyClient client) {
        try {
            // Blocks while the idle queue is full.
            clients.put(client);
            LOGGER.info(
                    new StringBuilder().append(CLIENT_HASH_CODE).append(client.hashCode()).append(COMMA)
                            .append(IDLE_SIZE_CLIENTS_SIZE).append(clients.size()).append(COMMA)
                                    .append(CURRENT_SIZE).append(currentSize.incrementAndGet()).toString());
        } catch (InterruptedException e) {
            LOGGER.error("put", e);
        }
    }

    /**
     * reverts the netty client to the connection pool
     *
     * @param client
     */
    public void revert(NettyClient client) {
        try {
            clients.put(client);
            LOGGER.debug(new StringBuilder().append(CLIENT_HASH_CODE).append(client.hashCode()).append(COMMA)
                    .append(IDLE_SIZE_CLIENTS_SIZE).append(clients.size()).append(COMMA).append(CURRENT_SIZE).append(currentSize.get()).toString());
        } catch (InterruptedException e) {
            LOGGER.error("putClient", e);
        }
    }

    /**
     * takes netty cilent from the connection pool
     *
     * @return
     */
    public NettyClient takeClient() {
        NettyClient client = null;
        try {
            // On interrupt the client stays null and the log line below throws
            // NullPointerException.
            client = clients.take();
        } catch (InterruptedException e) {
            LOGGER.error("request", e);
        }

        LOGGER.debug(
                new StringBuilder().append(CLIENT_HASH_CODE).append(client.hashCode()).append(COMMA)
                        .append(IDLE_SIZE_CLIENTS_SIZE).append(clients.size()).append(COMMA).append(CURRENT_SIZE)
                                .append(currentSize.get()).toString());

        return client;
    }

    /**
     * polls netty client from the connection pool
     *
     * @param time
     * @return
     */
    public NettyClient pollClient(int time) {

        // Returns null when no client becomes idle within time milliseconds.
        NettyClient client;
        try {
            client = clients.poll(time, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt ends the wait with no client, and the interrupt flag is set again.
            Thread.currentThread().interrupt();
            return null;
        }
        if (client != null) {
            LOGGER.debug(new StringBuilder().append(CLIENT_HASH_CODE).append(client.hashCode()).append(COMMA)
                    .append(IDLE_SIZE_CLIENTS_SIZE).append(clients.size()).append(COMMA).append(CURRENT_SIZE)
                            .append(currentSize.get()).toString());
        }
        return client;
    }

    /**
     * stops the connection pool
     */
    public synchronized void stop() {
        LOGGER.info("starting to stop NettyClientPool ...");
        // Uses peek, so the loop ends only when each stopped client removes itself from the idle
        // queue.
        while (clients.size() > 0) {
            NettyClient nettyClient = clients.peek();
            if (nettyClient != null) {
                nettyClient.stop();
            }
            LOGGER.info("the client is stopped !");
            LOGGER.info("current NettyClientPool size : " + currentSize);
        }
        // Shuts down the shared group only after idle clients have been stopped.
        nioEventLoopGroup.shutdownGracefully();
        LOGGER.info("finished to stop NettyClientPool !");
    }

    /**
     * remove the client from the connection pool
     *
     * @param client
     */
    public void remove(NettyClient client) {
        clients.remove(client);
        // Decrements currentSize even when the client was not in the idle queue.
        LOGGER.info(new StringBuilder().append(CLIENT_HASH_CODE).append(client.hashCode()).append(COMMA)
                .append(IDLE_SIZE_CLIENTS_SIZE).append(clients.size()).append(COMMA).append(CURRENT_SIZE)
                        .append(currentSize.decrementAndGet()).toString());
    }

    /**
     * exits the client
     *
     * @param client
     */
    public void clientExit(NettyClient client) {
        clients.remove(client);
        // Shuts down the shared group, which ends all other clients of this pool.
        nioEventLoopGroup.shutdownGracefully();
        LOGGER.info(
                new StringBuilder().append(CLIENT_HASH_CODE).append(client.hashCode()).append(COMMA)
                        .append(IDLE_SIZE_CLIENTS_SIZE).append(clients.size()).append(COMMA).append(CURRENT_SIZE)
                                .append(currentSize.get()).toString());
    }
}
