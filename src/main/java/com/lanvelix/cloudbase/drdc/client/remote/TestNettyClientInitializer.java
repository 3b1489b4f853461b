/*
 * Builds the same line-framed String pipeline as NettyClientInitializer. It ends with a new
 * TestNettyClientHandler for each channel, which is tied to no NettyClient.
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
public class TestNettyClientInitializer extends ChannelInitializer<SocketChannel> {

    @Override
    public void initChannel(SocketChannel ch) {
        ChannelPipeline channelPipeline = ch.pipeline();
        // Splits on "\n" or "\r\n" with a MAX_FRAME_LENGTH limit, so the handler receives whole
        // lines without their delimiters.
        channelPipeline.addLast(new DelimiterBasedFrameDecoder(XmlCfg.MAX_FRAME_LENGTH, Delimiters.lineDelimiter()));
        channelPipeline.addLast(new LoggingHandler());
        channelPipeline.addLast(new StringDecoder());
        channelPipeline.addLast(new StringEncoder());
        channelPipeline.addLast(new TestNettyClientHandler());
    }
}
