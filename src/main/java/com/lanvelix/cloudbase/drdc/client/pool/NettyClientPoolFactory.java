/*
 * Builds started NettyClientPools for the local server or for the first remote server that
 * answers, through one shared instance. Each create method probes its server first:
 * availableDRDCServer opens a throwaway Netty connection, and isSuccessResp sends a request naming
 * the test service and accepts only a result equal to ClientConstants.SUCCESS. Any failure in the
 * probe yields false, and the create method then returns null. newLocalDRDCNettyClientPool skips
 * the probe entirely.
 */
package com.lanvelix.cloudbase.drdc.client.pool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanvelix.cloudbase.drdc.client.ClientConstants;
import com.lanvelix.cloudbase.drdc.client.cfg.DRDCServerAddress;
import com.lanvelix.cloudbase.drdc.client.cfg.XmlCfg;
import com.lanvelix.cloudbase.drdc.client.remote.RemoteCommException;
import com.lanvelix.cloudbase.drdc.client.remote.TestNettyClientHandler;
import com.lanvelix.cloudbase.drdc.client.remote.TestNettyClientInitializer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.Map;

import org.apache.commons.collections.map.HashedMap;

/**
 * this class is netty connection pool factory
 */
public final class NettyClientPoolFactory {

    private static final InternalLogger LOGGER = InternalLoggerFactory.getInstance(NettyClientPoolFactory.class);
    private static final NettyClientPoolFactory NETTY_CLIENT_POOL_FACTORY = new NettyClientPoolFactory();

    /**
     * Constructor function that does noting actually.
     */
    private NettyClientPoolFactory() {
    }

    /**
     * returns instance of this class
     *
     * @return
     */
    public static NettyClientPoolFactory getInstance() {
        return NETTY_CLIENT_POOL_FACTORY;
    }

    /**
     * returns local DRDC netty connection pool
     *
     * @return
     */
    public NettyClientPool newLocalDRDCNettyClientPool() {
        // No probe here, so the pool is built and started whether or not the local server answers.
        return newNettyClientPool(XmlCfg.getLocalDRDCServer());
    }

    /**
     * returns local DRDC client netty connection pool
     *
     * @return
     */
    public NettyClientPool createLocalDRDCNettyClientPool() {
        if (availableDRDCServer(XmlCfg.getLocalDRDCServer())) {

            return newNettyClientPool(XmlCfg.getLocalDRDCServer());
        }
        // Null means the local server failed its probe; callers must handle it.
        return null;
    }

    /**
     * returns remote DRDC client netty connection pool
     *
     * @return
     */
    public NettyClientPool createRemoteDRDCNettyClientPool() {
        DRDCServerAddress remoteDRDCServer;

        // Attempts are bounded by the number of configured remote servers, but each pass asks
        // XmlCfg.getRemoteDRDCServer for an address, so which server each attempt probes depends
        // on XmlCfg rather than on index. With three servers and none answering, three probes run
        // and null is returned; with none configured, no probe runs.
        for (int index = 0; index < XmlCfg.getRemoteDRDCServers().size(); index++) {

            remoteDRDCServer = XmlCfg.getRemoteDRDCServer();
            if (availableDRDCServer(remoteDRDCServer)) {
                return newNettyClientPool(remoteDRDCServer);
            }
        }
        return null;
    }

    /**
     * returns the netty connection pool
     *
     * @param serverAddress
     * @return
     */
    private NettyClientPool newNettyClientPool(DRDCServerAddress serverAddress) {
        // Every pool gets XmlCfg.CONNECTION_POOL_SIZE clients, and start launches them before the
        // pool is returned.
        NettyClientPool nettyClientPool = new NettyClientPool(XmlCfg.CONNECTION_POOL_SIZE, serverAddress);
        nettyClientPool.start();
        return nettyClientPool;
    }

    /**
     * checks the availability of DRDC server
     *
     * @param serverAddress
     * @return
     */
    private boolean availableDRDCServer(DRDCServerAddress serverAddress) {
        LOGGER.debug(serverAddress.toString());
        // A fresh event loop group for each probe, shut down in finally whatever the outcome;
        // shutting it down also closes the probe channel.
        EventLoopGroup clientGroup = new NioEventLoopGroup();
        Bootstrap bootstrap = new Bootstrap();

        // The connect wait is capped by XmlCfg.CONNECT_TIMEOUT_MILLIS, and send and receive
        // buffers are 8192 bytes.
        bootstrap.group(clientGroup).channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, XmlCfg.CONNECT_TIMEOUT_MILLIS).option(ChannelOption.SO_RCVBUF, 8192).option(ChannelOption.SO_SNDBUF, 8192)
                .handler(new TestNettyClientInitializer());

        try {
            // sync rethrows a failed or timed-out connect, which the catch turns into false.
            Channel clientChannel = bootstrap.connect(serverAddress.getHost(), serverAddress.getPort()).sync()
                    .channel();
            // Null if the initializer did not install this handler; the request call then throws
            // and the catch returns false.
            TestNettyClientHandler testNettyClientHandler = clientChannel.pipeline().get(TestNettyClientHandler.class);
            return isSuccessResp(testNettyClientHandler);

        } catch (Exception e) {
            LOGGER.debug(e + "");
            return false;
        } finally {
            clientGroup.shutdownGracefully();
        }
    }

    /**
     * checks the responses of a successful request
     *
     * @param testNettyClientHandler
     * @return
     * @throws RemoteCommException
     */
    private boolean isSuccessResp(TestNettyClientHandler testNettyClientHandler) throws RemoteCommException {
        Map requestMap = new HashedMap();
        requestMap.put(ClientConstants.SERVICE_ID, XmlCfg.TEST_SERVICE_ID);
        // WriteClassName makes fastjson add an "@type" entry naming the map's class to the JSON.
        String request = JSON.toJSONString(requestMap, SerializerFeature.WriteClassName);

        String response = testNettyClientHandler.request(request);
        JSONObject jsonObject = JSON.parseObject(response);
        String result = jsonObject.getString(ClientConstants.RESULT);
        // SUCCESS is compared first, so a response with no result field gives null here and false
        // rather than an exception.
        return ClientConstants.SUCCESS.equals(result);
    }

}
