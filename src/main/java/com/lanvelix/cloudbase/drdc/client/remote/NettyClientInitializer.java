/*
 * Sets up the pipeline of each NettyClient channel at registration. Inbound bytes are split into
 * lines of at most MAX_FRAME_LENGTH, logged and decoded to Strings, then given to a
 * NettyClientHandler bound to the client. Outbound Strings are encoded on the way out.
 */
package com.lanvelix.cloudbase.drdc.client.remote;

import com.lanvelix.cloudbase.drdc.client.cfg.XmlCfg;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.logging.LoggingHandler;

/**
 * clientChannelInitializer
 *
 */
public class NettyClientInitializer  extends ChannelInitializer<SocketChannel> {

    private NettyClient client;

    public NettyClientInitializer(NettyClient client) {
        this.client = client;
    }

    @Override
    public void initChannel(SocketChannel ch) {
        ChannelPipeline channelPipeline = ch.pipeline();
        // Splits on "\n" or "\r\n" and drops the delimiter. A line longer than MAX_FRAME_LENGTH
        // raises a TooLongFrameException, which reaches exceptionCaught and leads to a reconnect.
        channelPipeline.addLast(new DelimiterBasedFrameDecoder(XmlCfg.MAX_FRAME_LENGTH, Delimiters.lineDelimiter()));
        channelPipeline.addLast(new LoggingHandler());
        // Comes after the frame decoder, so each String is one complete line.
        channelPipeline.addLast(new StringDecoder());
        channelPipeline.addLast(new StringEncoder());
        channelPipeline.addLast(new NettyClientHandler(client));
    }
}
