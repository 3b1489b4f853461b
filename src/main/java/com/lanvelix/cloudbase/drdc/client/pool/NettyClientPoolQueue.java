package com.lanvelix.cloudbase.drdc.client.pool;

import com.lanvelix.cloudbase.drdc.client.remote.RemoteCommException;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * this class is used to create netty client connection pool for queuing
 */
public final class NettyClientPoolQueue {
    private static final InternalLogger LOGGER = InternalLoggerFactory.getInstance(NettyClientPoolQueue.class);
    private static final int CAPACITY = 1;

    /**
     * Capacity 1 means only one active pool exists at a time; replace must remove the old pool
     * before putting the new one.
     */
    private static LinkedBlockingQueue<NettyClientPool> poolQueue = new LinkedBlockingQueue<NettyClientPool>(CAPACITY);

    private static final NettyClientPoolQueue NETTY_CLIENT_POOL_QUEUE = new NettyClientPoolQueue();

    /**
     * constructor function that does nothing actually.
     */
    private NettyClientPoolQueue() {
    }

    /**
     * returns instance of the NettyClientPoolQueue class
     *
     * @return
     */
    public static NettyClientPoolQueue getInstance() {
        return NETTY_CLIENT_POOL_QUEUE;
    }

    /**
     * initializes the PoolQueue by creating local client connection using DRDC
     */
    static {
        try {
            // Builds the local pool without probing it and starts the monitor as soon as the class
            // first loads.
            poolQueue.put(NettyClientPoolFactory.getInstance().newLocalDRDCNettyClientPool());
        } catch (InterruptedException e) {
            LOGGER.error(e + "");
        }
        NettyClientPoolMonitor.getInstance().schedule();
    }

    /**
     * returns next NettyClientPool from the QueueClientPool
     *
     * @return
     * @throws RemoteCommException
     */
    public NettyClientPool peek() throws RemoteCommException {
        // Leaves the pool in the queue; callers share it and do not return it.
        NettyClientPool nettyClientPool = poolQueue.peek();

        if (nettyClientPool == null) {

            throw new RemoteCommException("NettyClientPool is null !");

        }

        return nettyClientPool;

    }

    /**
     * replaces current connection pool from the old to the new
     *
     * @param newPool
     */
    public synchronized void replace(NettyClientPool newPool) {

        // Between poll and put the queue is empty, so a concurrent peek throws
        // RemoteCommException.
        NettyClientPool oldPool = poolQueue.poll();
        if (oldPool != null) {

            // Stopping the old pool shuts down its event loop group, which ends its clients even
            // if they are still in use.
            oldPool.stop();
        }

        try {
            poolQueue.put(newPool);
        } catch (InterruptedException e) {
            LOGGER.error(e + "");
        }
    }

}
