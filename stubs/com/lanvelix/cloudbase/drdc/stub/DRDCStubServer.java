/*
 * STAND-IN: a small replacement of the DRDC server, which can't be had here. It is no part of the
 * library: it answers the client's requests, one JSON text a line, from the data file
 * drdc-stub-data.json beside it, so that the tests and the example have a server to talk to.
 */
package com.lanvelix.cloudbase.drdc.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanvelix.cloudbase.drdc.client.cfg.XmlCfg;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DRDCStubServer {

    private static final String MAPPING_SERVICE_ID = "client_bean_mapping";

    private final int port;

    /** Service id to its entry in the data file: bean, fields, rows and an optional delay_millis. */
    private final JSONObject services;

    private EventLoopGroup group;

    private Channel serverChannel;

    public DRDCStubServer(int port) throws IOException {
        this.port = port;
        try (InputStream in = DRDCStubServer.class.getResourceAsStream("/drdc-stub-data.json")) {
            services = JSON.parseObject(in, JSONObject.class, Feature.OrderedField);
        }
    }

    public DRDCStubServer start() throws InterruptedException {
        group = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(
                                new DelimiterBasedFrameDecoder(XmlCfg.MAX_FRAME_LENGTH, Delimiters.lineDelimiter()),
                                new StringDecoder(StandardCharsets.UTF_8), new StringEncoder(StandardCharsets.UTF_8),
                                new RequestHandler());
                    }
                });
        try {
            serverChannel = bootstrap.bind("127.0.0.1", port).sync().channel();
        } catch (Exception e) {
            // Such as a port in use: the group's threads would keep the JVM from ending.
            group.shutdownGracefully();
            throw e;
        }
        return this;
    }

    public void stop() {
        serverChannel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    private JSONObject answer(String serviceId, Map params) {
        JSONObject reply = new JSONObject(true);
        JSONObject service = services.getJSONObject(serviceId);
        if (XmlCfg.TEST_SERVICE_ID.equals(serviceId)) {
            reply.put("result", "0");
            reply.put("description", "available");
        } else if (MAPPING_SERVICE_ID.equals(serviceId)) {
            JSONObject beans = new JSONObject(true);
            JSONObject fields = new JSONObject(true);
            for (String id : services.keySet()) {
                beans.put(id, services.getJSONObject(id).getString("bean"));
                fields.put(id, services.getJSONObject(id).getJSONObject("fields"));
            }
            reply.put("result", "0");
            reply.put("services", beans);
            reply.put("services_result_mapping", fields);
            reply.put("param_mapping", "1");
        } else if (service == null) {
            reply.put("result", "1");
            reply.put("description", "unknown service: " + serviceId);
        } else {
            List<Object> list = new ArrayList<Object>();
            for (Object row : service.getJSONArray("rows")) {
                if (matches((Map) row, params)) {
                    list.add(row);
                }
            }
            reply.put("result", "0");
            reply.put("description", list.size() + " row(s) of " + serviceId);
            reply.put("dq", new JSONObject().fluentPut("list", list));
        }
        return reply;
    }

    /** A row matches when each param equals its field, compared as JSON text (bytes as Base64). */
    private static boolean matches(Map row, Map params) {
        if (params != null) {
            for (Object key : params.keySet()) {
                if (!JSON.toJSONString(row.get(key)).equals(JSON.toJSONString(params.get(key)))) {
                    return false;
                }
            }
        }
        return true;
    }

    private final class RequestHandler extends SimpleChannelInboundHandler<String> {

        @Override
        protected void channelRead0(final ChannelHandlerContext ctx, String line) {
            // Requests name the caller's map classes in "@type" keys: they are read as plain maps.
            Map request = JSON.parseObject(line, Feature.IgnoreAutoType);
            String serviceId = String.valueOf(request.get("service_id"));
            // Null columns are sent as null values, not left out.
            final String reply = JSON.toJSONString(answer(serviceId, (Map) request.get("params")),
                    SerializerFeature.WriteMapNullValue) + "\r\n";
            JSONObject service = services.getJSONObject(serviceId);
            long delay = service == null ? 0 : service.getLongValue("delay_millis");
            ctx.executor().schedule(new Runnable() {
                @Override
                public void run() {
                    ctx.writeAndFlush(reply);
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    /** Starts on the port given, or else on the local server's port of the settings file. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : XmlCfg.getLocalDRDCServer().getPort();
        DRDCStubServer server = new DRDCStubServer(port).start();
        System.out.println("DRDC stand-in server listening on 127.0.0.1:" + port);
        server.serverChannel.closeFuture().sync();
    }
}
