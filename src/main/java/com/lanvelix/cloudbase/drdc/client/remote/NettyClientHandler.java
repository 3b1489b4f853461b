/*
 * Turns events on a NettyClient channel into calls on that client. Activation calls ready(),
 * inactivity calls disconnected() and a pipeline error calls exception(). Each decoded reply line
 * completes the client's MessageFuture and then calls revert(). Inactive and error events are
 * passed on only while this channel is still the client's current one.
 */
package com.lanvelix.cloudbase.drdc.client.remote;

import com.lanvelix.cloudbase.drdc.client.message.future.FutureStatus;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

/**
 * handler
 *
 */
public class NettyClientHandler extends SimpleChannelInboundHandler<String> {

    private static final InternalLogger LOGGER = InternalLoggerFactory.getInstance(NettyClientHandler.class);

    private NettyClient client;

    public NettyClientHandler(NettyClient client) {
        // Auto-release is off; StringDecoder hands over plain Strings, which are not
        // reference-counted.
        super(false);
        this.client = client;
    }



    @Override
    public void channelRegistered(ChannelHandlerContext ctx) {
        LOGGER.info("channelRegistered");
        ctx.fireChannelRegistered();
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        LOGGER.error("channelUnregistered");
        ctx.fireChannelUnregistered();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.info("channelActive");
        // Not filtered by channel identity: any channel built by start() that becomes active
        // registers the client in the pool.
        client.ready();
        ctx.fireChannelActive();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.error("channelInactive");
        // A channel that the client's start() has replaced no longer speaks for the client.
        if (ctx.channel() == client.getChannel()) {
            client.disconnected();
        }
        ctx.fireChannelInactive();
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, String json) throws Exception {
        // Needs a non-null future; only a future still in the Running status is completed with the
        // reply.
        if (client.getMessageFuture().getStatus().equals(FutureStatus.Running)) {
            client.getMessageFuture().success(json);
        } else {
            LOGGER.warn("The end of the execution, but future state is wrong !");
        }
        // Runs whether or not the future was completed, so every reply line returns the client to
        // the pool.
        client.revert();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        LOGGER.debug("channelReadComplete");
        ctx.flush();
        ctx.fireChannelReadComplete();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The exception is logged with its full stack trace and not passed further down the
        // pipeline.
        LOGGER.error("exceptionCaught : " + cause);
        for (StackTraceElement stackTraceElement : cause.getStackTrace()) {
            LOGGER.error("    " + stackTraceElement);
        }
        // Any pipeline error of the client's channel restarts the connection and fails the
        // in-flight request, if there is one.
        if (ctx.channel() == client.getChannel()) {
            client.exception(new RemoteCommException("netty exceptionCaught :", cause));
        }
    }

}
