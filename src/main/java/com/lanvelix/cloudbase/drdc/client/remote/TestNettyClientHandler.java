/*
 * Offers a blocking request and reply over one channel. request() writes a line, then polls the
 * response field once a second until a non-blank reply arrives or CONNECT_TIMEOUT_MILLIS has
 * passed. The channel is captured at registration, and any pipeline error closes it. The handler
 * keeps no pool, status or reconnect logic.
 */
package com.lanvelix.cloudbase.drdc.client.remote;

import com.lanvelix.cloudbase.drdc.client.cfg.XmlCfg;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import org.apache.commons.lang.StringUtils;

/**
 * handler
 *
 */
public class TestNettyClientHandler extends SimpleChannelInboundHandler<String> {

    private static final InternalLogger LOGGER = InternalLoggerFactory.getInstance(TestNettyClientHandler.class);

    private static final int ONE_SECOND = 1000;


    /**
     * Set in channelRegistered, so request() can be used only after registration.
     */
    private volatile Channel channel;
    /**
     * Written on the event loop and polled by the thread inside request().
     */
    private volatile String response;


    public TestNettyClientHandler() {
        super(false);

    }


    public String request(String json) throws RemoteCommException {
        // The timeout is checked only between one-second sleeps, so a wait can run up to about a
        // second past CONNECT_TIMEOUT_MILLIS.
        long before = System.currentTimeMillis();
        // The last reply is cleared first, so each call waits for the answer to its own request.
        response = null;
        channel.writeAndFlush(json + LINE_DELIMITER);
        // An empty or whitespace-only reply counts as no reply yet.
        while (!StringUtils.isNotBlank(response)) {
            long after = System.currentTimeMillis();
            long waitTime = after - before;
            if (waitTime > XmlCfg.CONNECT_TIMEOUT_MILLIS) {
                throw new RemoteCommException("connect timeout !");
            }
            try {
                Thread.sleep(ONE_SECOND);
            } catch (InterruptedException e) {
                LOGGER.error(e + "");
            }
        }

        return response;

    }


    @Override
    public void channelRegistered(ChannelHandlerContext ctx) {
        LOGGER.debug("channelRegistered");
        channel = ctx.channel();
        ctx.fireChannelRegistered();
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        LOGGER.debug("channelUnregistered");
        ctx.fireChannelUnregistered();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.debug("channelActive");
        ctx.fireChannelActive();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.debug("channelInactive");
        ctx.fireChannelInactive();
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, String json) throws Exception {
        // Each line overwrites the last, so only the latest reply is kept.
        response = json;
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        LOGGER.debug("channelReadComplete");
        ctx.flush();
        ctx.fireChannelReadComplete();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.debug("exceptionCaught" + cause.getMessage());
        // Closes the channel and does not reconnect.
        ctx.close();
    }

    private static final String LINE_DELIMITER = "\r\n";

}
