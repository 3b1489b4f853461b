package com.lanvelix.cloudbase.drdc.client.pool;

import com.lanvelix.cloudbase.drdc.client.cfg.XmlCfg;
import com.lanvelix.cloudbase.drdc.client.impl.ServiceAndClientBeanMapping;
import com.lanvelix.cloudbase.drdc.client.remote.RemoteCommException;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * this class monitors the connection pool.
 */
public final class NettyClientPoolMonitor {

    private static final InternalLogger LOGGER = InternalLoggerFactory.getInstance(NettyClientPoolMonitor.class);
    private static final NettyClientPoolMonitor NETTY_CLIENT_POOL_MONITOR = new NettyClientPoolMonitor();

    private static final int CORE_POOL_SIZE = 1;
    /**
     * A single thread runs each check one after another.
     */
    private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(CORE_POOL_SIZE);

    /**
     * constructor function that does nothing actually.
     */
    private NettyClientPoolMonitor() {
    }

    /**
     * returns netty client pool monitor instance.
     *
     * @return
     */
    public static NettyClientPoolMonitor getInstance() {
        return NETTY_CLIENT_POOL_MONITOR;
    }

    /**
     * schedules the monitor task with a fixed delay
     */
    public void schedule() {

        // The first run waits for all reconnect attempts; for example 3000 ms × 3 tries gives 9000
        // ms, and later runs follow 3000 ms after each finished run.
        int initialDelay = XmlCfg.CONNECT_TIMEOUT_MILLIS * XmlCfg.RECONNECTION_MAXIMUM_NUMBER;
        int period = XmlCfg.CONNECT_TIMEOUT_MILLIS;

        executor.scheduleWithFixedDelay(new NettyClientPoolMonitorTask(), initialDelay, period, TimeUnit.MILLISECONDS);

    }

    /**
     * that task starts each schedule component with using NettyClientPool
     * monitor instance.
     */
    private class NettyClientPoolMonitorTask implements Runnable {

        @Override
        public void run()
        {
            // Order matters: remote failover runs before the local check, so a local pool that is
            // back replaces a remote one in the same run.
            change2LoggerDRDCServer();
            change2MapperDRDCServer();

            change2RemoteDRDCServer();
            change2LocalDRDCServer();
        }
    }

    /**
     * modifies the remote DRDC server in the current NettyClientpool
     */
    public synchronized void change2RemoteDRDCServer() {

        NettyClientPool nettyClientPool = null;
        try {

            // An empty queue leaves the pool null: it has no clients, as a pool of size zero.
            nettyClientPool = NettyClientPoolQueue.getInstance().peek();
        } catch (RemoteCommException e) {

            LOGGER.error(e + "");
        }

        if (nettyClientPool != null && nettyClientPool.getCurrentSize() < nettyClientPool.getMaxSize()) {

            LOGGER.warn(new StringBuilder().append("The current NettyClientPool size(")
                    .append(nettyClientPool.getCurrentSize()).append(")").append(" is less than  default connect pool size(")
                            .append(nettyClientPool.getMaxSize()).append(") ! ").toString());
        }

        // Fails over only when no client is registered at all; a partly filled pool just logs a
        // warning.
        if (nettyClientPool == null || nettyClientPool.getCurrentSize() == 0) {

            LOGGER.error("The current NettyClientPool size is ZERO ! ");

            NettyClientPool newNettyClientPool = NettyClientPoolFactory.getInstance().createRemoteDRDCNettyClientPool();
            if (newNettyClientPool != null) {

                LOGGER.info("starting to change to RemoteDRDCServer...");
                NettyClientPoolQueue.getInstance().replace(newNettyClientPool);
                LOGGER.info("finished to change to RemoteDRDCServer ! ");

            } else {

                LOGGER.error("There's NOT  the available remote DRDCServer ! ");
            }
        }
    }

    /**
     * modifies the Local DRDC server in the current NettyClientpool
     */
    public synchronized void change2LocalDRDCServer() {

        NettyClientPool nettyClientPool = null;
        try {

            nettyClientPool = NettyClientPoolQueue.getInstance().peek();

        } catch (RemoteCommException e) {

            LOGGER.error(e + "");
        }

        // Probes the local server on every run while on a remote pool or none, and switches back as
        // soon as it answers.
        if (nettyClientPool == null || !nettyClientPool.isLocalPool() || (nettyClientPool.isLocalPool() && nettyClientPool.getCurrentSize() == 0)) {

            NettyClientPool newNettyClientPool = NettyClientPoolFactory.getInstance().createLocalDRDCNettyClientPool();
            if (newNettyClientPool != null) {

                LOGGER.info("starting to change to LocalDRDCServer ...");
                NettyClientPoolQueue.getInstance().replace(newNettyClientPool);
                LOGGER.info("finished to change to LocalDRDCServer !");
            }
        }
    }

    /**
     * updates service and client bean mapping tool
     */
    public synchronized void change2MapperDRDCServer() {

        ServiceAndClientBeanMapping.updateMapper();
    }

    public synchronized void change2LoggerDRDCServer() {
        System.out.println("Start The write");
    }

    /**
     * for test
     */
    public static void main(String[] args) {
        NettyClientPoolMonitor ncm = new NettyClientPoolMonitor();
        ncm.change2LoggerDRDCServer();
    }

}
